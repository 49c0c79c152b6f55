package com.ralledor.assistant.wear

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.service.voice.VoiceInteractionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.ralledor.assistant.wear.service.WearRecognitionService
import com.ralledor.assistant.wear.service.WearSessionService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Voz: toque en el avatar, Plan B del sistema, errores, palabras de parada, fallos y gesto de asistente. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest : MainLooperTest() {
    private val nova = FakeNova()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = nova.shutdown()

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun language() = recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)

    private fun heard(text: String) {
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
        settle()
    }

    @Test
    fun avatarTapListensAndTheSpokenQuestionGetsAReply() {
        nova.reply("Son las ocho")
        val activity = launchAssistant(nova.url)

        activity.touchCenter()
        assertEquals(NovaEmotion.LISTENING, activity.avatarEmotion())
        assertEquals("es-ES", language())
        heard("que hora es")

        waitUntil { activity.chatHistory.singleOrNull()?.assistant == "Son las ocho" }
        assertEquals("que hora es", JSONObject(nova.requests("/v1/chat").single().second).getString("message"))

        // En el turno siguiente, un error del servidor antes de oír nada se muestra.
        activity.touchCenter()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SERVER)
        assertEquals(NovaEmotion.SAD, activity.avatarEmotion())
    }

    @Test
    fun withoutDirectRecognizerTheSystemDialogGivesTheText() {
        val packages = shadowOf(app.packageManager)
        packages.removeService(ComponentName(app, WearRecognitionService::class.java))
        val dialog = ComponentName("com.example.voz", "com.example.voz.Reconocer")
        packages.addActivityIfNotPresent(dialog)
        packages.addIntentFilterForActivity(dialog, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        nova.reply("Vale")
        val activity = launchAssistant(nova.url)

        activity.touchCenter()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        shadowOf(activity).receiveResult(
            started.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("hola")),
        )
        waitUntil { activity.chatHistory.singleOrNull()?.assistant == "Vale" }
    }

    @Test
    fun recognitionErrorsShowTheirTextsAndTheLanguageFallsBack() {
        val activity = launchAssistant(nova.url)
        activity.touchCenter()

        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
        assertEquals("en-US", language())
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(activity.getString(R.string.error_speech_no_match), activity.errorMessage)
        assertEquals(NovaEmotion.SAD, activity.avatarEmotion())

        activity.touchCenter()
        settle(15_000)
        assertEquals(activity.getString(R.string.error_voice_timeout), activity.errorMessage)

        assertEquals("NO_MATCH", WearSpeech.errorName(SpeechRecognizer.ERROR_NO_MATCH))
        assertEquals("OTRO(42)", WearSpeech.errorName(42))
    }

    @Suppress("DEPRECATION")
    @Test
    fun withoutMicrophoneTheTapAsksAndThenOpensTheAppSettings() {
        val activity = launchAssistant(nova.url, mic = false)

        activity.touchCenter()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        assertEquals(activity.getString(R.string.error_mic_denied), activity.errorMessage)
        assertEquals(NovaEmotion.ANGRY, activity.avatarEmotion())

        // El sistema ya no enseña el diálogo: se abren los ajustes de la app.
        activity.touchCenter()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun stopWordsCloseTheAssistant() {
        val activity = launchAssistant(nova.url)
        activity.touchCenter()
        heard(" Vale Adios ")

        assertTrue(activity.isFinishing)
        assertTrue(nova.requests("/v1/chat").isEmpty())
    }

    @Test
    fun aCrashIsShownOnceAtTheNextStart() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            launchAssistant(nova.url)
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("sin memoria"))

            val next = launchAssistant(nova.url)
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler()) // uno solo por proceso
            next.showPage(2)
            assertTrue("Último fallo: IllegalStateException: sin memoria" in next.texts())
            assertNull(launchAssistant(nova.url).errorMessage)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun assistGestureOpensTheAssistantListening() {
        val service = app.packageManager.queryIntentServices(
            Intent(VoiceInteractionService.SERVICE_INTERFACE), PackageManager.GET_META_DATA,
        ).single().serviceInfo
        assertEquals(Manifest.permission.BIND_VOICE_INTERACTION, service.permission)
        val xml = app.resources.getXml(service.metaData.getInt(VoiceInteractionService.SERVICE_META_DATA))
        while (xml.name != "voice-interaction-service") xml.next()
        assertEquals(
            WearSessionService::class.java.name,
            xml.getAttributeValue("http://schemas.android.com/apk/res/android", "sessionService"),
        )

        val session = Robolectric.setupService(WearSessionService::class.java).onNewSession(null)
        shadowOf(session).create()
        session.onShow(null, 0)
        val intent = shadowOf(session).lastVoiceActivityIntent!!
        assertEquals(WearAssistActivity::class.java.name, intent.component!!.className)

        val activity = launchAssistant(nova.url, intent = intent)
        assertEquals(NovaEmotion.LISTENING, activity.avatarEmotion())
        assertEquals("es-ES", language())
    }
}
