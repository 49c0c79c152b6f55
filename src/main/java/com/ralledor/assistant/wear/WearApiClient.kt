/*
 * Posts JSON to the NOVA server over one shared OkHttp client and turns each answer into a Result:
 * chat text from the reply field, or speech audio bytes with their Content-Type. Both public calls
 * go through one generic post that switches to the IO dispatcher, builds the request, rejects
 * non-2xx answers and hands the open body to a reader lambda.
 */
package com.ralledor.assistant.wear

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Cliente del servidor de NOVA: chat (POST {"message"} -> {"reply"}) y voz
 * (POST {"text", "voice"} -> bytes de audio). Las llamadas van fuera del hilo principal.
 */
class WearApiClient {

    /** Audio de la voz del servidor con su Content-Type. */
    class SpeechAudio(val bytes: ByteArray, val contentType: String)

    /**
     * One client serves every call: connecting may take up to 10 s and each read may wait up to 60
     * s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun sendMessage(url: String, text: String, token: String?): Result<String> =
        post(url, JSONObject().put("message", text), token) { body, _ ->
            JSONObject(body.string()).getString("reply")
        }

    suspend fun synthesize(url: String, text: String, token: String?, voice: String): Result<SpeechAudio> =
        post(url, JSONObject().put("text", text).put("voice", voice), token) { body, type ->
            SpeechAudio(body.bytes(), type)
        }

    private suspend fun <T> post(
        url: String,
        json: JSONObject,
        token: String?,
        read: (ResponseBody, String) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        // Every exception, including the IOExceptions below and a JSONException from a reply
        // without the reply field, becomes Result.failure; a 401 answer gives the message HTTP
        // 401.
        runCatching {
            val request = Request.Builder()
                .url(url)
                .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .apply { token?.let { addHeader("Authorization", "Bearer $it") } }
                .build()
            // use closes the response once read returns, so the reader must consume the body
            // inside this block, as string() and bytes() do.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("HTTP ${response.code} sin cuerpo")
                read(body, response.header("Content-Type").orEmpty())
            }
        }
    }
}
