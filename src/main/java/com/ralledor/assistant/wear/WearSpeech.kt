/*
 * Finds out which speech recognition paths the device offers and picks one of them.
 * systemRecognizerIntent builds the single request that every intent-based check reuses. The
 * probes ask PackageManager or SpeechRecognizer what is available, and
 * shouldPreferSystemRecognizer combines their answers. Each probe catches exceptions and returns
 * false or an empty list, so callers never have to handle a throw. errorName turns error codes
 * into labels for logs.
 */
package com.ralledor.assistant.wear

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Utilidades compartidas sobre el reconocedor de voz del sistema.
 */
object WearSpeech {

    private const val TAG = "WearSpeech"

    /** Intent de reconocimiento del sistema; el idioma solo se añade si no está vacío. */
    fun systemRecognizerIntent(language: String?): Intent {
        // Asks for free-form speech with one final result and no partial results. A null or blank
        // language adds no language extra at all.
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Habla con NOVA")

            language?.takeIf { it.isNotBlank() }?.let {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, it)
            }
        }
    }

    /**
     * Resuelve RecognizerIntent. True solo si Android puede resolver el intent
     * de reconocimiento del sistema.
     */
    fun canResolveSystemRecognizer(context: Context): Boolean {
        return try {
            val intent = systemRecognizerIntent(null)
            // The activity query runs only when resolveActivity returns null. Either check finding
            // a match counts as available.
            intent.resolveActivity(context.packageManager) != null ||
                context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar el reconocedor del sistema", e)
            false
        }
    }

    /**
     * One package may expose several matching activities, so duplicates are removed. An exception
     * also gives an empty list, so an empty result does not separate a failure from finding
     * nothing.
     */
    fun systemRecognizerPackages(context: Context): List<String> {
        return try {
            val intent = systemRecognizerIntent(null)
            context.packageManager
                .queryIntentActivities(intent, 0)
                .mapNotNull { it.activityInfo?.packageName }
                .distinct()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun isDirectRecognizerAvailable(context: Context): Boolean {
        return try {
            SpeechRecognizer.isRecognitionAvailable(context)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Lists packages whose services declare the RecognitionService interface. Duplicates are
     * removed, and any exception gives an empty list.
     */
    fun recognitionServices(context: Context): List<String> {
        return try {
            val intent = Intent(RecognitionService.SERVICE_INTERFACE)
            context.packageManager
                .queryIntentServices(intent, PackageManager.GET_META_DATA)
                .mapNotNull { it.serviceInfo?.packageName }
                .distinct()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun shouldPreferSystemRecognizer(context: Context): Boolean {
        // Manufacturer and brand must equal "Xiaomi" ignoring case, while the release string only
        // needs to contain "HyperOS".
        val isXiaomiLike = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
            Build.BRAND.equals("Xiaomi", ignoreCase = true) ||
            Build.VERSION.RELEASE.contains("HyperOS", ignoreCase = true)

        // En Xiaomi/HyperOS se prefiere el intent del sistema si se puede resolver.
        if (isXiaomiLike && canResolveSystemRecognizer(context)) return true

        // Example: a non-Xiaomi device with a direct recognizer gets false. Without one, it gets
        // whether the intent resolves. A Xiaomi device whose intent does not resolve falls through
        // to these same two checks.
        if (isDirectRecognizerAvailable(context)) return false

        // Sin reconocedor directo, se usa el intent del sistema si existe.
        return canResolveSystemRecognizer(context)
    }

    /**
     * Unlisted codes keep their number, so code 42 gives "OTRO(42)".
     */
    fun errorName(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "AUDIO"
        SpeechRecognizer.ERROR_CLIENT -> "CLIENT"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "INSUFFICIENT_PERMISSIONS"
        SpeechRecognizer.ERROR_NETWORK -> "NETWORK"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "NETWORK_TIMEOUT"
        SpeechRecognizer.ERROR_NO_MATCH -> "NO_MATCH"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RECOGNIZER_BUSY"
        SpeechRecognizer.ERROR_SERVER -> "SERVER"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "SPEECH_TIMEOUT"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "LANGUAGE_NOT_SUPPORTED"
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "LANGUAGE_UNAVAILABLE"
        else -> "OTRO($error)"
    }
}
