package com.lanletra.app.data.api

import com.lanletra.app.data.api.LanletraApiException.Kind
import com.lanletra.app.data.model.AuthMode
import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.util.lanletraJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/** HTTP calls to `<baseUrl>/api/v2/<path>` of one server; every failure is a [LanletraApiException]. */
class TdarrClient(val profile: ServerProfile) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun getJson(path: String): JsonElement = parse(call(request(path, emptyMap()).get()))

    suspend fun post(path: String, body: JsonElement? = null): JsonElement =
        parse(call(request(path, emptyMap()).post((body?.toString() ?: "").toRequestBody(jsonType))))

    suspend fun getText(path: String, query: Map<String, String>): String = call(request(path, query).get())

    /** Closes the pooled connections, e.g. when the app leaves the foreground. */
    fun evictConnections() = http.connectionPool.evictAll()

    private fun request(path: String, query: Map<String, String>): Request.Builder {
        val url = "${profile.baseUrl}/api/v2/$path".toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        return Request.Builder().url(url).apply {
            when (profile.authMode) {
                AuthMode.API_KEY -> header("x-api-key", profile.apiKey)
                AuthMode.USER_PASS -> if (profile.token.isNotBlank()) header("Authorization", "Bearer ${profile.token}")
                AuthMode.NONE -> {}
            }
        }
    }

    private suspend fun call(req: Request.Builder): String = withContext(Dispatchers.IO) {
        try {
            http.newCall(req.build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                when {
                    r.isSuccessful -> text
                    r.code == 401 || r.code == 403 -> throw LanletraApiException(Kind.AUTH, "HTTP ${r.code}")
                    r.code == 404 -> throw LanletraApiException(Kind.LEGACY, "This server has no /api/v2 API (HTTP 404)")
                    else -> throw LanletraApiException(Kind.SERVER, "Server error: HTTP ${r.code} ${text.take(200)}".trim())
                }
            }
        } catch (e: IOException) {
            throw LanletraApiException(Kind.NETWORK, "Server unreachable or timed out: ${profile.baseUrl}")
        }
    }

    private fun parse(text: String): JsonElement = try {
        lanletraJson.parseToJsonElement(text)
    } catch (e: SerializationException) {
        throw LanletraApiException(Kind.SERVER, "Unreadable server response")
    }

    private companion object {
        val jsonType = "application/json".toMediaType()
    }
}
