/*
 * Wraps the live-streaming REST endpoints for callers. Each public method builds an HttpUrl, sends
 * it through call, and decodes the returned body string with the shared Json into DTOs that are
 * then mapped to domain models. call reads a fresh token on each attempt and attaches it as a
 * Bearer header. On a 401 it asks onUnauthorized once whether to repeat the request, and it turns
 * any other unsuccessful status into LiveApiException. Several list endpoints accept either a bare
 * JSON array or an object holding the array under a key. getStreamInfo and getBirthday swallow
 * failures other than cancellation and fall back instead.
 */
package com.ixlelor.live.data.live

import com.ixlelor.live.data.remote.awaitResponse
import java.util.concurrent.CancellationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Canlı backend REST API'sinin Kotlin karşılığı. OkHttp + kotlinx.serialization kullanır;
 * ağ durumu (isLoading/error/retry) çağıran VM/UI'nin sorumluluğundadır, bu sınıf saf veri katmanıdır.
 *
 * @param tokenProvider her istekte çağrılır; null değilse Bearer token olarak gönderilir.
 */
class LiveApi(
    private val baseUrl: String = "https://live-api.example",
    private val tokenProvider: () -> String? = { null },
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
    /**
     * 401 alındığında istekte kullanılan token ile çağrılır; true dönerse [call]
     * isteği BİR KEZ tekrar eder.
     */
    private val onUnauthorized: suspend (failedToken: String?) -> Boolean = { false },
) {
    // Shared content type for every request body that call creates, including the "{}"
    // placeholder.
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * @param query Sunucuya `q` parametresi olarak gönderilen arama metni.
     */
    suspend fun getChannels(
        category: String? = null,
        query: String? = null,
        liveOnly: Boolean = true,
        sort: String = "viewers",
    ): List<LiveChannel> {
        // Example: category "music", query "  ", liveOnly true gives
        // live/channels?category=music&live=1&sort=viewers; addPathSegments splits "live/channels"
        // on the slash into two segments.
        val url = baseUrl.toHttpUrl().newBuilder()
            .addPathSegments("live/channels")
            .apply {
                // A blank category or query is left out entirely, while sort is always sent, even
                // when it is the default.
                if (category != null && category.isNotBlank()) addQueryParameter("category", category)
                if (!query.isNullOrBlank()) addQueryParameter("q", query)
                if (liveOnly) addQueryParameter("live", "1")
                addQueryParameter("sort", sort)
            }
            .build()
        // Yanıt düz dizi ya da {"channels":[..]} olabilir.
        val body = call(url)
        // Malformed JSON still throws from parseToJsonElement. Only a well-formed object without a
        // "channels" array, or a bare primitive, yields an empty list.
        val arr = when (val root = json.parseToJsonElement(body)) {
            is JsonArray -> root
            is JsonObject -> root["channels"] as? JsonArray
                ?: return emptyList()
            else -> return emptyList()
        }
        // Elements are decoded one by one without per-item recovery, so a single malformed channel
        // makes the whole call throw.
        return arr.map { json.decodeFromJsonElement(ChannelDto.serializer(), it).toLiveChannel(baseUrl) }
    }

    suspend fun getChannel(slug: String): LiveChannel {
        // The slug goes through addPathSegments, so a slug containing "/" becomes several path
        // segments.
        val url = pathUrl("live/channels", slug)
        val body = call(url)
        return json.decodeFromString(ChannelDto.serializer(), body).toLiveChannel(baseUrl)
    }

    suspend fun getChatHistory(slug: String): List<ChatMessage> {
        val url = pathUrl("live", slug, "chat")
        val body = call(url)
        // Unlike the other list calls, an unparsable or non-object body gives an empty list rather
        // than an exception. A bare array is not accepted here; only {"messages":[..]} is read.
        val obj = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return emptyList()
        val arr = obj["messages"] as? JsonArray ?: return emptyList()
        return arr.map { json.decodeFromJsonElement(ChatMessageDto.serializer(), it).toChatMessage() }
    }

    suspend fun getCategories(): List<LiveCategory> {
        val url = pathUrl("live/categories")
        val body = call(url)
        // Yanıt düz dizi ya da {"categories":[..]} olabilir.
        val arr = when (val root = json.parseToJsonElement(body)) {
            is JsonArray -> root
            is JsonObject -> root["categories"] as? JsonArray ?: return emptyList()
            else -> return emptyList()
        }
        return arr.map { json.decodeFromJsonElement(CategoryDto.serializer(), it).toLiveCategory() }
    }

    /** Takip edilen kanalları döndürür. */
    suspend fun getFollowing(): List<LiveChannel> {
        val url = pathUrl("live/following")
        val body = call(url)
        // Reads the same "channels" wrapper key as getChannels, so both endpoints share one
        // response shape.
        val arr = when (val root = json.parseToJsonElement(body)) {
            is JsonArray -> root
            is JsonObject -> root["channels"] as? JsonArray ?: return emptyList()
            else -> return emptyList()
        }
        return arr.map { json.decodeFromJsonElement(ChannelDto.serializer(), it).toLiveChannel(baseUrl) }
    }

    /** Oturumdaki kullanıcının kendi kanalı. */
    suspend fun getMyChannel(): LiveChannel {
        val body = call(pathUrl("live/me"))
        return json.decodeFromString(ChannelDto.serializer(), body).toLiveChannel(baseUrl)
    }

    /** Kendi kanalının başlığını, kategorisini ve açıklamasını güncelle. */
    suspend fun updateMyChannel(title: String?, category: String?, description: String?): LiveChannel {
        // Null arguments are serialized as JSON null values, so all three keys are always present
        // in the PATCH body.
        val payload = json.encodeToString(
            mapOf("title" to title, "category" to category, "description" to description),
        )
        val body = call(pathUrl("live/me"), method = "PATCH", body = payload)
        return json.decodeFromString(ChannelDto.serializer(), body).toLiveChannel(baseUrl)
    }

    /** Kanalı takip et (true) veya takibi bırak (false). */
    suspend fun setFollow(slug: String, follow: Boolean) {
        val url = pathUrl("live/channels", slug, "follow")
        // No body is passed, so call sends "{}" for POST and no body for DELETE.
        call(url, method = if (follow) "POST" else "DELETE")
    }

    /**
     * Canlı akış adresini + geçerlilik bilgisini döndürür (GET /live/{slug}/stream-url).
     * Uç yanıt vermezse ya da url boşsa varsayılan HLS adresine düşülür.
     */
    suspend fun getStreamInfo(slug: String): StreamUrl {
        // runCatching also catches LiveApiException and network errors. Cancellation is rethrown
        // so that a cancelled coroutine does not continue into the fallback.
        val body = runCatching { call(pathUrl("live", slug, "stream-url")) }.getOrElse { e ->
            if (e is CancellationException) throw e
            null
        }
        // A body that does not decode as StreamUrlDto is treated the same as a failed request.
        val dto = body?.let { runCatching { json.decodeFromString(StreamUrlDto.serializer(), it) }.getOrNull() }
        val url = dto?.url?.takeIf { it.isNotBlank() }
        // The expiry is kept only when the server supplied a non-blank url. Example:
        // {"url":"","expiresAt":99} gives the built-in HLS address for the slug with expiresAt 0.
        return StreamUrl(url ?: "https://hls.example/hls/$slug/index.m3u8", if (url != null) dto?.expiresAt ?: 0L else 0L)
    }

    // Returns the same address as getStreamInfo but drops the expiry, so callers never see the
    // fallback marker 0.
    suspend fun getStreamUrl(slug: String): String = getStreamInfo(slug).url

    /** Canlı sohbete mesaj yaz. */
    suspend fun sendChat(slug: String, text: String) {
        // Sends {"text":"..."} as the POST body; the result body is ignored.
        val body = mapOf("text" to text).let { json.encodeToString(it) }
        call(pathUrl("live", slug, "chat"), method = "POST", body = body)
    }

    /** Sohbet mesajını sil. */
    suspend fun deleteChat(slug: String, messageId: String) {
        // The message id becomes the final path segment of the DELETE request.
        call(pathUrl("live", slug, "chat", messageId), method = "DELETE")
    }

    /** Kanalı bildir. 4xx/5xx → [LiveApiException]. */
    suspend fun report(slug: String, reason: String, description: String) {
        val body = mapOf("reason" to reason, "description" to description)
            .let { json.encodeToString(it) }
        call(pathUrl("live/channels", slug, "report"), method = "POST", body = body)
    }

    /** `/me` yanıtındaki kullanıcının doğum tarihi; alınamazsa null. */
    suspend fun getBirthday(): String? {
        // Any failure except cancellation maps to null, so callers cannot tell a network error
        // from a missing birthday.
        val body = runCatching { call(pathUrl("me")) }.getOrElse { e ->
            if (e is CancellationException) throw e
            null
        } ?: return null
        val obj = runCatching { json.parseToJsonElement(body) as? JsonObject }
            .getOrNull() ?: return null
        // Expects the shape {"user":{"birthday":...}}; any other shape returns null.
        val user = obj["user"] as? JsonObject ?: return null
        return runCatching {
            // jsonPrimitive throws when birthday is an object or array, and runCatching turns that
            // into null.
            user["birthday"]?.jsonPrimitive?.content
        }.getOrNull()
    }

    /** Kanalın kayıtları; [offset] sayfalama için. */
    suspend fun getRecordings(slug: String, offset: Int = 0): List<LiveRecording> {
        // offset is always sent, even when it is 0. Example: offset 20 gives
        // .../recordings?offset=20.
        val url = pathUrl("live/channels", slug, "recordings").newBuilder()
            .addQueryParameter("offset", offset.toString())
            .build()
        val arr = when (val root = json.parseToJsonElement(call(url))) {
            is JsonArray -> root
            is JsonObject -> root["recordings"] as? JsonArray ?: return emptyList()
            else -> return emptyList()
        }
        return arr.map { json.decodeFromJsonElement(RecordingDto.serializer(), it).toLiveRecording() }
    }

    /** Kaydın oynatma adresi. */
    suspend fun getPlaybackUrl(id: String): String {
        // Strict decode: a failed request or a body without the expected fields throws to the
        // caller.
        val dto = json.decodeFromString(
            PlaybackUrlDto.serializer(),
            call(pathUrl("live/recordings", id, "playback-url")),
        )
        return dto.url
    }

    /** Kaydı sil. */
    suspend fun deleteRecording(id: String) {
        call(pathUrl("live/recordings", id), method = "DELETE")
    }

    /** Kanalın yavaş mod süresini (saniye) ayarla. */
    suspend fun setSlowMode(slug: String, seconds: Int) {
        // The encoded SlowModeRequest is passed positionally as call's body parameter.
        call(pathUrl("live", slug, "slowmode"), method = "POST", json.encodeToString(SlowModeRequest(seconds)))
    }

    /** Kullanıcıyı kanaldan [hours] saatliğine yasakla. */
    suspend fun banUser(slug: String, userId: String, reason: String, hours: Int = 24) {
        // When hours is not given, BanRequest carries 24.
        call(
            pathUrl("live", slug, "ban"),
            method = "POST",
            json.encodeToString(BanRequest(userId, reason, hours)),
        )
    }

    suspend fun unbanUser(slug: String, userId: String) {
        // Lifting a ban targets the user id as a path segment rather than sending a body.
        call(pathUrl("live", slug, "ban", userId), method = "DELETE")
    }

    /** Yayıncı için yayın anahtarı (POST /live/token). */
    suspend fun getPublishToken(): PublishToken {
        // POST without a body, so call sends "{}".
        val body = call(pathUrl("live/token"), method = "POST")
        return json.decodeFromString(PublishTokenDto.serializer(), body).toPublishToken()
    }

    /** Canlı yayını başlat. */
    suspend fun startStream(title: String, category: String, description: String = "") {
        val body = mapOf("title" to title, "category" to category, "description" to description)
            .let { json.encodeToString(it) }
        call(pathUrl("live/start"), method = "POST", body = body)
    }

    suspend fun stopStream() {
        call(pathUrl("live/stop"), method = "POST")
    }

    /** PC yayın anahtarı özeti (anahtarın kendisi olmadan). */
    suspend fun getPcKey(): PcKeyInfo =
        json.decodeFromString(PcKeyDto.serializer(), call(pathUrl("live/pc-key"))).toPcKeyInfo()

    /** Kodla anahtarın tamamını getir. */
    suspend fun revealPcKey(code: String): PcKeyInfo = pcKeyWithSecret(
        call(
            url = pathUrl("live/pc-key/reveal"),
            method = "POST",
            body = json.encodeToString(mapOf("code" to code)),
        ),
    )

    /** Anahtarı yeniden üret; yeni anahtar döner. */
    suspend fun resetPcKey(code: String): PcKeyInfo = pcKeyWithSecret(
        call(
            url = pathUrl("live/pc-key/reset"),
            method = "POST",
            body = json.encodeToString(mapOf("code" to code)),
        ),
    )

    // Shared by revealPcKey and resetPcKey. It decodes the same PcKeyDto as getPcKey but also
    // passes the raw "key" string to toPcKeyInfo. A non-object body throws LiveApiException
    // without a code or status.
    private fun pcKeyWithSecret(body: String): PcKeyInfo {
        val obj = json.parseToJsonElement(body) as? JsonObject
            ?: throw LiveApiException("Sunucudan geçersiz yanıt alındı")
        // A missing "key" field passes null to toPcKeyInfo rather than failing.
        return json.decodeFromJsonElement(PcKeyDto.serializer(), obj)
            .toPcKeyInfo(obj["key"]?.jsonPrimitive?.content)
    }

    /** Push token'ını kaydet. */
    suspend fun registerPushToken(token: String) {
        // Registers the push token by sending {"token":...} as a POST body.
        call(
            pathUrl("push/register"),
            method = "POST",
            body = json.encodeToString(mapOf("token" to token)),
        )
    }

    suspend fun unregisterPushToken(token: String) {
        // The DELETE carries a JSON body here, because call attaches any non-null body whatever
        // the method is.
        call(
            pathUrl("push/register"),
            method = "DELETE",
            body = json.encodeToString(mapOf("token" to token)),
        )
    }

    // -- helpers ------------------------------------------------------------

    private fun pathUrl(vararg segments: String): HttpUrl =
        baseUrl.toHttpUrl().newBuilder().apply { for (s in segments) addPathSegments(s) }.build()

    /** Düz dizi → doğrudan; alt-ağaç anahtarı → ona bak; yoksa boş liste. */
    private inline fun <reified T> parseList(body: String, wrapperKey: String): List<T> =
        when (val root = json.parseToJsonElement(body)) {
            is JsonArray -> root.map { json.decodeFromJsonElement<T>(it) }
            is JsonObject -> (root[wrapperKey] as? JsonArray)
                ?.map { json.decodeFromJsonElement<T>(it) } ?: emptyList()
            else -> emptyList()
        }

    /**
     * İsteği gönderir ve gövdeyi döndürür. 401'de (henüz tekrar denenmediyse) [onUnauthorized]
     * çağrılır; true dönerse istek bir kez tekrarlanır. Başarısız yanıtta [LiveApiException] fırlatılır.
     */
    private suspend fun call(
        url: HttpUrl,
        method: String = "GET",
        body: String? = null,
        retried: Boolean = false,
    ): String {
        // The token is read on every attempt, so a retry after onUnauthorized picks up a refreshed
        // token. The token that failed is handed to the callback.
        val token = tokenProvider()
        val req = Request.Builder().url(url).apply {
            header("Accept", "application/json")
            if (token != null) header("Authorization", "Bearer $token")
        }.apply {
            // OkHttp rejects POST, PUT and PATCH without a body, so those methods get "{}". GET
            // and DELETE go out with no body unless one was given.
            val rb = body?.toRequestBody(mediaType)
                ?: if (method == "POST" || method == "PUT" || method == "PATCH")
                    "{}".toRequestBody(mediaType)
                else null
            method(method, rb)
        }.build()
        val resp = httpClient.newCall(req).awaitResponse()
        // use closes the response on every exit path: a normal return, the retry return and the
        // thrown exception.
        return resp.use {
            // The body is read in full before the status checks so that an error payload can be
            // parsed below; a missing body becomes "".
            val text = it.body?.string().orEmpty()
            // retried limits recovery to a single repeat. A second 401, or a callback that returns
            // false, falls through to LiveApiException.
            if (it.code == 401 && !retried) {
                if (onUnauthorized(token)) return call(url, method, body, retried = true)
            }
            if (!it.isSuccessful) {
                // Example: status 403 with {"code":"banned","message":"Yasaklı"} gives
                // LiveApiException("Yasaklı","banned",403). A non-JSON or message-less body gives
                // the generic text with the HTTP status.
                val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                val code = obj?.get("code")?.jsonPrimitive?.content
                val msg = obj?.get("message")
                    ?.jsonPrimitive?.content?.takeIf { s -> s.isNotBlank() }
                    ?: "İstek başarısız (HTTP ${it.code})"
                throw LiveApiException(msg, code, it.code)
            }
            // On success the raw text is returned even when it is empty, and each caller decides
            // how to parse it.
            text
        }
    }
}
