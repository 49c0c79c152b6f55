/*
 * Exercises the assistant's traffic to the fake server: a typed question and its reply in the
 * history and in speech, server voice with its fallback to local TTS and a stop during download,
 * diagnostic reports, and how an HTTP error is shown. Replies arrive on OkHttp threads, so each
 * test waits with waitUntil before asserting.
 */
package com.ralledor.assistant.wear

import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Los trabajos que llegan al servidor: pregunta escrita, voz del servidor, diagnóstico y errores. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest : MainLooperTest() {
    private val nova = FakeNova()

    @After
    fun tearDown() = nova.shutdown()

    @Test
    fun typedQuestionGetsTheReplyInTheHistoryAndSpoken() {
        nova.reply("Hola, soy NOVA")
        val activity = launchAssistant(nova.url, token = "tok")
        val tts = ttsReady()

        activity.ask("hola")
        waitUntil { activity.chatHistory.single().assistant != null }
        // Eight extra entries make the history longer than the screen, so the last question starts
        // out of view and only the crown brings it in.
        repeat(8) { activity.chatHistory += ChatEntry("pregunta $it", "respuesta $it") }
        activity.showPage(2)
        assertTrue("Hola, soy NOVA" in activity.texts())

        val (request, body) = nova.requests("/v1/chat").single()
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        assertEquals("hola", JSONObject(body).getString("message"))
        assertEquals("Hola, soy NOVA", tts.lastSpokenText)

        // La corona recorre el historial del chat.
        assertFalse("pregunta 7" in activity.texts())
        activity.turnCrown(50f)
        assertTrue("pregunta 7" in activity.texts())
    }

    @Test
    fun serverVoiceIsSavedAndPlayedAndFallsBackToLocalTts() {
        val wav = "RIFF-audio-de-prueba".toByteArray()
        nova.reply("Respuesta con voz")
        // The speech route returns these bytes as audio/wav, and the assertion below expects them
        // saved unchanged in the cache file.
        nova.routes["/v1/tts"] = MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav))
        val activity = launchAssistant(nova.url) { serverTtsEnabled = true; ttsVoice = "es" }
        val tts = ttsReady()
        val file = File(activity.cacheDir, "nova_tts.wav")
        // Registers media info, 60 s long, for the cache file's path so the shadow player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }

        activity.ask("habla")
        waitUntil { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        val speech = JSONObject(nova.requests("/v1/tts").single().second)
        assertEquals("Respuesta con voz", speech.getString("text"))
        assertEquals("es", speech.getString("voice"))
        assertArrayEquals(wav, file.readBytes())
        // While server audio plays, the local engine says nothing.
        assertEquals(null, tts.lastSpokenText)

        // Si el servidor no da la voz, habla el TTS del reloj.
        nova.reply("Sin voz de servidor")
        nova.routes["/v1/tts"] = MockResponse().setResponseCode(500)
        activity.ask("otra")
        waitUntil { tts.lastSpokenText == "Sin voz de servidor" }

        // Callada mientras se guarda el audio (una tubería que se lee solo después): nadie la dice.
        nova.reply("Callada")
        // A 256 KiB body is larger than a pipe buffer, so writing the file blocks until the reader
        // below drains it.
        nova.routes["/v1/tts"] = MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(ByteArray(256 * 1024)))
        file.delete()
        // Replaces the cache file with a named pipe through the host's mkfifo command, so the
        // app's write stalls mid-file.
        ProcessBuilder("mkfifo", file.absolutePath).start().waitFor()
        val writing = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        // Opening the pipe waits for the writer; the latch marks that writing has begun, then the
        // reader holds until speech is stopped and drains the rest.
        val reader = thread { file.inputStream().use { writing.countDown(); stopped.await(); it.readBytes() } }
        activity.ask("calla")
        waitUntil { writing.count == 0L }
        activity.stopSpeech()
        stopped.countDown()
        reader.join()
        Thread.sleep(200)
        settle()
        // The last spoken text is still the earlier reply, so local TTS never said the reply that
        // was stopped while saving.
        assertEquals("Sin voz de servidor", tts.lastSpokenText)
    }

    @Test
    fun diagnosticsArePostedWithTheTokenAndDroppedWithoutServer() {
        val app = RuntimeEnvironment.getApplication()
        // Reported before any server URL is stored, so this report is dropped: only arranque and
        // voz:avatar reach /v1/diag.
        WatchDiagnostics.report(app, "sin_servidor", WearSettingsRepository.getInstance(app))
        Thread.sleep(2000) // el informe sale en su propio hilo y lee los ajustes allí
        val activity = launchAssistant(nova.url, token = "tok")
        activity.reportVoiceEvent("avatar", "char5")

        waitUntil { nova.diagnostics().size >= 2 }
        // arranque is the report sent on launch; the voice event arrives as voz:avatar with its
        // extra.
        assertEquals(listOf("arranque", "voz:avatar"), nova.diagnostics().map { it.getString("motivo") })
        assertTrue(nova.requests("/v1/diag").all { it.first.getHeader("Authorization") == "Bearer tok" })
        assertEquals("char5", nova.diagnostics()[1].getString("extra"))
    }

    @Test
    fun wrongTokenShowsTheErrorOnScreenAndInTheHistory() {
        nova.routes["/v1/chat"] = MockResponse().setResponseCode(401)
        val activity = launchAssistant(nova.url, token = "malo")

        activity.ask("hola")
        waitUntil { activity.chatHistory.single().assistant != null }
        activity.showPage(2)
        // The message shows twice: prefixed with "Error:" in the history and bare elsewhere.
        assertTrue(listOf("Error: HTTP 401", "HTTP 401").all { it in activity.texts() })
        assertEquals(NovaEmotion.SAD, activity.avatarEmotion())
    }
}
