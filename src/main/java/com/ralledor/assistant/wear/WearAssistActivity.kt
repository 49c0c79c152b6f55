/*
 * Runs one voice-assistant session on the watch. A tap or an assist launch starts speech
 * recognition. The recognized text is then handled on the watch (stop words, alarm commands) or
 * sent to a chat server, and the reply is spoken with server-synthesized audio or the local
 * text-to-speech engine. Recognition uses SpeechRecognizer directly unless the system recognizer
 * activity is preferred; language errors walk a chain of languages, and most other failures switch
 * to the system activity for the rest of this instance's life. The Compose state fields are the
 * shared model the UI reads, and the flow moves uiState through LISTENING, PROCESSING and SPEAKING
 * back to IDLE or ERROR, reporting diagnostics at each phase.
 */
package com.ralledor.assistant.wear

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import androidx.wear.compose.material.MaterialTheme
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WearAssistActivity : ComponentActivity() {

    /**
     * Constants and the crash handler live here, so every instance of the activity sees the same
     * values; crashHandler outlives activity recreation, which is what lets installCrashHandler
     * detect that it already installed itself.
     */
    companion object {
        private const val TAG = "WearAssistActivity"
        /**
         * Read in onCreate and onNewIntent; when true, or when the action is ACTION_ASSIST,
         * listening starts without a tap.
         */
        const val EXTRA_FROM_ASSIST = "from_assist"

        /**
         * One preferences file holds both the last crash text and the flag that the microphone
         * permission was asked for.
         */
        private const val DIAG_PREFS = "nova_watch_diag"
        private const val KEY_LAST_CRASH = "last_crash"
        /**
         * Needed because shouldShowRequestPermissionRationale is false both before the first
         * request and after a permanent denial; this flag tells the two apart.
         */
        private const val KEY_MIC_REQUESTED = "mic_requested"

        /** The crash handler that an instance installed, if any. */
        private var crashHandler: Thread.UncaughtExceptionHandler? = null

        /**
         * Only used to build the availability line in reportAudioState; applySpeechLanguage keeps
         * its own candidate list.
         */
        private val TTS_LANGS = listOf("es-ES", "es-MX", "es", "en-US", "en-GB", "zh-CN")

        /**
         * Compared whole against the trimmed, lowercased text in isStopCommand, alone or after "ok
         * " or "vale ", so a sentence that merely contains one of these words does not end the
         * session.
         */
        private val STOP_WORDS = listOf(
            "basta", "para", "parar", "cierra", "cierra la conversacion",
            "silencio", "stop", "adios", "chao", "hasta luego"
        )
    }

    /**
     * CHECKING holds only until onCreate sets IDLE; the other values drive the avatar emotion and
     * decide whether late recognizer callbacks, the listen watchdog and playback still act.
     */
    private enum class UiState { CHECKING, IDLE, NOT_CONFIGURED, LISTENING, PROCESSING, SPEAKING, ERROR }

    internal val settings by lazy { WearSettingsRepository.getInstance(this) }

    /**
     * Shared by the chat request in callApi and the audio request in speakWithServer.
     */
    private val apiClient = WearApiClient()

    private var speechRecognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    /**
     * Set inside the TextToSpeech init callback; until then speakLocal ends the turn at once and
     * the reply stays as text only.
     */
    private var ttsReady = false

    /**
     * Cancelled when a new query is sent, and by stopSpeech when it interrupts a SPEAKING,
     * PROCESSING or LISTENING turn.
     */
    private var apiJob: Job? = null
    /**
     * Holds the server synthesis coroutine so stopSpeech and a new speak call can cancel it before
     * anything plays.
     */
    private var speechJob: Job? = null
    /**
     * Fifteen-second watchdog launched by startListening; paths that get a result or an error
     * cancel it so it cannot override that outcome.
     */
    private var listenTimeout: Job? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Time of the last diagnostic report of any phase, used by reportVoiceEvent to throttle
     * partial results.
     */
    private var lastVoiceReport = 0L

    /**
     * Writes to these Compose state fields recompose the UI; they are how the voice flow reaches
     * the screen.
     */
    private var uiState by mutableStateOf(UiState.CHECKING)
    private var displayText by mutableStateOf("")
    private var userQuery by mutableStateOf("")
    internal var errorMessage by mutableStateOf<String?>(null)
    internal var textInput by mutableStateOf("")
    internal var showKeyboard by mutableStateOf(false)
    // Conversación de la sesión actual: cada turno con su pregunta y su respuesta.
    internal val chatHistory = mutableStateListOf<ChatEntry>()
    /**
     * Alarm label waiting to be spoken; it is cleared by whichever of the TTS init callback or
     * onNewIntent speaks it first, so it is spoken once.
     */
    private var pendingAlarmText: String? = null
    private var voiceAvailable by mutableStateOf(false)

    /**
     * Set by onBeginningOfSpeech; decides whether a speech timeout or a no-match error is worth
     * handing to the system recognizer.
     */
    private var heardSpeech = false
    /**
     * Marks that a transcription arrived for the current attempt, from either recognizer; onError
     * then treats later errors as stale. Reset at each start of listening.
     */
    private var resultReceived = false

    /**
     * Ordered recognition languages: the configured one, or null meaning no explicit language,
     * followed by fixed fallbacks without duplicates. languageIndex points to the one in use and
     * returns to 0 only when the chain is rebuilt.
     */
    private val languageChain = mutableListOf<String?>()
    private var languageIndex = 0
    /**
     * Language the chain was built for; onResume compares against it so the chain is rebuilt only
     * when the setting changed.
     */
    private var lastSpeechLanguage = ""

    /**
     * True from the launch of the system recognizer activity until its result arrives; while set,
     * callbacks from the direct recognizer are ignored.
     */
    private var systemRecognizerActive = false

    /** true = no intentar el motor directo (HyperOS lo bloquea). */
    private var preferSystemRecognizer = false

    /**
     * Runs when the permission dialog closes; a grant goes straight into listening, so the user
     * does not have to tap again.
     */
    private val requestMicPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            micPermissionGranted = granted
            if (granted) {
                errorMessage = null
                startListening()
            } else {
                showError(getString(R.string.error_mic_denied))
            }
        }

    /**
     * Setting resultReceived here makes onError of the direct engine ignore any error that arrives
     * afterwards.
     */
    private val systemRecognizer =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            systemRecognizerActive = false
            resultReceived = true
            // A cancelled dialog shows an error only if the UI is still LISTENING; if stopSpeech
            // or a new intent has already moved it on, the screen stays as it is.
            if (result.resultCode != RESULT_OK) {
                reportVoiceEvent("plan_b_cancelado", "resultCode=${result.resultCode}")
                if (uiState == UiState.LISTENING) showError(getString(R.string.error_voice_cancelled))
                return@registerForActivityResult
            }
            // Only the first alternative is used; a missing data intent or an empty list yields an
            // empty string and the no-response error.
            val text = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                .orEmpty()
            reportVoiceEvent("resultado_sistema", text)
            if (text.isBlank()) showError(getString(R.string.error_no_response))
            else handleRecognizedText(text)
        }

    // ---- Ciclo de vida ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before anything else so that a crash in the rest of onCreate is also recorded.
        installCrashHandler()
        micPermissionGranted =
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // These flags are captured once for the startup diagnostics line; startListening checks
        // the recognizers again on each attempt.
        voiceAvailable = WearSpeech.isDirectRecognizerAvailable(this)
        systemVoiceAvailable = WearSpeech.canResolveSystemRecognizer(this)
        preferSystemRecognizer = WearSpeech.shouldPreferSystemRecognizer(this)
        selectedCharacterId = settings.selectedCharacterId
        uiState = UiState.IDLE
        // The chain is built from current settings, and the language it was built for is stored
        // next so onResume can detect a change.
        buildLanguageChain()
        lastSpeechLanguage = settings.speechLanguage

        // Runs before setContent, so a stored crash message is already in errorMessage on the
        // first frame.
        showLastCrashIfAny()

        WatchDiagnostics.report(
            this, "arranque", settings,
            "prefer_sistema=$preferSystemRecognizer sistema=$systemVoiceAvailable " +
                "directo=$voiceAvailable idioma='${settings.speechLanguage}'"
        )

        // A label in the launch intent is held here and spoken by the TTS init callback once the
        // engine is ready.
        pendingAlarmText = intent?.getStringExtra("label")

        setContent {
            MaterialTheme {
                WearPagerContent(this@WearAssistActivity)
            }
        }

        // The UI is set first so the NOT_CONFIGURED state is visible. TTS waits for onResume after
        // the server is configured, and listening never starts in this case.
        if (!settings.isConfigured()) {
            uiState = UiState.NOT_CONFIGURED
            return
        }

        initTts()
        // Either the explicit extra or the system assist action counts as an assist launch; only
        // then does listening start without a tap.
        val fromAssist = intent?.getBooleanExtra(EXTRA_FROM_ASSIST, false) == true ||
            intent?.action == Intent.ACTION_ASSIST
        if (fromAssist) startListening()
    }

    override fun onResume() {
        super.onResume()
        // Re-read from settings on each resume so the avatar follows the stored choice.
        selectedCharacterId = settings.selectedCharacterId
        val currentLanguage = settings.speechLanguage
        // Rebuilding also resets languageIndex to 0, so a changed language starts from the top of
        // the chain.
        if (currentLanguage != lastSpeechLanguage) {
            lastSpeechLanguage = currentLanguage
            buildLanguageChain()
        }
        // Picks up a permission granted meanwhile in system settings and clears the old error.
        refreshMicPermission()
        // Started unconfigured: the voice starts once the server has been configured.
        if (tts == null && settings.isConfigured()) initTts()
    }

    /**
     * Starts with the default avatar until onCreate loads the stored choice.
     */
    internal var selectedCharacterId by mutableStateOf(NovaCharacters.nova.id)
    internal var showAvatarPicker by mutableStateOf(false)
    /** Se incrementa en cada nuevo turno para que el avatar vuelva a mirar al frente. */
    internal var faceRequest by mutableIntStateOf(0)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this launch, not the first one.
        setIntent(intent)
        // Recognition and playback in progress are torn down before acting on the new launch;
        // faceRequest++ turns the avatar back to the front.
        systemRecognizerActive = false
        stopSpeech()
        speechRecognizer?.cancel()
        speechRecognizer?.destroy()
        speechRecognizer = null
        listenTimeout?.cancel()
        faceRequest++
        pendingAlarmText = intent.getStringExtra("label")

        val pendingAlarm = pendingAlarmText
        val fromAssist = intent.getBooleanExtra(EXTRA_FROM_ASSIST, false) ||
            intent.action == Intent.ACTION_ASSIST
        // An alarm label wins over an assist request; it is cleared before speaking so the TTS
        // init callback cannot speak it a second time. Assist launches listen only when a server
        // is configured; otherwise the screen goes idle.
        if (!pendingAlarm.isNullOrBlank()) {
            pendingAlarmText = null
            displayText = pendingAlarm
            speak(pendingAlarm)
        } else if (fromAssist && settings.isConfigured()) {
            startListening()
        } else {
            uiState = UiState.IDLE
        }
    }

    // ---- Cadena de idiomas ----

    private fun buildLanguageChain() {
        // Example: "es-ES" gives [es-ES, en-US, en-GB, zh-CN] after distinct; a blank setting
        // gives [null, es-ES, en-US, en-GB, zh-CN], where null lets the recognizer use its
        // default.
        val configured = settings.speechLanguage.trim()
        // Sin idioma configurado, el primer intento va sin idioma explícito.
        val chain = listOf(
            configured.takeIf { it.isNotBlank() },
            "es-ES",
            "en-US",
            "en-GB",
            "zh-CN"
        )
        languageChain.clear()
        languageChain.addAll(chain.distinct())
        languageIndex = 0
    }

    /**
     * Returns null once the index runs past the end, which onError reads as the chain being used
     * up.
     */
    private fun currentLanguage(): String? = languageChain.getOrNull(languageIndex)

    private fun nextLanguage(): String? {
        // The index is not reset after a successful recognition, so later attempts keep the
        // language reached here until buildLanguageChain runs again.
        languageIndex++
        return currentLanguage()
    }

    // ---- Diagnóstico ----

    private var systemVoiceAvailable by mutableStateOf(false)

    /**
     * Reporta un evento de voz al diagnóstico.
     * Los resultados parciales se limitan a uno cada 1,5 s.
     */
    internal fun reportVoiceEvent(phase: String, detail: String?) {
        // The timestamp is updated by every phase, so a partial is dropped if any event was
        // reported less than 1500 ms before. Example: an event at t=1000 and a partial at t=2000
        // gives 1000 < 1500, dropped; a partial at t=2600 is sent.
        val now = System.currentTimeMillis()
        if (now - lastVoiceReport < 1500L && phase == "parcial") return
        lastVoiceReport = now
        WatchDiagnostics.report(this, "voz:$phase", settings, detail)
    }

    /**
     * Plan B: delegar en el reconocedor de voz del sistema.
     */
    private fun startSystemRecognizer() {
        // The direct recognizer is cancelled and destroyed first so its callbacks cannot race the
        // result of the system dialog.
        listenTimeout?.cancel()
        speechRecognizer?.cancel()
        speechRecognizer?.destroy()
        speechRecognizer = null

        uiState = UiState.LISTENING
        errorMessage = null
        userQuery = ""
        // Reset so that only the result callback marks this attempt as answered.
        resultReceived = false

        // Resolved again at launch time rather than trusting the flag from onCreate; when nothing
        // handles the intent, the error is shown and systemRecognizerActive stays false.
        if (!WearSpeech.canResolveSystemRecognizer(this)) {
            systemVoiceAvailable = false
            reportVoiceEvent("plan_b_sin_actividad", "no hay reconocedor del sistema")
            showError(getString(R.string.error_speech_unavailable))
            return
        }
        systemVoiceAvailable = true

        try {
            // Uses the configured language as typed, not the current entry of languageChain.
            val intent = WearSpeech.systemRecognizerIntent(settings.speechLanguage.trim())
            val paquetes = WearSpeech.systemRecognizerPackages(this).joinToString(",")
                .ifEmpty { "?" }
            reportVoiceEvent("plan_b", "sistema=$paquetes")
            // Set just before launch so direct-engine callbacks arriving from now on are ignored;
            // the catch clears it again if the launch throws.
            systemRecognizerActive = true
            systemRecognizer.launch(intent)
        } catch (e: Exception) {
            systemRecognizerActive = false
            Log.e(TAG, "No se pudo lanzar el reconocedor del sistema", e)
            reportVoiceEvent("plan_b_fallo", e.javaClass.simpleName)
            showError(getString(R.string.error_mic_blocked))
        }
    }

    /** Cae al Plan B y recuerda la decisión durante esta sesión. */
    private fun fallbackToSystem(motivo: String, code: Int? = null) {
        // With no system recognizer there is nowhere to fall back to, and preferSystemRecognizer
        // is left unchanged, so the direct engine is tried again on the next attempt.
        if (!WearSpeech.canResolveSystemRecognizer(this)) {
            showError(getString(R.string.error_speech_unavailable))
            return
        }
        // Kept only in this field, so the choice lasts for this instance; a new instance asks
        // WearSpeech.shouldPreferSystemRecognizer again in onCreate.
        preferSystemRecognizer = true
        systemVoiceAvailable = true
        // Example: reason "motor directo fallo" with code 7 is reported as "motor directo fallo
        // codigo=7"; without a code only the reason is sent.
        reportVoiceEvent("plan_b", motivo + (code?.let { " codigo=$it" } ?: ""))
        startSystemRecognizer()
    }

    // ---- Permisos ----

    private var micPermissionGranted by mutableStateOf(false)

    /**
     * startListening trusts the micPermissionGranted field rather than asking the system, so this
     * refresh (and the ones in onCreate, onAvatarTap and the permission callback) must run before
     * listening.
     */
    private fun refreshMicPermission(): Boolean {
        val granted =
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // State is written only on change, which avoids a recomposition on each resume and clears
        // an old error only when access was just granted.
        if (granted != micPermissionGranted) {
            micPermissionGranted = granted
            if (granted) errorMessage = null
        }
        return granted
    }

    /**
     * The result is ignored: alarms are scheduled whether or not notifications are allowed.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun requestNotificationsIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); earlier
        // versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        // runCatching keeps an alarm command going if the permission request cannot be launched.
        runCatching { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }

    private fun requestMicrophone() {
        val prefs = getSharedPreferences(DIAG_PREFS, Context.MODE_PRIVATE)
        // Asked before and no rationale means the system will not show the dialog again, so only
        // the settings screen can grant access.
        val yaPedido = prefs.getBoolean(KEY_MIC_REQUESTED, false)
        val puedePedirOtraVez = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        if (yaPedido && !puedePedirOtraVez) {
            // No existe otro diálogo: cualquier tap sería callar. Hay que conceder a mano.
            reportVoiceEvent("permiso_micro", "denegado para siempre")
            showError(getString(R.string.error_mic_missing))
        } else {
            // The flag is written before launching, so even a dialog dismissed without an answer
            // counts as asked.
            prefs.edit().putBoolean(KEY_MIC_REQUESTED, true).apply()
            requestMicPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // ---- TTS ----

    private fun initTts() {
        // The constructor returns at once and this callback runs later; until it reports SUCCESS,
        // ttsReady stays false and replies are text only.
        tts = TextToSpeech(this) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                // Language, voice, rate and audio attributes are applied inside the callback,
                // after SUCCESS, so they act on an initialized engine.
                applySpeechLanguage()
                applyBestLocalVoice()
                tts?.setSpeechRate(settings.ttsSpeed)
                runCatching {
                    // USAGE_ASSISTANT with CONTENT_TYPE_SPEECH tags the output as assistant
                    // speech; runCatching keeps an engine that rejects the attributes from
                    // aborting the rest of setup.
                    tts?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                }
                reportAudioState("tts_listo")
                // A launch label that waited for the engine is spoken here, once, and cleared.
                pendingAlarmText?.let { label ->
                    pendingAlarmText = null
                    displayText = label
                    speak(label)
                }
            } else {
                Log.w(TAG, "TTS no inicializado (status=$status)")
                reportAudioState("tts_fallo")
            }
        }
    }

    /** Reporta el estado de audio: volumen, salidas, motores y voces disponibles. */
    private fun reportAudioState(motivo: String) {
        try {
            // Values are only read; if the audio service throws, the whole report is replaced by a
            // log line.
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val volumen = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            val volumenMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val bt = audio.isBluetoothA2dpOn
            val cable = audio.isWiredHeadsetOn

            // Builds "tag=code" pairs from isLanguageAvailable, such as "es-ES=1"; -1 is written
            // when there is no engine or the query throws.
            val voces = TTS_LANGS.joinToString(",") { lang ->
                val disp = try {
                    tts?.isLanguageAvailable(Locale.forLanguageTag(lang)) ?: -1
                } catch (_: Throwable) {
                    -1
                }
                "$lang=$disp"
            }
            // Si falla la consulta de motores, el reporte sigue con "?".
            val motor = try {
                // With no engine this yields null, which is printed as such in the report.
                tts?.engines?.joinToString(",")
            } catch (_: Throwable) {
                "?"
            }

            WatchDiagnostics.report(
                this, "audio:$motivo", settings,
                "vol=$volumen/$volumenMax a2dp=$bt bt=$cable " +
                    "motores=$motor voces=$voces"
            )
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo leer el estado de audio", e)
        }
    }

    /**
     * Elige el idioma TTS a partir del idioma configurado.
     * Prueba cada candidato hasta que el motor confirme soporte; si ninguno,
     * usa el primero. Nunca tocamos el idioma del reloj: solo el del TTS.
     */
    private fun applySpeechLanguage() {
        // Example: configured "fr-FR" that the engine reports as negative, while "es-ES" returns
        // 1, selects es-ES; if every candidate is negative, the first one, fr-FR, is set anyway.
        val configured = settings.speechLanguage.trim()
        val candidates = listOfNotNull(
            configured.takeIf { it.isNotBlank() },
            "es-ES", "es-MX", "es", "en-US", "en-GB", "zh-CN"
        ).distinct()

        val elegido = candidates.firstOrNull { lang ->
            val disponibilidad = try {
                tts?.isLanguageAvailable(Locale.forLanguageTag(lang)) ?: -1
            } catch (_: Throwable) {
                -1
            }
            // LANG_AVAILABLE = 0, LANG_COUNTRY_AVAILABLE = 1, LANG_COUNTRY_VAR_AVAILABLE = 2
            disponibilidad >= 0
        } ?: candidates.firstOrNull()

        // The result of setLanguage is only logged; a failure does not stop the rest of initTts.
        elegido?.let { tag ->
            val estado = runCatching { tts?.setLanguage(Locale.forLanguageTag(tag)) }
                .getOrDefault(-1)
            Log.i(TAG, "Idioma TTS: $tag (estado=$estado)")
        }
    }

    /**
     * Elige la mejor voz del idioma: primero las que no necesitan red,
     * luego la de mayor calidad y menor latencia.
     * Nunca tocamos el volumen: eso lo controla la rueda del reloj.
     */
    private fun applyBestLocalVoice() {
        val motor = tts ?: return
        // Uses the device locale when no language is set; only the language part is compared
        // below, so "es-MX" voices match an "es-ES" target. This ignores the tag that
        // applySpeechLanguage chose.
        val langTag = settings.speechLanguage.ifBlank { Locale.getDefault().toLanguageTag() }
        val objetivo = Locale.forLanguageTag(langTag)

        // A throwing or null voices call leaves the engine on its current voice.
        val voces = runCatching { motor.voices }.getOrNull() ?: return
        if (voces.isEmpty()) return

        // Voces del idioma pedido; si no hay ninguna, cualquiera es mejor que el vacío.
        val delIdioma = voces.filter {
            it.locale.language.equals(objetivo.language, ignoreCase = true)
        }.ifEmpty { voces.toList() }

        // Preferencia: primero sin red, luego la de mayor calidad y menor latencia.
        val elegida = delIdioma.maxWithOrNull(
            compareBy<Voice>(
                { if (it.isNetworkConnectionRequired) 0 else 1 },
                { it.quality },
                { -it.latency }
            )
        ) ?: return

        // The chosen voice is the greatest by: offline (1) over online (0), then higher quality,
        // then lower latency through the negated value; e.g. an online voice of quality 500 loses
        // to an offline one of quality 300. The assignment can throw, which also skips the log
        // line.
        runCatching {
            motor.voice = elegida
            Log.i(
                TAG,
                "Voz local: ${elegida.name} locale=${elegida.locale} calidad=${elegida.quality} " +
                    "red=${elegida.isNetworkConnectionRequired}"
            )
        }
    }

    // ---- Voz del reloj ----

    private fun showError(message: String) {
        // After finish or destroy, late callbacks must not change state, so the error is dropped.
        if (isFinishing || isDestroyed) return
        uiState = UiState.ERROR
        errorMessage = message
    }

    /**
     * Several network-type errors share one message; codes not listed fall to the generic text.
     */
    private fun speechErrorMessage(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> getString(R.string.error_speech_audio)
        SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> getString(R.string.error_speech_network)
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> getString(R.string.error_mic_blocked)
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> getString(R.string.error_speech_busy)
        SpeechRecognizer.ERROR_NO_MATCH -> getString(R.string.error_speech_no_match)
        else -> getString(R.string.error_speech_generic)
    }

    private fun startListening() {
        // A watchdog from an earlier attempt is cancelled first, since this method is also
        // re-entered from onError when the language changes.
        listenTimeout?.cancel()
        systemRecognizerActive = false

        // HyperOS puede bloquear el SpeechRecognizer directo (error 9).
        // Si ya lo detectamos en esta sesión, vamos directo al reconocedor del sistema.
        if (preferSystemRecognizer || !WearSpeech.isDirectRecognizerAvailable(this)) {
            // This branch runs before the permission check, so the system recognizer activity is
            // used even when this app lacks RECORD_AUDIO.
            voiceAvailable = WearSpeech.isDirectRecognizerAvailable(this)
            if (WearSpeech.canResolveSystemRecognizer(this)) {
                startSystemRecognizer()
            } else {
                showError(getString(R.string.error_speech_unavailable))
            }
            return
        }

        // Only the field is checked here; callers refresh it beforehand.
        if (!micPermissionGranted) {
            showError(getString(R.string.error_mic_missing))
            return
        }

        voiceAvailable = true
        uiState = UiState.LISTENING
        errorMessage = null
        // The last turn's answer is cleared too, so a server error before this turn's result is
        // not taken for a late one and ignored.
        displayText = ""
        userQuery = ""
        heardSpeech = false
        resultReceived = false

        // Si el motor se queda callado no dejamos la UI colgada para siempre.
        listenTimeout = lifecycleScope.launch {
            // The watchdog acts only while still LISTENING: once onEndOfSpeech moves to PROCESSING
            // or a result arrives, it does nothing even if not cancelled.
            delay(15_000)
            if (uiState == UiState.LISTENING) {
                reportVoiceEvent("sin_respuesta", "timeout 15s")
                speechRecognizer?.cancel()
                showError(getString(R.string.error_voice_timeout))
            }
        }

        try {
            // The earlier recognizer is destroyed before a new one is created, so only one
            // listener delivers callbacks.
            speechRecognizer?.destroy()
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {
                        reportVoiceEvent("listo_para_escuchar", null)
                    }

                    override fun onBeginningOfSpeech() {
                        heardSpeech = true
                        reportVoiceEvent("empieza_a_hablar", null)
                    }

                    override fun onRmsChanged(rmsdB: Float) = Unit

                    override fun onBufferReceived(buffer: ByteArray?) = Unit

                    override fun onEndOfSpeech() {
                        // Moving to PROCESSING also disarms the 15-second watchdog, which checks
                        // for LISTENING.
                        uiState = UiState.PROCESSING
                        reportVoiceEvent("fin_de_habla", null)
                    }

                    override fun onError(error: Int) {
                        // Con el Plan B activo, el diálogo del sistema es el dueño de
                        // la conversación: cualquier error que llegue del motor directo
                        // (a menudo tarde) se ignora.
                        if (systemRecognizerActive) return
                        // Si ya detectamos la transcripción, un error tardío (sobre todo
                        // ERROR_SERVER) no debe borrarla ni tapar la respuesta.
                        if (resultReceived) {
                            reportVoiceEvent("error_ignorado", "tarde tras resultado")
                            return
                        }
                        // Cancelled only after the two early returns, so a stale error does not
                        // stop the watchdog of the current attempt.
                        listenTimeout?.cancel()
                        Log.w(TAG, "Speech error: $error (${WearSpeech.errorName(error)})")
                        // Un server error tardío suele llegar después de haber mostrado
                        // un parcial o resultado. No debe sobrescribir la respuesta.
                        if (error == SpeechRecognizer.ERROR_SERVER &&
                            (displayText.isNotBlank() || userQuery.isNotBlank())
                        ) {
                            reportVoiceEvent("error_ignorado", "server tras resultado")
                            return
                        }
                        reportVoiceEvent("error", "${WearSpeech.errorName(error)} codigo=$error")

                        // Language errors move along the chain and restart listening; when the
                        // chain is used up, the system recognizer takes over. Example: at index 0
                        // (es-ES), ERROR_LANGUAGE_NOT_SUPPORTED moves the index to 1 and listening
                        // restarts in en-US.
                        when (error) {
                            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
                                val nextLanguage = nextLanguage()
                                if (nextLanguage != null) {
                                    reportVoiceEvent("cambio_idioma", nextLanguage)
                                    // Re-entering startListening destroys this recognizer and
                                    // creates a fresh one with the new language.
                                    startListening()
                                } else {
                                    // Sin ningún idioma que valga: delegamos al sistema.
                                    fallbackToSystem("sin idioma disponible", error)
                                }
                            }
                            else -> {
                                // When the system recognizer is already preferred, the error is
                                // shown rather than looping into another fallback.
                                if (preferSystemRecognizer) {
                                    showError(speechErrorMessage(error))
                                    return
                                }
                                when (error) {
                                    SpeechRecognizer.ERROR_NETWORK,
                                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                                    SpeechRecognizer.ERROR_SERVER,
                                    SpeechRecognizer.ERROR_CLIENT,
                                    SpeechRecognizer.ERROR_AUDIO,
                                    SpeechRecognizer.ERROR_NO_MATCH -> {
                                        // Sin coincidencia y sin haber oído nada: no vale la pena
                                        // delegar, se avisa directamente.
                                        if (!heardSpeech && error == SpeechRecognizer.ERROR_NO_MATCH) {
                                            // No match with nothing heard is reported as is; a
                                            // no-match after speech, and the other codes listed,
                                            // hand the turn to the system recognizer and make it
                                            // preferred for the rest of the instance's life.
                                            showError(speechErrorMessage(error))
                                        } else {
                                            fallbackToSystem("motor directo fallo", error)
                                        }
                                    }
                                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                                        // Solo ir al sistema si de verdad se escuchó voz.
                                        if (heardSpeech) {
                                            fallbackToSystem("timeout tras hablar", error)
                                        } else {
                                            showError(getString(R.string.error_voice_timeout))
                                        }
                                    }
                                    // Error 9: HyperOS bloquea el micrófono al motor directo.
                                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                                        fallbackToSystem("micro bloqueado por HyperOS", error)
                                    else -> showError(speechErrorMessage(error))
                                }
                            }
                        }
                    }

                    override fun onResults(results: Bundle?) {
                        // Results from the direct engine are dropped while the system dialog owns
                        // the turn.
                        if (systemRecognizerActive) return
                        // Set before handling so onError ignores any error that follows this
                        // result.
                        resultReceived = true
                        listenTimeout?.cancel()
                        val text = results
                            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.firstOrNull()
                            .orEmpty()
                        reportVoiceEvent("resultado", text)
                        handleRecognizedText(text)
                    }

                    override fun onPartialResults(partialResults: Bundle?) {
                        partialResults
                            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.firstOrNull()
                            ?.let {
                                // Partial text is shown as the query in progress; a non-blank
                                // userQuery also lets onError ignore a late ERROR_SERVER.
                                userQuery = it
                                reportVoiceEvent("parcial", it)
                            }
                    }

                    override fun onEvent(eventType: Int, params: Bundle?) = Unit
                })

                // Read when the intent is built, so each restart from onError uses the entry that
                // nextLanguage just selected.
                val language = currentLanguage()
                startListening(
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                        )
                        // Only one alternative is requested, matching the firstOrNull reads in the
                        // callbacks.
                        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                        // A null entry leaves EXTRA_LANGUAGE unset, so the recognizer uses its own
                        // default language.
                        language?.let { putExtra(RecognizerIntent.EXTRA_LANGUAGE, it) }
                    }
                )
            }
        } catch (e: Exception) {
            // Creating or starting the recognizer threw; the half-built instance is destroyed
            // before any fallback.
            Log.e(TAG, "Fallo al iniciar el reconocimiento de voz", e)
            speechRecognizer?.destroy()
            speechRecognizer = null
            reportVoiceEvent("fallo_reconocimiento", e.toString())
            // The exception class is added to the error text only when no fallback exists, so the
            // cause still shows on the watch.
            if (WearSpeech.canResolveSystemRecognizer(this)) {
                fallbackToSystem("excepcion al crear el motor")
            } else {
                showError(getString(R.string.error_speech_generic) + " (${e.javaClass.simpleName})")
            }
        }
    }

    /**
     * Shared by both recognizers and by typed text from sendText, so stop words and alarm commands
     * behave the same for all three inputs.
     */
    private fun handleRecognizedText(text: String) {
        listenTimeout?.cancel()
        // A blank transcription never reaches the server.
        if (text.isBlank()) {
            showError(getString(R.string.error_no_response))
            return
        }
        if (isStopCommand(text)) {
            // A stop word closes the activity without calling the server or speaking.
            finish()
            return
        }
        // Los comandos de alarma se resuelven en el reloj, sin IA ni servidor.
        val command = WatchAlarms.parse(text)
        if (command != null) {
            handleAlarmCommand(command)
            return
        }
        // Order matters: stop words, then alarm commands, then the server; text that parses as an
        // alarm is never sent to the chat.
        userQuery = text
        callApi(text)
    }

    // ---- API ----

    private fun callApi(text: String) {
        // The entry index is taken before the add, so it points at the placeholder whose answer is
        // still null.
        uiState = UiState.PROCESSING
        displayText = ""
        faceRequest++

        val entryIndex = chatHistory.size
        chatHistory.add(ChatEntry(text, null))

        // A request still running is cancelled, so only the newest reply is shown and spoken; the
        // cancelled turn's entry keeps a null answer.
        apiJob?.cancel()
        apiJob = lifecycleScope.launch {
            apiClient.sendMessage(
                settings.chatUrl,
                text,
                settings.authToken.takeIf { it.isNotBlank() }
            ).onSuccess { reply ->
                displayText = reply
                // The bounds check keeps the write from throwing if the list has been shortened
                // while the request ran.
                if (entryIndex < chatHistory.size) chatHistory[entryIndex] = ChatEntry(text, reply)
                // Only the first 120 characters of the reply go to diagnostics.
                reportVoiceEvent("respuesta", reply.take(120))
                speak(reply)
            }.onFailure { error ->
                Log.e(TAG, "API error", error)
                reportVoiceEvent("error_api", error.toString())
                // The exception message is shown as is when present, otherwise a generic network
                // error.
                val message = error.message ?: getString(R.string.error_network)
                if (entryIndex < chatHistory.size) chatHistory[entryIndex] = ChatEntry(text, "Error: $message")
                showError(message)
            }
        }
    }

    // ---- Voz de Nova ----

    private fun speak(text: String) {
        // With voice output off the turn ends at once and the reply stays as text.
        if (!settings.ttsEnabled) {
            reportVoiceEvent("tts_desactivado", null)
            finishTurn()
            return
        }
        // Markdown marks are stripped so the engine does not read them aloud. Example: "**Hola**
        // _mundo_" becomes "Hola mundo"; a reply made only of such marks ends the turn silently.
        val cleanText = text.replace(Regex("[*#_`]"), "").trim()
        if (cleanText.isEmpty()) {
            finishTurn()
            return
        }

        // SPEAKING is set before the server request; playAudio checks it later to know the turn
        // was not stopped meanwhile.
        uiState = UiState.SPEAKING
        reportVoiceEvent("hablando", cleanText.take(60))
        reportAudioState("antes_de_hablar")
        // Anything still playing or pending from an earlier reply is stopped, so two replies do
        // not overlap.
        speechJob?.cancel()
        releaseMediaPlayer()
        tts?.stop()

        // Server voice needs both the switch and a URL; otherwise the local engine speaks.
        if (settings.serverTtsEnabled && settings.speechUrl.isNotBlank()) {
            speakWithServer(cleanText)
        } else {
            speakLocal(cleanText)
        }
    }

    /** Voz del servidor; si falla, cae al TTS local. */
    private fun speakWithServer(text: String) {
        speechJob = lifecycleScope.launch {
            apiClient.synthesize(
                settings.speechUrl,
                text,
                settings.authToken.takeIf { it.isNotBlank() },
                settings.ttsVoice
            ).onSuccess { audio ->
                try {
                    // Example: "audio/mpeg" or "audio/mp3" gives mp3; any other type, including an
                    // empty one, is written as wav.
                    val extension = when {
                        "mpeg" in audio.contentType.lowercase() ||
                            "mp3" in audio.contentType.lowercase() -> "mp3"
                        else -> "wav"
                    }
                    // One fixed file per extension in the cache, overwritten by each reply.
                    val file = File(cacheDir, "nova_tts.$extension")
                    // The write runs on the IO dispatcher; the coroutine then resumes on the main
                    // dispatcher of lifecycleScope for playback.
                    withContext(Dispatchers.IO) { file.writeBytes(audio.bytes) }
                    reportVoiceEvent("tts_servidor_ok", "${audio.bytes.size} bytes ${audio.contentType}")
                    playAudio(file, text)
                } catch (e: CancellationException) {
                    // Stopped or replaced while the file was written: nobody speaks this reply.
                    throw e
                } catch (e: Exception) {
                    reportVoiceEvent("tts_servidor_fallo", "escritura: ${e.message}")
                    // A write failure falls back to local speech of the same cleaned text.
                    speakLocal(text)
                }
            }.onFailure { e ->
                reportVoiceEvent("tts_servidor_fallo", e.message ?: e.javaClass.simpleName)
                speakLocal(text)
            }
        }
    }

    private fun playAudio(file: File, fallbackText: String) {
        // If stopSpeech or a new turn changed the state while the audio was fetched, nothing is
        // played.
        if (uiState != UiState.SPEAKING) return
        releaseMediaPlayer()
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(file.absolutePath)
            // Preparation is asynchronous, so playback starts in this callback rather than right
            // after prepareAsync.
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener {
                releaseMediaPlayer()
                finishTurn()
            }
            // Returning true marks the error handled, so the completion listener is not called and
            // ending the turn is left to speakLocal.
            player.setOnErrorListener { _, what, extra ->
                reportVoiceEvent("tts_servidor_fallo", "player=$what/$extra")
                releaseMediaPlayer()
                speakLocal(fallbackText)
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            reportVoiceEvent("tts_servidor_fallo", "player: ${e.message}")
            releaseMediaPlayer()
            speakLocal(fallbackText)
        }
    }

    /**
     * Each step is wrapped so a player in a bad state is still released and the field is cleared
     * either way.
     */
    private fun releaseMediaPlayer() {
        mediaPlayer?.let {
            runCatching { it.reset() }
            runCatching { it.release() }
        }
        mediaPlayer = null
    }

    private fun speakLocal(text: String) {
        // Without a ready engine the turn ends at once and the reply remains on screen as text.
        if (!ttsReady) {
            reportVoiceEvent("tts_no_listo", "la respuesta sera solo texto")
            finishTurn()
            return
        }

        // Set again because speakLocal is also reached from the server fallbacks.
        uiState = UiState.SPEAKING
        // The listener is set before speak so the end of this utterance is seen; its callbacks
        // come from the engine's thread and are moved to the main thread.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit

            override fun onDone(utteranceId: String?) {
                runOnUiThread {
                    reportVoiceEvent("habla_terminada", null)
                    finishTurn()
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                runOnUiThread {
                    reportVoiceEvent("error_al_hablar", null)
                    finishTurn()
                }
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                runOnUiThread {
                    reportVoiceEvent("error_al_hablar", "codigo=$errorCode")
                    finishTurn()
                }
            }
        })

        // QUEUE_FLUSH drops anything queued, so only this reply is spoken; the same utterance id
        // is used for each reply.
        val result = tts?.speak(
            text,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "assist_utterance"
        )
        // ERROR here means the request was refused at once and no progress callback will end the
        // turn, so it is ended here.
        if (result == TextToSpeech.ERROR) {
            reportVoiceEvent("error_al_hablar", "speak devolvio ERROR")
            finishTurn()
        }
    }

    private fun finishTurn() {
        // Once the activity is finishing or destroyed the state is left as it is.
        if (!isFinishing && !isDestroyed) {
            uiState = UiState.IDLE
        }
    }

    // ---- Utilidades ----

    private fun isStopCommand(text: String): Boolean {
        // Example: "  Vale Silencio " normalizes to "vale silencio" and matches; "para mañana"
        // does not, because only whole texts are compared.
        val normalized = text.trim().lowercase(Locale.getDefault())
        return STOP_WORDS.any { stop ->
            normalized == stop ||
                normalized == "ok $stop" ||
                normalized == "vale $stop"
        }
    }

    // ---- Alarmas (resueltas en el reloj) ----

    private fun handleAlarmCommand(command: WatchAlarms.Command) {
        // Each branch sets the query and the answer, adds them as one chat entry and speaks the
        // answer, without the server.
        when (command) {
            is WatchAlarms.Command.Create -> {
                requestNotificationsIfNeeded()
                // Scheduling comes first; the alarm is stored only if scheduling succeeded, so a
                // failed schedule leaves nothing listed.
                val programada = WatchAlarms.schedule(
                    this, command.hour, command.minute, command.label, command.repeatDaily
                )
                if (programada) {
                    WatchAlarms.add(
                        this, WatchAlarms.Alarm(
                            command.hour, command.minute, command.label, command.repeatDaily
                        )
                    )
                    // Example: hour 7 and minute 5 give "07:05".
                    val hora = "%02d:%02d".format(Locale.getDefault(), command.hour, command.minute)
                    val respuesta = "Alarma puesta a las $hora"
                    userQuery = getString(R.string.alarm_set_at, hora)
                    displayText = respuesta
                    chatHistory.add(ChatEntry(userQuery, respuesta))
                    speak(respuesta)
                } else {
                    showError(getString(R.string.alarm_error))
                }
            }
            is WatchAlarms.Command.List -> {
                val alarms = WatchAlarms.list(this)
                // Alarms are read back as "time label" joined by ". ".
                val respuesta = if (alarms.isEmpty()) getString(R.string.alarm_none)
                else alarms.joinToString(". ") { it.timeText() + " " + it.label }
                userQuery = getString(R.string.alarm_list_query)
                displayText = respuesta
                chatHistory.add(ChatEntry(userQuery, respuesta))
                speak(respuesta)
            }
            is WatchAlarms.Command.Cancel -> {
                // Matches by hour and minute only; the boolean picks the cancelled or not-found
                // answer.
                val removed = WatchAlarms.cancel(this, command.hour, command.minute)
                val hora = "%02d:%02d".format(Locale.getDefault(), command.hour, command.minute)
                val respuesta = if (removed) getString(R.string.alarm_cancelled, hora)
                    else getString(R.string.alarm_not_found, hora)
                userQuery = getString(R.string.alarm_cancel_query, hora)
                displayText = respuesta
                chatHistory.add(ChatEntry(userQuery, respuesta))
                speak(respuesta)
            }
        }
    }

    private fun openAppSettings() {
        // Si el sistema ya no muestra el diálogo, conceder el permiso es a mano.
        try {
            // Opens this app's details screen, where a permission the dialog no longer offers can
            // still be granted.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "No se pudieron abrir los ajustes de la app", e)
            showError(getString(R.string.error_open_settings))
        }
    }

    // ---- Diagnóstico en el propio reloj ----

    /**
     * Guarda los fallos no controlados para mostrarlos en pantalla la próxima vez
     * que se abra la app.
     */
    private fun installCrashHandler() {
        // The previous handler is kept and called afterwards, so the default crash behaviour still
        // runs. One handler per process: it holds the application context, not this activity, and
        // a new instance finds it already installed.
        val anterior = Thread.getDefaultUncaughtExceptionHandler()
        // The same handler is already the default: nothing to do. If another handler was set on
        // top of it, a new one is installed that chains to that one.
        if (anterior != null && anterior === crashHandler) return
        val app = applicationContext
        // Stored as "ClassName: message"; for example an IllegalStateException with no message
        // becomes "IllegalStateException: sin mensaje".
        crashHandler = Thread.UncaughtExceptionHandler { thread, error ->
            try {
                // commit, not apply: the process dies right after, before an asynchronous write.
                app.getSharedPreferences(DIAG_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(
                        KEY_LAST_CRASH,
                        "${error.javaClass.simpleName}: ${error.message ?: "sin mensaje"}"
                    )
                    .commit()
            } catch (e: Exception) {
                Log.e(TAG, "No se pudo guardar el fallo", e)
            }
            anterior?.uncaughtException(thread, error)
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    /** Muestra el fallo anterior una sola vez para no quedarse a ciegas. */
    private fun showLastCrashIfAny() {
        try {
            val prefs = getSharedPreferences(DIAG_PREFS, Context.MODE_PRIVATE)
            // No stored crash: nothing is shown.
            val crash = prefs.getString(KEY_LAST_CRASH, null) ?: return
            // Removed before display, so each crash is shown once, on the next launch.
            prefs.edit().remove(KEY_LAST_CRASH).apply()
            errorMessage = getString(R.string.error_last_crash, crash)
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo leer el ultimo fallo", e)
        }
    }

    private fun statusText(): String {
        return when (uiState) {
            UiState.CHECKING -> ""
            UiState.IDLE -> "NOVA"
            UiState.NOT_CONFIGURED -> "Configura el servidor"
            UiState.LISTENING -> "Escuchando"
            UiState.PROCESSING -> "Pensando"
            UiState.SPEAKING -> "Hablando"
            UiState.ERROR -> "Error"
        }
    }

    private fun statusColor(): Color {
        return when (uiState) {
            UiState.ERROR, UiState.NOT_CONFIGURED -> Color(0xFFFF8A80)
            UiState.LISTENING -> Color(0xFF81C784)
            UiState.PROCESSING -> Color(0xFFFFD54F)
            UiState.SPEAKING -> Color(0xFF64B5F6)
            UiState.IDLE, UiState.CHECKING -> Color(0xFFB0BEC5)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases everything this activity holds: pending coroutines, the media player, the
        // recognizer, and the TTS engine, which is shut down rather than only stopped.
        listenTimeout?.cancel()
        apiJob?.cancel()
        speechJob?.cancel()
        releaseMediaPlayer()
        speechRecognizer?.cancel()
        speechRecognizer?.destroy()
        speechRecognizer = null
        tts?.stop()
        tts?.shutdown()
    }

    // ---- Avatar ----

    /** Expresión según lo que esté pasando. */
    internal fun avatarEmotion(): NovaEmotion = when (uiState) {
        UiState.LISTENING -> NovaEmotion.LISTENING
        UiState.PROCESSING -> NovaEmotion.THINKING
        UiState.SPEAKING -> NovaEmotion.SPEAKING
        // Sin permiso de micro, enfadada; en cualquier otro error, triste.
        UiState.ERROR, UiState.NOT_CONFIGURED ->
            if (!micPermissionGranted) NovaEmotion.ANGRY else NovaEmotion.SAD
        UiState.IDLE, UiState.CHECKING -> NovaEmotion.NEUTRAL
    }

    /**
     * Un toque en el avatar:
     *  - con el selector de avatar abierto, no hace nada;
     *  - sin servidor configurado, abre la configuración;
     *  - si NOVA piensa o habla, la calla primero;
     *  - si no hay permiso de micro, lo pide (o manda a los ajustes si ya no sale el diálogo);
     *  - en otro caso, escucha.
     */
    internal fun onAvatarTap() {
        // A tap while the avatar picker is open is ignored.
        if (showAvatarPicker) return
        if (!settings.isConfigured()) {
            // Unconfigured: the settings activity opens instead of listening.
            startActivity(Intent(this, WearMainActivity::class.java))
            return
        }
        when (uiState) {
            // Speech or a pending request is stopped first, so a tap while NOVA talks interrupts
            // her and then listens.
            UiState.PROCESSING, UiState.SPEAKING -> stopSpeech()
            else -> Unit
        }
        // Refreshed from the system here, since startListening relies only on the field.
        val granted =
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        micPermissionGranted = granted
        if (!granted) {
            // Same test as in requestMicrophone: asked before and no rationale means the dialog
            // will not show again, so the settings screen opens instead.
            val canAsk = !(
                getSharedPreferences(DIAG_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(KEY_MIC_REQUESTED, false) &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                )
            if (canAsk) requestMicrophone() else openAppSettings()
        } else {
            startListening()
        }
    }

    internal fun stopSpeech() {
        // Recognition and playback are shut down in any state, but the chat request is cancelled
        // and IDLE set only in SPEAKING, PROCESSING or LISTENING, so an ERROR screen stays
        // visible.
        speechJob?.cancel()
        speechJob = null
        listenTimeout?.cancel()
        systemRecognizerActive = false
        speechRecognizer?.cancel()
        speechRecognizer?.destroy()
        speechRecognizer = null
        // The player is stopped and released here without reset, unlike in releaseMediaPlayer.
        mediaPlayer?.let {
            runCatching { if (it.isPlaying) it.stop() }
            runCatching { it.release() }
        }
        mediaPlayer = null
        tts?.stop()
        if (uiState == UiState.SPEAKING || uiState == UiState.PROCESSING || uiState == UiState.LISTENING) {
            apiJob?.cancel()
            uiState = UiState.IDLE
        }
    }

    internal fun sendText() {
        val query = textInput.trim()
        // Blank input is ignored and the keyboard stays open.
        if (query.isBlank()) return
        // Anything in progress is stopped before the typed query runs.
        stopSpeech()
        showKeyboard = false
        textInput = ""
        userQuery = query
        // Goes through handleRecognizedText, so typed stop words and alarm commands work like
        // spoken ones.
        handleRecognizedText(query)
    }
}
