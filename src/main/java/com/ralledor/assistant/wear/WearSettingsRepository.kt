/*
 * Wraps one private SharedPreferences file in typed properties; every setter writes at once with
 * apply, and every string setter except the character id trims its input. Readers derive the chat
 * and speech endpoints from the stored server URL, and isConfigured hands the URL check to
 * NetworkUtils. Because getInstance builds a fresh wrapper each time over the same preferences, a
 * value written through one instance is read back by any other.
 */
package com.ralledor.assistant.wear

import android.content.Context
import android.content.SharedPreferences
import com.ralledor.assistant.shared.utils.NetworkUtils

/**
 * Ajustes del reloj guardados en SharedPreferences: servidor, token, idioma, voz y personaje.
 */
class WearSettingsRepository private constructor(private val prefs: SharedPreferences) {

    var httpUrl: String
        get() = prefs.getString(KEY_HTTP_URL, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_HTTP_URL, value.trim()).apply()

    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_AUTH_TOKEN, value.trim()).apply()

    var speechLanguage: String
        get() = prefs.getString(KEY_SPEECH_LANGUAGE, "es-ES").orEmpty()
        set(value) = prefs.edit().putString(KEY_SPEECH_LANGUAGE, value.trim()).apply()

    var ttsEnabled: Boolean
        get() = prefs.getBoolean(KEY_TTS_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_TTS_ENABLED, value).apply()

    var serverTtsEnabled: Boolean
        get() = prefs.getBoolean(KEY_SERVER_TTS, false)
        set(value) = prefs.edit().putBoolean(KEY_SERVER_TTS, value).apply()

    var ttsVoice: String
        get() = prefs.getString(KEY_TTS_VOICE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_TTS_VOICE, value.trim()).apply()

    var selectedCharacterId: String
        get() = prefs.getString(KEY_CHARACTER, NovaCharacters.nova.id) ?: NovaCharacters.nova.id
        set(value) = prefs.edit().putString(KEY_CHARACTER, value).apply()

    /** Velocidad del TTS local (1.0 = normal). */
    val ttsSpeed: Float
        get() = prefs.getFloat(KEY_TTS_SPEED, 1.0f)

    /** Servidor sin "/" final ni "/v1": la base de chat, voz y diagnóstico. */
    internal val baseUrl: String
        get() = httpUrl.trim().trimEnd('/').removeSuffix("/v1")

    val chatUrl: String
        get() = baseUrl.takeIf { it.isNotBlank() }?.let { "$it/v1/chat" }.orEmpty()

    /**
     * Same rule as chatUrl, ending in /v1/tts instead.
     */
    val speechUrl: String
        get() = baseUrl.takeIf { it.isNotBlank() }?.let { "$it/v1/tts" }.orEmpty()

    /** Configurado = hay URL de servidor y es segura (https, o http solo en red local). */
    fun isConfigured(): Boolean = NetworkUtils.isUrlSecure(httpUrl)

    companion object {
        // Keys inside this preferences file; renaming one leaves the old stored value unread under
        // the new key.
        private const val PREFS = "nova_watch_settings"
        private const val KEY_HTTP_URL = "http_url"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_SPEECH_LANGUAGE = "speech_language"
        private const val KEY_TTS_ENABLED = "tts_enabled"
        private const val KEY_SERVER_TTS = "server_tts_enabled"
        private const val KEY_TTS_VOICE = "tts_voice"
        private const val KEY_TTS_SPEED = "tts_speed"
        private const val KEY_CHARACTER = "selected_character_id"

        // Las SharedPreferences ya son únicas por proceso; cada llamada las envuelve de nuevo.
        fun getInstance(context: Context): WearSettingsRepository = WearSettingsRepository(
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        )
    }
}
