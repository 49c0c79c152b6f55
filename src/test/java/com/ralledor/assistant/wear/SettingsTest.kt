/*
 * Covers the settings store and configuration screen, the character picker, the avatar's emotion
 * for each assistant state, and the NetworkUtils URL rules. The screen qualifier gives 2000 dp of
 * height, and native graphics mode draws real pixels for the screenshot comparison. Tests reuse
 * one WearSettingsRepository, which reads the same preferences the activities write.
 */
package com.ralledor.assistant.wear

import android.Manifest
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import androidx.test.platform.app.InstrumentationRegistry
import com.ralledor.assistant.shared.utils.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Ajustes, pantalla de configuración, selector de personaje y cara del avatar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : MainLooperTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = WearSettingsRepository.getInstance(app)

    @Test
    fun settingsAreSavedAndReadBackAfterARestart() {
        // An empty URL leaves the assistant unconfigured, and the microphone permission is denied.
        val activity = launchAssistant("", mic = false)
        activity.showPage(0)
        assertTrue(activity.getString(R.string.status_not_configured) in activity.texts())

        // Text fields are addressed by order: server URL, token, speech language, then server
        // voice.
        activity.type("http://192.168.1.20:8080/v1/", 0)
        activity.type("secreto", 1)
        activity.type("es-MX", 2)
        // Each click flips a switch from its default: TTS on becomes off, server voice off becomes
        // on.
        activity.click("TTS activado")
        activity.click("Voz de servidor")
        activity.type("es+f3", 3)
        activity.click("Guardar")

        // The typed URL loses its trailing slash and /v1 before the paths are appended.
        assertEquals("http://192.168.1.20:8080/v1/chat", settings.chatUrl)
        assertEquals("http://192.168.1.20:8080/v1/tts", settings.speechUrl)
        assertEquals(listOf("secreto", "es-MX", "es+f3"), listOf(settings.authToken, settings.speechLanguage, settings.ttsVoice))
        assertEquals(false to true, settings.ttsEnabled to settings.serverTtsEnabled)

        val screen = Robolectric.buildActivity(WearMainActivity::class.java).setup().get()
        settle()
        val shown = screen.texts()
        // The form shows the URL as stored, still ending in /v1/, and the private-network http
        // address counts as valid.
        assertTrue(listOf("http://192.168.1.20:8080/v1/", "secreto", "es-MX", "es+f3", "Configuración válida").all { it in shown })
        screen.click(screen.getString(R.string.action_grant_mic))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        screen.click(screen.getString(R.string.action_app_permissions))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        screen.click(screen.getString(R.string.open_assistant_settings))
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        screen.click(screen.getString(R.string.back_to_chat))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun notConfiguredTapOpensTheConfigurationScreen() {
        // Plain http to a public host fails the URL check, so the assistant is not configured and
        // a tap opens the configuration screen.
        val activity = launchAssistant("http://nova.example.com")
        activity.touchCenter()
        assertEquals(WearMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // De vuelta con el servidor ya configurado, NOVA tiene voz.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        settings.httpUrl = "https://nova.example.com"
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun theChosenCharacterIsSavedAndShown() {
        val activity = launchAssistant("")
        // A long press of 800 ms on the avatar opens the character picker.
        activity.touchCenter(holdMs = 800)
        assertTrue((NovaCharacters.all.map { it.name } + "Elige a NOVA").all { it in activity.texts() })

        activity.click("Midori")
        assertEquals("char5", settings.selectedCharacterId)
        assertFalse("Elige a NOVA" in activity.texts())
        val screenshot = activity.screenshot()
        val sprite = BitmapFactory.decodeResource(activity.resources, NovaCharacters.midori.sprite(activity.avatarEmotion()))
        // The screen's center pixel matches the center pixel of Midori's sprite for the current
        // emotion, so the new avatar is the one drawn.
        assertEquals(sprite.getPixel(sprite.width / 2, sprite.height / 2), screenshot.getPixel(screenshot.width / 2, screenshot.height / 2))

        activity.touchCenter(holdMs = 800)
        activity.click("Cerrar")
        assertFalse("Elige a NOVA" in activity.texts())
        // A fresh launch finds Midori through the avatar's content description, which is the
        // character's name, so the choice persists.
        launchAssistant("").node("Midori")
    }

    @Test
    fun theAvatarFollowsTheState() {
        // A loopback http URL passes the check, so the assistant is configured and can listen.
        val activity = launchAssistant("http://127.0.0.1:9")
        ttsReady()
        assertEquals(NovaEmotion.NEUTRAL, activity.avatarEmotion())
        // The emotion follows the recognizer: a touch listens, end of speech thinks, a recognized
        // phrase speaks, and a recognizer error turns sad.
        activity.touchCenter()
        assertEquals(NovaEmotion.LISTENING, activity.avatarEmotion())
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnEndOfSpeech()
        assertEquals(NovaEmotion.THINKING, activity.avatarEmotion())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("que alarmas tengo"))
        })
        assertEquals(NovaEmotion.SPEAKING, activity.avatarEmotion())
        settle()
        activity.touchCenter()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        assertEquals(NovaEmotion.SAD, activity.avatarEmotion())

        // Without the microphone permission the avatar starts angry.
        assertEquals(NovaEmotion.ANGRY, launchAssistant("", mic = false).avatarEmotion())
        val reiko = NovaCharacters.byId("char1")
        assertEquals(R.drawable.nova_c1_escuchando, reiko.sprite(NovaEmotion.LISTENING))
        assertEquals(R.drawable.nova_anim_talking, NovaCharacters.nova.sprite(NovaEmotion.SPEAKING))
    }

    @Test
    fun secureUrlRules() {
        // Accepted: https and wss, a URL without a scheme, upper-case schemes, and http or ws to
        // localhost, .local names, loopback and the private IPv4 ranges.
        listOf(
            "https://nova.example.com", "wss://nova.example.com/ws", "HTTPS://NOVA.EXAMPLE.COM", "nova.example.com",
            "http://localhost:8765", "http://casa.local", "ws://127.0.0.1", "http://10.1.2.3",
            "http://172.16.0.1", "http://172.31.255.255", "http://192.168.1.20:8080", "http://[::1]:8080",
        ).forEach { assertTrue(it, NetworkUtils.isUrlSecure(it)) }
        // Rejected: http to public hosts or just outside the private ranges, malformed IPv4, other
        // schemes, blank text and null.
        listOf(
            "http://nova.example.com", "http://8.8.8.8", "http://172.32.0.1", "http://192.169.0.1",
            "http://10.1", "http://10.0.0.256", "http://10.a.0.1", "ftp://nova.example.com", "", "   ", null,
        ).forEach { assertFalse(it.toString(), NetworkUtils.isUrlSecure(it)) }
    }

    @Test
    fun unknownCharacterIdFallsBackToNova() {
        assertEquals(NovaCharacters.midori, NovaCharacters.byId("char5"))
        // Unknown and empty ids both resolve to NOVA.
        assertEquals(NovaCharacters.nova, NovaCharacters.byId("desconocido"))
        assertEquals(NovaCharacters.nova, NovaCharacters.byId(""))
    }
}
