package com.ralledor.assistant.wear

import android.app.Activity
import android.graphics.Bitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque de la app con Robolectric como anfitrión (no es una prueba: el nombre no entra en las de
 * `mvn test`). Apunta los ajustes al servidor de -Dnova.server (y -Dnova.token), abre la actividad
 * del lanzador como lo haría el reloj, imprime lo que hay en pantalla y guarda una captura en
 * -Dnova.screenshot (target/nova.png por defecto).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        WearSettingsRepository.getInstance(app).apply {
            httpUrl = System.getProperty("nova.server").orEmpty()
            authToken = System.getProperty("nova.token").orEmpty()
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        settle(1000)

        println("== ${launch.component!!.className} ==")
        activity.texts().forEach { println("  $it") }

        val bitmap = activity.screenshot()
        val file = File(System.getProperty("nova.screenshot") ?: "target/nova.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: ${file.absolutePath}")
    }
}
