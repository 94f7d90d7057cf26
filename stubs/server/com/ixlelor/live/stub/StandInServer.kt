// Stand-in for the app's backend (it can't be had here): an in-memory server on MockWebServer; see the KDoc below.
package com.ixlelor.live.stub

import com.ixlelor.live.BuildConfig
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the app's backend, which can't be had here: the auth routes of BelgiAuthClient,
 * every route of LiveApi, the `/ws` socket of LiveSocket and the update files (`/version.json`
 * and the APK it names). It runs on OkHttp's MockWebServer on 127.0.0.1 and answers from
 * in-memory state; tests read and change that state through the methods below.
 *
 * Seed (every account owns the channel whose slug is its username):
 * - `ayla` / `ayla-pass`: adult; channel `ayla` live (music, 120 viewers) with recordings
 *   `rec-ayla-1` (locked: delete refused with RECORDING_LOCKED) and `rec-ayla-2`.
 * - `deniz` / `deniz-pass`: adult, second factor on with TOTP secret [DENIZ_SECRET]; channel
 *   `deniz` offline (talk).
 * - `can` / `can-pass`: under 18 by birthday (15 years old); channel `can` offline (games).
 * - `mert` / `mert-pass`: adult; channel `mert` live (games, 45 viewers).
 * - Categories `games`, `music`, `talk`, `sports`.
 * - `/version.json` names the running build (versionCode [BuildConfig.VERSION_CODE]), so no
 *   update is offered until [publishUpdate].
 *
 * A live channel's viewer count is its base (the seeded count, else 0) plus the signed-in accounts
 * other than its owner that have it open: an account counts from when it asks for the channel's
 * stream URL until its `/ws` socket closes or it asks for another channel's, and no account counts
 * once the broadcast ends. Each change is sent to the open sockets as `live.viewers`, and a
 * viewer's socket gets its channel's count as it opens. `live/start` for a channel that is already
 * live sends `live.stream.replaced`.
 *
 * Access tokens live [ACCESS_SECONDS] s and are refused with 401 `token_expired`; refresh tokens
 * are exchanged once (rotated) or refused with 401 `session_expired`.
 */
class StandInServer private constructor(private val server: MockWebServer) {

    class Account(
        val id: String,
        val username: String,
        val password: String,
        val birthday: String?,
        var twoFactorSecret: String?,
    ) {
        var pendingSecret: String? = null
        val recoveryCodes = mutableListOf<String>()
        val follows = mutableSetOf<String>()
        val pushTokens = mutableSetOf<String>()
    }

    class Channel(val slug: String, val owner: String, var title: String, var category: String?) {
        var description: String? = null
        var isLive = false
        var startedAt: Long? = null
        var viewers = 0
        var slowMode = 0
        var pcKey = randomToken("live_")
        var pcKeyCreatedAt = System.currentTimeMillis()
        val chat = mutableListOf<Message>()
        /** Banned usernames and the epoch ms their ban ends. */
        val bans = mutableMapOf<String, Long>()
        val reports = mutableListOf<Report>()
        val lastChatAt = mutableMapOf<String, Long>()
    }

    class Message(val id: String, val userId: String, val username: String, val text: String, val createdAt: Long, val role: String?)
    class Recording(val id: String, val slug: String, val startedAt: Long, val durationSeconds: Int, val locked: Boolean)
    class Report(val reporter: String, val reason: String, val description: String)
    private class Token(val username: String, var expiresAt: Long)
    private class Update(val versionCode: Int, val versionName: String, val apk: ByteArray, val sha256: String)

    val url: String get() = "http://127.0.0.1:${server.port}"

    private val accounts = linkedMapOf<String, Account>()
    private val channels = linkedMapOf<String, Channel>()
    private val categories = listOf("games" to "Games", "music" to "Music", "talk" to "Talk", "sports" to "Sports")
    private val recordings = mutableListOf<Recording>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Token>()
    private val challenges = mutableMapOf<String, Token>()
    private val sockets = mutableMapOf<WebSocket, String?>()
    /** The live channel each counted viewer has open: username to slug. */
    private val watching = mutableMapOf<String, String>()
    private var update: Update
    private var nextId = 1

