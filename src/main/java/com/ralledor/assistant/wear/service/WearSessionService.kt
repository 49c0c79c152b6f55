package com.ralledor.assistant.wear.service

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

/**
 * Servicio que crea las sesiones de asistencia por voz de NOVA.
 */
class WearSessionService : VoiceInteractionSessionService() {

    /**
     * Each request gets a new WearSession, and args are ignored.
     */
    override fun onNewSession(args: Bundle?): VoiceInteractionSession {
        return WearSession(this)
    }
}
