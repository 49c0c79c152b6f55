/*
 * Defines a fixed catalog of seven NovaCharacter values, each pairing an id, display name, style
 * label, 0xFF-prefixed main color and a drawable for each of the seven NovaEmotion values. Two
 * entries also name raw idle and talking animation resources, while the other five rely only on
 * their per-emotion drawables. The list all gathers the entries in a fixed order, and byId
 * searches that list by id, returning nova when nothing matches.
 */
package com.ralledor.assistant.wear

/**
 * Catálogo de personajes intercambiables. Cada personaje autocontiene sus
 * sprites y su color principal.
 */
object NovaCharacters {

    /**
     * Every emotion except SPEAKING reuses the idle drawable, so only the speaking state changes
     * the static sprite. This entry is also what byId returns for an unknown id.
     */
    val nova = NovaCharacter(
        id = "nova",
        name = "Nova",
        style = "Animada",
        paletteMain = 0xFFC084FC,
        emotions = mapOf(
            NovaEmotion.NEUTRAL to R.drawable.nova_anim_idle,
            NovaEmotion.LISTENING to R.drawable.nova_anim_idle,
            NovaEmotion.THINKING to R.drawable.nova_anim_idle,
            NovaEmotion.SPEAKING to R.drawable.nova_anim_talking,
            NovaEmotion.HAPPY to R.drawable.nova_anim_idle,
            NovaEmotion.ANGRY to R.drawable.nova_anim_idle,
            NovaEmotion.SAD to R.drawable.nova_anim_idle,
        ),
        idleAnimRes = R.raw.nova_idle_anim,
        talkingAnimRes = R.raw.nova_talking_anim,
    )

    /**
     * Follows the same idle/talking split as nova, with its own drawables and raw animations.
     */
    val novaAnime = NovaCharacter(
        id = "nova_anime",
        name = "Nova Anime",
        style = "Anime",
        paletteMain = 0xFFE2E8F0,
        emotions = mapOf(
            NovaEmotion.NEUTRAL to R.drawable.nova_anime_idle,
            NovaEmotion.LISTENING to R.drawable.nova_anime_idle,
            NovaEmotion.THINKING to R.drawable.nova_anime_idle,
            NovaEmotion.SPEAKING to R.drawable.nova_anime_talking,
            NovaEmotion.HAPPY to R.drawable.nova_anime_idle,
            NovaEmotion.ANGRY to R.drawable.nova_anime_idle,
            NovaEmotion.SAD to R.drawable.nova_anime_idle,
        ),
        idleAnimRes = R.raw.nova_anime_idle_anim,
        talkingAnimRes = R.raw.nova_anime_talking_anim,
    )

    /**
     * The id is "char2" even though this entry comes before reiko ("char1"). byId matches on the
     * id string, not on property name or list position, so changing an id changes what existing id
     * values resolve to. It shares paletteMain with nova and passes no animation resources, so
     * those fields keep NovaCharacter's defaults.
     */
    val lumi = NovaCharacter(
        id = "char2",
        name = "Lumi",
        style = "Cyber",
        paletteMain = 0xFFC084FC,
        emotions = mapOf(
            NovaEmotion.NEUTRAL to R.drawable.nova_c2_neutral,
            NovaEmotion.LISTENING to R.drawable.nova_c2_escuchando,
            NovaEmotion.THINKING to R.drawable.nova_c2_blush,
            NovaEmotion.SPEAKING to R.drawable.nova_c2_talking,
            NovaEmotion.HAPPY to R.drawable.nova_c2_happy,
            NovaEmotion.ANGRY to R.drawable.nova_c2_mosqueada,
            NovaEmotion.SAD to R.drawable.nova_c2_triste,
        ),
    )

    /**
     * Has a distinct sprite for each emotion. THINKING maps to the blush drawable here, as in the
     * other c-series entries.
     */
    val reiko = NovaCharacter(
        id = "char1",
        name = "Reiko",
        style = "Tactica",
        paletteMain = 0xFF38BDF8,
        emotions = mapOf(
            NovaEmotion.NEUTRAL to R.drawable.nova_c1_neutral,
            NovaEmotion.LISTENING to R.drawable.nova_c1_escuchando,
            NovaEmotion.THINKING to R.drawable.nova_c1_blush,
            NovaEmotion.SPEAKING to R.drawable.nova_c1_talking,
            NovaEmotion.HAPPY to R.drawable.nova_c1_happy,
            NovaEmotion.ANGRY to R.drawable.nova_c1_mosqueada,
            NovaEmotion.SAD to R.drawable.nova_c1_triste,
        ),
    )

    /**
     * Uses the same per-emotion layout as the other c-series entries, with the c3 drawables.
     */
    val akane = NovaCharacter(
        id = "char3",
        name = "Akane",
        style = "Datos",
        paletteMain = 0xFFFB923C,
        emotions = mapOf(
            NovaEmotion.NEUTRAL to R.drawable.nova_c3_neutral,
            NovaEmotion.LISTENING to R.drawable.nova_c3_escuchando,
            NovaEmotion.THINKING to R.drawable.nova_c3_blush,
            NovaEmotion.SPEAKING to R.drawable.nova_c3_talking,
            NovaEmotion.HAPPY to R.drawable.nova_c3_happy,
            NovaEmotion.ANGRY to R.drawable.nova_c3_mosqueada,
            NovaEmotion.SAD to R.drawable.nova_c3_triste,
        ),
    )

    /**
     * Uses the same per-emotion layout as the other c-series entries, with the c4 drawables.
     */
    val silvia = NovaCharacter(
        id = "char4",
        name = "Silvia",
        style = "Estrategia",
        paletteMain = 0xFF94A3B8,
        emotions = mapOf(
            NovaEmotion.NEUTRAL to R.drawable.nova_c4_neutral,
            NovaEmotion.LISTENING to R.drawable.nova_c4_escuchando,
            NovaEmotion.THINKING to R.drawable.nova_c4_blush,
            NovaEmotion.SPEAKING to R.drawable.nova_c4_talking,
            NovaEmotion.HAPPY to R.drawable.nova_c4_happy,
            NovaEmotion.ANGRY to R.drawable.nova_c4_mosqueada,
            NovaEmotion.SAD to R.drawable.nova_c4_triste,
        ),
    )

    /**
     * Uses the same per-emotion layout as the other c-series entries, with the c5 drawables.
     */
    val midori = NovaCharacter(
        id = "char5",
        name = "Midori",
        style = "Sistemas",
        paletteMain = 0xFF34D399,
        emotions = mapOf(
            NovaEmotion.NEUTRAL to R.drawable.nova_c5_neutral,
            NovaEmotion.LISTENING to R.drawable.nova_c5_escuchando,
            NovaEmotion.THINKING to R.drawable.nova_c5_blush,
            NovaEmotion.SPEAKING to R.drawable.nova_c5_talking,
            NovaEmotion.HAPPY to R.drawable.nova_c5_happy,
            NovaEmotion.ANGRY to R.drawable.nova_c5_mosqueada,
            NovaEmotion.SAD to R.drawable.nova_c5_triste,
        ),
    )

    /**
     * Order matters to byId: find returns the first entry with a matching id, so a duplicate id
     * would resolve to the earlier entry. Because of the nova fallback, byId never returns null.
     * For example, byId("char9") yields nova.
     */
    val all = listOf(nova, novaAnime, lumi, reiko, akane, silvia, midori)

    /** Fallback seguro: un id desconocido cae en la identidad base. */
    fun byId(id: String): NovaCharacter = all.find { it.id == id } ?: nova
}