    init {
        val today = LocalDate.now()
        addAccount("ayla", "ayla-pass", "1992-04-11")
        addAccount("deniz", "deniz-pass", "1988-09-30", twoFactorSecret = DENIZ_SECRET)
        addAccount("can", "can-pass", today.minusYears(15).toString())
        addAccount("mert", "mert-pass", "1999-01-20")
        channel("ayla").apply { title = "Evening acoustic set"; category = "music" }
        channel("deniz").category = "talk"
        channel("can").category = "games"
        channel("mert").apply { title = "Speedrun practice"; category = "games" }
        setLive("ayla", true, viewers = 120)
        setLive("mert", true, viewers = 45)
        val hour = 3_600_000L
        recordings += Recording("rec-ayla-1", "ayla", System.currentTimeMillis() - 48 * hour, 5400, locked = true)
        recordings += Recording("rec-ayla-2", "ayla", System.currentTimeMillis() - 24 * hour, 3600, locked = false)
        val apk = "stand-in apk ${BuildConfig.VERSION_NAME}".toByteArray()
        update = Update(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, apk, sha256Hex(apk))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInServer) {
                try {
                    route(Call(request))
                } catch (refusal: Refusal) {
                    reply(buildJsonObject { put("code", refusal.code); put("message", refusal.message) }, refusal.status)
                }
            }
        }
    }

    /* ------------------------------------ state for tests ------------------------------------ */

    /** Adds an account and the channel (offline, slug = username) that it owns. */
    @Synchronized
    fun addAccount(username: String, password: String, birthday: String? = "1990-01-01", twoFactorSecret: String? = null): Account {
        val account = Account("u${nextId++}", username, password, birthday, twoFactorSecret)
        accounts[username] = account
        channels[username] = Channel(username, username, "$username live", null)
        return account
    }

    @Synchronized fun account(username: String): Account = accounts.getValue(username)

    @Synchronized fun channel(slug: String): Channel = channels.getValue(slug)

    @Synchronized fun recordings(slug: String): List<Recording> = recordings.filter { it.slug == slug }

    /** Open /ws sockets of [username] (null: anonymous); the app may see its socket open a moment before this does. */
    @Synchronized fun socketCount(username: String?): Int = sockets.values.count { it == username }

    /** Makes every access token of [username] expired, as if its lifetime had run out. */
    @Synchronized
    fun expireAccessTokens(username: String) = accessTokens.values.filter { it.username == username }.forEach { it.expiresAt = 0 }

    @Synchronized
    fun expireRefreshTokens(username: String) = refreshTokens.values.filter { it.username == username }.forEach { it.expiresAt = 0 }

    /** Starts or stops the channel's broadcast as live/start and live/stop do, socket events included. */
    @Synchronized
    fun setLive(slug: String, live: Boolean, viewers: Int = 0) {
        val channel = channel(slug)
        val now = System.currentTimeMillis()
        if (live && !channel.isLive) {
            channel.isLive = true
            channel.startedAt = now
            channel.viewers = viewers
            broadcast(event("live.started", slug))
        } else if (live) {
            broadcast(event("live.stream.replaced", slug))
        } else if (!live && channel.isLive) {
            val started = channel.startedAt ?: now
            recordings += Recording("rec-${nextId++}", slug, started, ((now - started) / 1000).toInt(), locked = false)
            channel.isLive = false
            channel.viewers = 0
            watching.values.removeAll { it == slug }
            broadcast(event("live.ended", slug))
        }
    }

    /** Posts a chat message as [username], as its POST /live/{slug}/chat would; returns the message id. */
    @Synchronized
    fun postChat(slug: String, username: String, text: String): String = sendChat(channel(slug), account(username), text).id

    /** Publishes an update: version.json names it and serves [apk]; [sha256] may differ from the APK's own digest. */
    @Synchronized
    fun publishUpdate(versionCode: Int, versionName: String, apk: ByteArray, sha256: String = sha256Hex(apk)) {
        update = Update(versionCode, versionName, apk, sha256)
    }

    /** Stops the server; MockWebServer closes the open sockets with it. */
    fun shutdown() = server.shutdown()

    /* ----------------------------------------- routes ----------------------------------------- */

    private class Refusal(val status: Int, val code: String, override val message: String) : Exception(message)

    private inner class Call(request: RecordedRequest) {
        val method: String = request.method.orEmpty()
        val url: HttpUrl = request.requestUrl!!
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val body: JsonObject = runCatching { Json.parseToJsonElement(request.body.readUtf8()) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())
        private val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        /** The signed-in caller, or null without a token; an unknown or expired token is refused. */
        val account: Account? = bearer?.let { token ->
            val session = accessTokens[token]
            if (session == null || session.expiresAt <= System.currentTimeMillis()) throw Refusal(401, "token_expired", "Access token expired")
            accounts[session.username]
        }

        fun user(): Account = account ?: throw Refusal(401, "AUTH_REQUIRED", "Sign in first")
        fun text(key: String): String? = runCatching { body[key]?.jsonPrimitive?.contentOrNull }.getOrNull()

        /** The `*` parts of [pattern] when the method and path match it, else null. */
        fun at(method: String, pattern: String): List<String>? {
            val parts = pattern.split('/')
            if (method != this.method || parts.size != segments.size) return null
            val values = mutableListOf<String>()
            for (i in parts.indices) if (parts[i] == "*") values += segments[i] else if (parts[i] != segments[i]) return null
            return values
        }
    }

    private fun route(call: Call): MockResponse {
        call.at("GET", "version.json")?.let { return versionJson() }
        call.at("GET", "apk/*")?.let { (name) ->
            if (name != apkName()) throw Refusal(404, "NOT_FOUND", "No such file")
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(update.apk))
        }
        call.at("GET", "ws")?.let { return socket(call.account) }
        call.at("POST", "auth/login")?.let { return login(call) }
        call.at("POST", "auth/login/2fa")?.let { return verifyTwoFactor(call) }
        call.at("POST", "auth/refresh")?.let { return refresh(call) }
        call.at("POST", "auth/logout")?.let {
            refreshTokens.remove(call.text("refreshToken"))
            return ok()
        }
        call.at("GET", "me/2fa")?.let { return reply(buildJsonObject { put("enabled", call.user().twoFactorSecret != null) }) }
        call.at("POST", "me/2fa/setup")?.let { return setupTwoFactor(call) }
        call.at("POST", "me/2fa/enable")?.let { return enableTwoFactor(call) }
        call.at("GET", "me")?.let {
            val me = call.user()
            return reply(buildJsonObject {
                put("user", buildJsonObject { put("id", me.id); put("username", me.username); put("birthday", me.birthday) })
            })
        }
        call.at("GET", "live/categories")?.let {
            return reply(buildJsonObject {
                putJsonArray("categories") {
                    categories.forEachIndexed { i, (slug, name) ->
                        add(buildJsonObject { put("id", "c${i + 1}"); put("name", name); put("slug", slug); put("sortOrder", i) })
                    }
                }
            })
        }
        call.at("GET", "live/channels")?.let { return channelList(call) }
        call.at("GET", "live/following")?.let {
            val me = call.user()
            return channelsReply(channels.values.filter { it.slug in me.follows }, me)
        }
        call.at("GET", "live/me")?.let { return reply(channelJson(myChannel(call), call.account)) }
        call.at("PATCH", "live/me")?.let {
            val channel = myChannel(call)
            call.text("title")?.takeIf { it.isNotBlank() }?.let { channel.title = it }
            if ("category" in call.body) channel.category = call.text("category")?.takeIf { it.isNotBlank() }
            if ("description" in call.body) channel.description = call.text("description")
            return reply(channelJson(channel, call.account))
        }
        call.at("POST", "live/token")?.let {
            val channel = myChannel(call)
            return reply(buildJsonObject {
                put("slug", channel.slug)
                put("publishUrl", "rtmp://127.0.0.1:1935/live/${channel.slug}")
                put("streamKey", randomToken("sk_"))
                put("expiresAt", System.currentTimeMillis() + 3_600_000)
            })
        }
        call.at("POST", "live/start")?.let {
            val channel = myChannel(call)
            call.text("title")?.takeIf { it.isNotBlank() }?.let { channel.title = it }
            call.text("category")?.takeIf { it.isNotBlank() }?.let { channel.category = it }
            call.text("description")?.takeIf { it.isNotBlank() }?.let { channel.description = it }
            setLive(channel.slug, true)
            return reply(channelJson(channel, call.account))
        }
        call.at("POST", "live/stop")?.let {
            val channel = myChannel(call)
            setLive(channel.slug, false)
            return reply(channelJson(channel, call.account))
        }
        call.at("GET", "live/pc-key")?.let { return reply(pcKeyJson(myChannel(call), reveal = false)) }
        call.at("POST", "live/pc-key/reveal")?.let {
            val channel = myChannel(call)
            checkTotp(call.user(), call.text("code"))
            return reply(pcKeyJson(channel, reveal = true))
        }
        call.at("POST", "live/pc-key/reset")?.let {
            val channel = myChannel(call)
            checkTotp(call.user(), call.text("code"))
            channel.pcKey = randomToken("live_")
            channel.pcKeyCreatedAt = System.currentTimeMillis()
            broadcast(event("live.key.reset", channel.slug))
            return reply(pcKeyJson(channel, reveal = true))
        }
        call.at("GET", "live/channels/*")?.let { (slug) -> return reply(channelJson(find(slug), call.account)) }
        call.at("POST", "live/channels/*/follow")?.let { (slug) ->
            call.user().follows += find(slug).slug
            return ok()
        }
        call.at("DELETE", "live/channels/*/follow")?.let { (slug) ->
            call.user().follows -= find(slug).slug
            return ok()
        }
        call.at("POST", "live/channels/*/report")?.let { (slug) ->
            val reason = call.text("reason")?.takeIf { it.isNotBlank() } ?: throw Refusal(400, "REASON_REQUIRED", "A reason is required")
            find(slug).reports += Report(call.user().username, reason, call.text("description").orEmpty())
            return ok()
        }
        call.at("GET", "live/channels/*/recordings")?.let { (slug) ->
            val offset = call.url.queryParameter("offset")?.toIntOrNull() ?: 0
            val page = recordings.filter { it.slug == find(slug).slug }.sortedByDescending { it.startedAt }.drop(offset).take(PAGE)
            return reply(buildJsonObject {
                putJsonArray("recordings") {
                    page.forEach { r ->
                        add(buildJsonObject { put("id", r.id); put("startedAt", iso(r.startedAt)); put("durationSeconds", r.durationSeconds); put("status", "ready") })
                    }
                }
            })
        }
        call.at("GET", "live/recordings/*/playback-url")?.let { (id) ->
            val recording = recordings.firstOrNull { it.id == id } ?: throw Refusal(404, "NOT_FOUND", "No such recording")
            return reply(buildJsonObject { put("url", "$url/vod/${recording.id}.mp4"); put("expiresAt", System.currentTimeMillis() + STREAM_URL_MS) })
        }
        call.at("DELETE", "live/recordings/*")?.let { (id) ->
            val recording = recordings.firstOrNull { it.id == id } ?: throw Refusal(404, "NOT_FOUND", "No such recording")
            requireOwner(call, find(recording.slug))
            if (recording.locked) throw Refusal(409, "RECORDING_LOCKED", "This recording is locked")
            recordings -= recording
            return ok()
        }
        call.at("GET", "live/*/stream-url")?.let { (slug) ->
            val channel = find(slug)
            if (!channel.isLive) throw Refusal(404, "NOT_LIVE", "The channel is offline")
            call.account?.let { me -> watch(me.username, channel.slug.takeIf { me.username != channel.owner }) }
            return reply(buildJsonObject { put("url", "$url/stream/${channel.slug}.mp4"); put("expiresAt", System.currentTimeMillis() + STREAM_URL_MS) })
        }
        call.at("GET", "live/*/chat")?.let { (slug) ->
            return reply(buildJsonObject { put("messages", JsonArray(find(slug).chat.takeLast(50).map(::messageJson))) })
        }
        call.at("POST", "live/*/chat")?.let { (slug) -> return reply(messageJson(sendChat(find(slug), call.user(), call.text("text").orEmpty()))) }
        call.at("DELETE", "live/*/chat/*")?.let { (slug, id) ->
            val channel = find(slug)
            val me = call.user()
            val message = channel.chat.firstOrNull { it.id == id } ?: throw Refusal(404, "NOT_FOUND", "No such message")
            if (message.username != me.username && channel.owner != me.username) throw Refusal(403, "FORBIDDEN", "Not yours to delete")
            channel.chat -= message
            broadcast(buildJsonObject { put("type", "live.chat.delete"); put("slug", channel.slug); put("messageId", id) })
            return ok()
        }
        call.at("POST", "live/*/slowmode")?.let { (slug) ->
            val channel = requireOwner(call, find(slug))
            channel.slowMode = call.body["seconds"]?.jsonPrimitive?.intOrNull?.takeIf { it >= 0 }
                ?: throw Refusal(400, "BAD_SECONDS", "seconds must be 0 or more")
            return ok()
        }
        call.at("POST", "live/*/ban")?.let { (slug) ->
            val channel = requireOwner(call, find(slug))
            val target = person(call.text("userId"))
            val hours = call.body["hours"]?.jsonPrimitive?.intOrNull ?: 24
            val reason = call.text("reason").orEmpty()
            channel.bans[target.username] = System.currentTimeMillis() + hours * 3_600_000L
            val action = buildJsonObject { put("type", "live.mod.action"); put("slug", channel.slug); put("action", "ban"); put("reason", reason) }
            sockets.filterValues { it == target.username }.keys.forEach { it.send(action.toString()) }
            return ok()
        }
        call.at("DELETE", "live/*/ban/*")?.let { (slug, userId) ->
            requireOwner(call, find(slug)).bans -= person(userId).username
            return ok()
        }
        call.at("POST", "push/register")?.let {
            call.user().pushTokens += call.text("token")?.takeIf { it.isNotBlank() } ?: throw Refusal(400, "TOKEN_REQUIRED", "A token is required")
            return ok()
        }
        call.at("DELETE", "push/register")?.let {
            call.user().pushTokens -= call.text("token").orEmpty()
            return ok()
        }
        throw Refusal(404, "NOT_FOUND", "No route for ${call.method} ${call.url.encodedPath}")
    }

    /* ------------------------------------------ auth ------------------------------------------ */

    private fun login(call: Call): MockResponse {
        val account = accounts[call.text("username").orEmpty().trim().lowercase()]
        if (account == null || account.password != call.text("password")) throw Refusal(401, "INVALID_CREDENTIALS", "Wrong username or password")
        if (account.twoFactorSecret == null) return tokens(account)
        val challengeId = randomToken("ch_")
        challenges[challengeId] = Token(account.username, System.currentTimeMillis() + CHALLENGE_SECONDS * 1000)
        return reply(buildJsonObject { put("twoFactorRequired", true); put("challengeId", challengeId); put("expiresIn", CHALLENGE_SECONDS) })
    }

    private fun verifyTwoFactor(call: Call): MockResponse {
        val challengeId = call.text("challengeId").orEmpty()
        val challenge = challenges[challengeId]
        if (challenge == null || challenge.expiresAt <= System.currentTimeMillis()) throw Refusal(401, "CHALLENGE_EXPIRED", "Sign in again")
        val account = account(challenge.username)
        val code = call.text("code").orEmpty().trim()
        // A recovery code stands in for the authenticator once.
        if (!account.recoveryCodes.remove(code)) checkTotp(account, code)
        challenges -= challengeId
        return tokens(account)
    }

    private fun refresh(call: Call): MockResponse {
        val token = call.text("refreshToken")
        val session = refreshTokens.remove(token)
        if (session == null || session.expiresAt <= System.currentTimeMillis()) throw Refusal(401, "session_expired", "The session has ended")
        return tokens(account(session.username))
    }

    private fun tokens(account: Account): MockResponse {
        val now = System.currentTimeMillis()
        val access = randomToken("at_")
        val refresh = randomToken("rt_")
        accessTokens[access] = Token(account.username, now + ACCESS_SECONDS * 1000)
        refreshTokens[refresh] = Token(account.username, now + REFRESH_MS)
        return reply(buildJsonObject {
            put("accessToken", access)
            put("refreshToken", refresh)
            put("accessTokenExpiresIn", ACCESS_SECONDS)
            put("refreshExpiresAt", now + REFRESH_MS)
        })
    }

    private fun setupTwoFactor(call: Call): MockResponse {
        val me = call.user()
        if (me.password != call.text("password")) throw Refusal(403, "INVALID_PASSWORD", "Wrong password")
        val secret = (1..32).map { BASE32[random.nextInt(32)] }.joinToString("")
        me.pendingSecret = secret
        return reply(buildJsonObject {
            put("secret", secret)
            put("otpauthUri", "otpauth://totp/stand-in:${me.username}?secret=$secret&issuer=stand-in")
        })
    }

    private fun enableTwoFactor(call: Call): MockResponse {
        val me = call.user()
        val secret = me.pendingSecret ?: throw Refusal(409, "SETUP_REQUIRED", "Start the setup first")
        if (!totpMatches(secret, call.text("code"))) throw Refusal(400, "INVALID_CODE", "Wrong code")
        me.twoFactorSecret = secret
        me.pendingSecret = null
        me.recoveryCodes.clear()
        repeat(8) { me.recoveryCodes += randomToken("").take(10) }
        return reply(buildJsonObject { putJsonArray("recoveryCodes") { me.recoveryCodes.forEach { add(JsonPrimitive(it)) } } })
    }

    private fun checkTotp(account: Account, code: String?) {
        val secret = account.twoFactorSecret ?: throw Refusal(403, "TWO_FACTOR_REQUIRED", "Turn on two-factor sign-in first")
        if (!totpMatches(secret, code)) throw Refusal(403, "INVALID_CODE", "Wrong code")
    }

    /* ------------------------------------------ live ------------------------------------------ */

    private fun find(slug: String): Channel = channels[slug] ?: throw Refusal(404, "NOT_FOUND", "No such channel")

    private fun myChannel(call: Call): Channel = channel(call.user().username)

    private fun requireOwner(call: Call, channel: Channel): Channel {
        if (call.user().username != channel.owner) throw Refusal(403, "FORBIDDEN", "Only the channel owner may do this")
        return channel
    }

    /** An account named by its id or its username. */
    private fun person(idOrName: String?): Account =
        accounts.values.firstOrNull { it.id == idOrName || it.username == idOrName } ?: throw Refusal(404, "USER_NOT_FOUND", "No such user")

    private fun channelList(call: Call): MockResponse {
        val category = call.url.queryParameter("category")?.takeIf { it.isNotBlank() }
        val query = call.url.queryParameter("q")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val liveOnly = call.url.queryParameter("live") == "1"
        val found = channels.values.filter { c ->
            (category == null || c.category == category) &&
                (query == null || listOf(c.slug, c.title, c.owner).any { query in it.lowercase() }) &&
                (!liveOnly || c.isLive)
        }
        val sorted = when (call.url.queryParameter("sort")) {
            "new" -> found.sortedByDescending { it.startedAt ?: 0 }
            else -> found.sortedByDescending { it.viewers }
        }
        return channelsReply(sorted, call.account)
    }

    private fun channelsReply(list: List<Channel>, me: Account?) =
        reply(buildJsonObject { putJsonArray("channels") { list.forEach { add(channelJson(it, me)) } } })

    private fun channelJson(c: Channel, me: Account?): JsonObject = buildJsonObject {
        put("slug", c.slug)
        put("title", c.title)
        put("username", c.owner)
        put("category", c.category)
        put("description", c.description)
        put("isLive", c.isLive)
        put("isOwner", me?.username == c.owner)
        put("slowMode", c.slowMode)
        put("viewers", c.viewers)
        put("startedAt", c.startedAt?.takeIf { c.isLive }?.let(::iso))
        put("isFollowing", me?.follows?.contains(c.slug) == true)
        put("followers", accounts.values.count { c.slug in it.follows })
    }

    private fun pcKeyJson(c: Channel, reveal: Boolean) = buildJsonObject {
        put("maskedKey", "live_" + "•".repeat(8) + c.pcKey.takeLast(4))
        put("createdAt", c.pcKeyCreatedAt)
        if (reveal) put("key", c.pcKey)
    }

    private fun sendChat(channel: Channel, sender: Account, text: String): Message {
        val now = System.currentTimeMillis()
        if (text.isBlank()) throw Refusal(400, "EMPTY_MESSAGE", "The message is empty")
        if ((channel.bans[sender.username] ?: 0) > now) throw Refusal(403, "BANNED", "You are banned from this chat")
        val owner = sender.username == channel.owner
        val last = channel.lastChatAt[sender.username]
        if (!owner && channel.slowMode > 0 && last != null && now - last < channel.slowMode * 1000L) {
            throw Refusal(429, "SLOW_MODE", "Slow mode: wait ${channel.slowMode} s between messages")
        }
        channel.lastChatAt[sender.username] = now
        val message = Message("m${nextId++}", sender.id, sender.username, text.trim(), now, if (owner) "host" else null)
        channel.chat += message
        broadcast(buildJsonObject { put("type", "live.chat.message"); put("slug", channel.slug); put("message", messageJson(message)) })
        return message
    }

    private fun messageJson(m: Message) = buildJsonObject {
        put("id", m.id); put("userId", m.userId); put("username", m.username)
        put("text", m.text); put("createdAt", m.createdAt); put("role", m.role)
    }

    /** Moves [username]'s viewing to [slug] (null: none), out of the count of the channel it had open and into the new one's. */
    private fun watch(username: String, slug: String?) {
        val previous = watching[username]
        if (previous == slug) return
        previous?.let { watching -= username; channels[it]?.let { channel -> setViewers(channel, channel.viewers - 1) } }
        slug?.let { watching[username] = it; setViewers(channel(it), channel(it).viewers + 1) }
    }

    private fun setViewers(channel: Channel, count: Int) {
        channel.viewers = count
        broadcast(viewersEvent(channel))
    }

    private fun viewersEvent(channel: Channel) = buildJsonObject { put("type", "live.viewers"); put("slug", channel.slug); put("viewers", channel.viewers) }

    private fun event(type: String, slug: String) = buildJsonObject { put("type", type); put("slug", slug) }

    /** Every event names its channel; LiveSocket has no subscription, so each open socket gets it and keeps its own channel's. */
    private fun broadcast(event: JsonObject) = sockets.keys.forEach { it.send(event.toString()) }

    private fun socket(caller: Account?): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StandInServer) {
            sockets[webSocket] = caller?.username
            // The viewer's own arrival may have been counted before this socket could hear of it.
            caller?.username?.let(watching::get)?.let { webSocket.send(viewersEvent(channel(it)).toString()) }
            Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    })

    private fun forget(webSocket: WebSocket) {
        synchronized(this) { sockets.remove(webSocket)?.let { watch(it, null) } }
    }

    /* ----------------------------------------- update ----------------------------------------- */

    private fun apkName() = "app-v${update.versionName}.apk"

    private fun versionJson() = reply(buildJsonObject {
        put("versionCode", update.versionCode)
        put("versionName", update.versionName)
        put("notes", "Version ${update.versionName}")
        put("apk", "/apk/${apkName()}")
        put("size", update.apk.size)
        put("sha256", update.sha256)
    })

    private fun ok() = reply(JsonObject(emptyMap()))

    private fun reply(body: JsonElement, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    companion object {
        const val DENIZ_SECRET = "JBSWY3DPEHPK3PXP"
        const val ACCESS_SECONDS = 900L
        private const val REFRESH_MS = 30L * 24 * 3_600_000
        private const val CHALLENGE_SECONDS = 300L
        private const val STREAM_URL_MS = 10 * 60_000L
        private const val PAGE = 20
        private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        private val random = SecureRandom()

        /** Starts the stand-in on 127.0.0.1:[port] (0 = a free port). */
        fun start(port: Int = 0): StandInServer {
            val server = MockWebServer()
            val standIn = StandInServer(server)
            server.start(InetAddress.getByName("127.0.0.1"), port)
            return standIn
        }

        /** The RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits) of a base32 [secret] at [timeMillis]. */
        fun totp(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(base32Decode(secret), "HmacSHA1"))
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array())
            val offset = hash.last().toInt() and 0x0f
            val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            return "%06d".format(binary % 1_000_000)
        }

        /** Accepts the code of the current step and of one step either side, for clock drift. */
        private fun totpMatches(secret: String, code: String?): Boolean {
            val now = System.currentTimeMillis()
            return code != null && (-1..1).any { totp(secret, now + it * 30_000L) == code.trim() }
        }

        private fun base32Decode(secret: String): ByteArray {
            val out = ByteArrayOutputStream()
            var buffer = 0
            var bits = 0
            for (c in secret.uppercase()) {
                val value = BASE32.indexOf(c)
                if (value < 0) continue
                buffer = (buffer shl 5 or value) and 0xffff
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    out.write(buffer shr bits and 0xff)
                }
            }
            return out.toByteArray()
        }

        private fun randomToken(prefix: String): String {
            val bytes = ByteArray(18).also(random::nextBytes)
            return prefix + bytes.joinToString("") { "%02x".format(it) }
        }

        private fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun iso(epochMillis: Long) = Instant.ofEpochMilli(epochMillis).toString()

        /** Runs the stand-in on its own: port from the first argument, else a free one. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: 0)
            println("Stand-in server running at ${server.url}")
            CountDownLatch(1).await()
        }
    }
}
