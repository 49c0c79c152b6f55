/*
 * Shows the Compose SettingsPanel as its whole content; the panel's back callback finishes the
 * activity, so saving or going back closes the screen.
 */
package com.ralledor.assistant.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Pantalla de configuración: los ajustes de NOVA; Guardar o Volver la cierran. */
class WearMainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SettingsPanel(onBack = { finish() })
        }
    }
}
