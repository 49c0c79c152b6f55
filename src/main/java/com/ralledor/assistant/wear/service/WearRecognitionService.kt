package com.ralledor.assistant.wear.service

import android.content.Intent
import android.speech.RecognitionService

/**
 * Stub de RecognitionService; no realiza ningún reconocimiento.
 */
class WearRecognitionService : RecognitionService() {

    /**
     * Every callback is empty, so a listener never receives results or errors.
     */
    override fun onStartListening(intent: Intent?, listener: Callback?) {
        // no-op
    }

    override fun onCancel(listener: Callback?) {
        // no-op
    }

    override fun onStopListening(listener: Callback?) {
        // no-op
    }
}
