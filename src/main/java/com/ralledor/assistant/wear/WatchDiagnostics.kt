/*
 * Gathers microphone permission, speech-recognition availability, device build and configured
 * server into one JSON object, then posts it to the server's diag path. The report method hands
 * all of this work to a single background thread, so callers never wait on the network and queued
 * reports run one at a time in submission order.
 */
package com.ralledor.assistant.wear

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.speech.SpeechRecognizer
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Diagnóstico remoto del reloj: envía al servidor el estado del permiso de micrófono,
 * del reconocimiento de voz y del dispositivo, junto con el motivo del informe.
 */
object WatchDiagnostics {
    private const val TAG = "WatchDiagnostics"
    /**
     * Connect and read are each capped at 8 seconds, so a stalled server holds the one worker
     * thread for a bounded time.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
    /**
     * The thread is a daemon, so pending reports do not keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nova-watch-diag").apply { isDaemon = true }
    }

    // Versión visible en cada diagnóstico.
    private val appVersion = "nova-watch ${BuildConfig.VERSION_NAME} (${BuildConfig.BUILD_ID})"

    fun report(context: Context, reason: String, settings: WearSettingsRepository, extra: String? = null) {
        executor.execute {
            try {
                val payload = JSONObject()
                payload.put("motivo", reason)
                payload.put("app", appVersion)
                // This is the raw value: 0 means granted and -1 means denied.
                payload.put("perm_micro", context.checkSelfPermission(Manifest.permission.RECORD_AUDIO))
                payload.put("perm_micro_ok", context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                // runCatching turns an exception into false, so the rest of the report is still
                // sent.
                payload.put("motor_voz", runCatching { SpeechRecognizer.isRecognitionAvailable(context) }.getOrDefault(false))
                payload.put("voz_sistema", WearSpeech.canResolveSystemRecognizer(context))
                payload.put("voz_sistema_apps", WearSpeech.systemRecognizerPackages(context).joinToString(","))
                payload.put("android_sdk", Build.VERSION.SDK_INT)
                payload.put("android_release", Build.VERSION.RELEASE)
                payload.put("fabricante", Build.MANUFACTURER)
                payload.put("modelo", Build.MODEL)
                payload.put("servidor", settings.httpUrl)
                // Only the token's length is put in the payload. For example, a 32-character token
                // gives 32, and an unset token gives 0.
                payload.put("token_len", settings.authToken.length)
                if (extra != null) payload.put("extra", extra)

                val base = settings.baseUrl
                // The payload is built first, but a blank base URL ends the task silently, with no
                // request and no log line.
                if (base.isBlank()) return@execute
                val request = Request.Builder()
                    .url("$base/v1/diag")
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .addHeader("Authorization", "Bearer ${settings.authToken}")
                    .build()
                // use closes the response. Only the HTTP status code is logged.
                client.newCall(request).execute().use { response ->
                    Log.i(TAG, "Diag enviado: HTTP ${response.code}")
                }
            } catch (error: Exception) {
                // Any exception, such as a timeout or a malformed URL, stops here, so the caller
                // never sees it.
                Log.w(TAG, "No se pudo enviar el diagnostico: ${error.message}")
            }
        }
    }
}
