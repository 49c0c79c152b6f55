/*
 * Speaks alarm text through one shared TextToSpeech engine, created lazily from the application
 * context on the first call.
 */
package com.ralledor.assistant.wear

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/** Lee en voz alta el texto de la alarma con el TTS del sistema. */
internal object AlarmTts {
    private var engine: TextToSpeech? = null
    private var pendingText: String? = null

    fun speak(context: Context, text: String) {
        val current = engine
        if (current != null) {
            current.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nova_alarm")
            return
        }
        // The text is held until the engine's init callback runs, then spoken and cleared.
        pendingText = text
        engine = TextToSpeech(context.applicationContext) { status ->
            val tts = engine
            if (status == TextToSpeech.SUCCESS && tts != null) {
                tts.language = Locale.getDefault()
                pendingText?.let { tts.speak(it, TextToSpeech.QUEUE_FLUSH, null, "nova_alarm") }
            } else {
                Log.e("AlarmTts", "TTS no disponible (status=$status)")
                // Clearing the engine after failed init lets the next call build a new one.
                engine = null
            }
            pendingText = null
        }
    }
}
