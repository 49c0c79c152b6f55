package com.ralledor.assistant.wear

/**
 * Emociones que el reloj sabe pintar.
 */
enum class NovaEmotion {
    /**
     * Adding a constant needs a matching entry in every character's emotions map.
     */
    NEUTRAL,
    LISTENING,
    THINKING,
    SPEAKING,
    HAPPY,
    ANGRY,
    SAD,
}
