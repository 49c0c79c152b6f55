package com.ralledor.assistant.wear

/** A character costume. [sprite] resolves an emotion to its drawable. */
data class NovaCharacter(
    val id: String,
    val name: String,
    val style: String,
    /** Theme accent color. */
    val paletteMain: Long,
    val emotions: Map<NovaEmotion, Int>,
    /** Idle animation resource, if any. */
    val idleAnimRes: Int? = null,
    /** Animation shown while speaking, if any. */
    val talkingAnimRes: Int? = null,
) {
    /**
     * This falls back to NEUTRAL, then to any sprite. It throws NoSuchElementException when
     * emotions is empty.
     */
    fun sprite(emotion: NovaEmotion): Int =
        emotions[emotion] ?: emotions[NovaEmotion.NEUTRAL] ?: emotions.values.first()

    /** The animation for an emotion, or null if there is none. */
    fun anim(emotion: NovaEmotion): Int? =
        if (emotion == NovaEmotion.SPEAKING) talkingAnimRes else idleAnimRes
}
