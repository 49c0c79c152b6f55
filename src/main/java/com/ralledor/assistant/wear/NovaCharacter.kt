package com.ralledor.assistant.wear

/** A character costume. [sprite] resolves an emotion to its drawable. */
data class NovaCharacter(
    val id: String,
    val name: String,
    val subtitle: String,
    /** Theme accent color. */
    val themeColor: Long,
    val sprites: Map<NovaEmotion, Int>,
    /** Idle animation resource, if any. */
    val idleAnim: Int? = null,
    /** Animation shown while speaking, if any. */
    val talkingAnim: Int? = null,
) {
    /**
     * This falls back to NEUTRAL, then to any sprite. It throws NoSuchElementException when
     * sprites is empty.
     */
    fun sprite(emotion: NovaEmotion): Int =
        sprites[emotion] ?: sprites[NovaEmotion.NEUTRAL] ?: sprites.values.first()

    /** The animation for an emotion, or null if there is none. */
    fun anim(emotion: NovaEmotion): Int? =
        if (emotion == NovaEmotion.SPEAKING) talkingAnim else idleAnim
}
