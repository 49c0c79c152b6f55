/*
 * Runs a MockWebServer that answers by exact request path from a mutable routes map and records
 * every request with its body read as UTF-8. Tests set routes, launch the assistant against url,
 * then read back requests or diagnostics. The launch, ask and ttsReady helpers store settings and
 * permissions, drive the chat page, and simulate the TTS engine finishing its setup.
 */
package com.ralledor.assistant.wear

import android.Manifest
import android.speech.tts.TextToSpeech
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Servidor local para las pruebas: responde por ruta y guarda cada petición con su cuerpo. */
internal class FakeNova {
    val server = MockWebServer()
    val routes = mutableMapOf<String, MockResponse>()
    /**
     * Written from the server's dispatcher thread while the test thread reads it, hence the
     * synchronized list.
     */
    private val received = Collections.synchronizedList(mutableListOf<Pair<RecordedRequest, String>>())

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Reading consumes the body buffer, so it is read once here and kept beside the
                // request.
                received += request to request.body.readUtf8()
                // Each answer is a clone, so one route serves repeated calls; paths without a
                // route get 404.
                return routes[request.path]?.clone() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    val url: String get() = server.url("/").toString()

    fun reply(text: String) { routes["/v1/chat"] = MockResponse().setBody(JSONObject().put("reply", text).toString()) }

    /** Peticiones recibidas en [path], con el cuerpo ya leído. */
    fun requests(path: String): List<Pair<RecordedRequest, String>> = synchronized(received) { received.filter { it.first.path == path } }

    /** Cuerpos JSON de los diagnósticos recibidos hasta ahora. */
    fun diagnostics(): List<JSONObject> = requests("/v1/diag").map { JSONObject(it.second) }

    fun shutdown() = server.shutdown()
}

/** Ajustes apuntando a [url] y, si se pide, micrófono concedido; después abre WearAssistActivity. */
internal fun launchAssistant(
    url: String,
    token: String = "",
    mic: Boolean = true,
    intent: android.content.Intent? = null,
    configure: WearSettingsRepository.() -> Unit = {},
): WearAssistActivity {
    val app = RuntimeEnvironment.getApplication()
    if (mic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    // Settings are stored before the activity is built, so it sees them when it starts.
    WearSettingsRepository.getInstance(app).apply {
        httpUrl = url
        authToken = token
        configure()
    }
    val activity = Robolectric.buildActivity(WearAssistActivity::class.java, intent).setup().get()
    settle()
    return activity
}

/** Pregunta por escrito desde la página del chat: Escribir, el texto y Enviar. */
internal fun WearAssistActivity.ask(question: String) {
    showPage(2)
    click("Escribir")
    type(question)
    click("Enviar")
}

/** El motor TTS del sistema (lo crea la app) avisa de que ya está listo. */
internal fun ttsReady(): ShadowTextToSpeech {
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    settle()
    return tts
}
