package com.ralledor.assistant.wear.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.util.Log
import com.ralledor.assistant.wear.WearAssistActivity

/**
 * Sesión de asistente de NOVA Wear.
 *
 * Al mostrarse abre WearAssistActivity (primero como actividad de voz y, si
 * falla, como actividad normal) y después oculta la sesión.
 */
class WearSession(context: Context) : VoiceInteractionSession(context) {

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)

        // SINGLE_TOP with CLEAR_TOP reuses a running instance instead of stacking another.
        val intent = Intent(context, WearAssistActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            putExtra(WearAssistActivity.EXTRA_FROM_ASSIST, true)
        }

        // The voice activity start is tried first; a throw falls back to a plain start, and only a
        // second failure is logged. The session hides either way.
        runCatching { startVoiceActivity(intent) }
            .recoverCatching { context.startActivity(intent) }
            .onFailure { Log.e(TAG, "No se pudo abrir WearAssistActivity", it) }

        // Se oculta la sesión del sistema.
        hide()
    }

    companion object {
        private const val TAG = "WearSession"
    }
}
