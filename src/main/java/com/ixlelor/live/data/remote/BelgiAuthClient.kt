/*
 * Wraps the auth service's JSON-over-HTTP routes: password sign-in with an optional second-factor
 * step, token refresh, logout, and second-factor status and enrolment. Each public method checks
 * its arguments, encodes a request body with the shared Json instance, sends it through get or
 * post, parses the reply into a JsonObject and decodes tokens or reads single fields from it. The
 * private execute extension runs the OkHttp call, closes the response and turns any unsuccessful
 * status into ApiException. tokenProvider is called again on each request that may carry a bearer
 * token, so the token can change between calls.
 */
package com.ixlelor.live.data.remote

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the auth service. Sends credentials as JSON and decodes the
 * returned session tokens.
 *
 * @param baseUrl Auth service base URL.
 * @param tokenProvider Supplies the current access token for authenticated calls
 *   (used by the 2FA management routes).
 */
class BelgiAuthClient(
    private val baseUrl: String = "",
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val tokenProvider: () -> String? = { null },
) {
    // Shared content type for every POST body.
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /** Username + password sign-in; may require a second factor. */
    suspend fun login(
        username: String,
        password: String,
        deviceName: String? = null,
        deviceId: String? = null,
    ): LoginResult {
        // The name is trimmed and lowercased before the empty check, so " Ali " is sent as "ali"
        // and an all-space name fails require with IllegalArgumentException before any request;
        // the password is never trimmed, only rejected when blank.
        val user = username.trim().lowercase()
        require(user.isNotEmpty()) { "Kullanıcı adı gerekli" }
        require(password.isNotBlank()) { "Parola gerekli" }

        val body = json.encodeToString(LoginRequest(user, password, deviceName, deviceId))
        val payload = post("/auth/login", body)

        val obj = asJsonObject(payload)
        // Only a JSON true selects the challenge branch; an absent, null or false field falls
        // through to token decoding.
        val needs2fa =
            obj["twoFactorRequired"]?.jsonPrimitive?.booleanOrNull == true
        return if (needs2fa) {
            // The same parsed object is decoded a second time with the challenge serializer
            // instead of being parsed again.
            val challenge = json.decodeFromJsonElement(TwoFactorResponse.serializer(), obj)
            LoginResult.TwoFactorRequired(challenge.challengeId, challenge.expiresIn)
        } else {
            LoginResult.Authenticated(decodeToken(json, obj))
        }
    }

    /** Verifies the single-use code from a [LoginResult.TwoFactorRequired] challenge. */
    suspend fun verifyTwoFactor(
        challengeId: String,
        code: String,
        deviceName: String? = null,
    ): SessionTokens {
        require(challengeId.isNotBlank()) { "Doğrulama kimliği gerekli" }
        require(code.isNotBlank()) { "Doğrulama kodu gerekli" }

        val body = json.encodeToString(TwoFactorRequest(challengeId, code, deviceName))
        // Unlike enableTwoFactor, the code is sent exactly as given, without trimming.
        return decodeToken(json, asJsonObject(post("/auth/login/2fa", body)))
    }

    /** Exchanges a refresh token for new session tokens. */
    suspend fun refresh(refreshToken: String): SessionTokens {
        require(refreshToken.isNotBlank()) { "Yenileme jetonu gerekli" }
        val body = json.encodeToString(RefreshRequest(refreshToken))
        return decodeToken(json, asJsonObject(post("/auth/refresh", body)))
    }

    /** Sends a logout request for the refresh token; does nothing when it is blank. */
    suspend fun logout(refreshToken: String) {
        if (refreshToken.isBlank()) return
        val body = json.encodeToString(LogoutRequest(refreshToken))
        // The response body is discarded, but an unsuccessful status still throws from execute.
        post("/auth/logout", body)
    }

    /* ----------------------------- 2FA management (authenticated) ----------------------------- */

    /** Returns whether the signed-in account has an active second factor. */
    suspend fun twoFactorStatus(): Boolean {
        val obj = asJsonObject(get("/me/2fa"))
        // Any reply without "enabled": true, including a missing field, reports false.
        return obj["enabled"]?.jsonPrimitive?.booleanOrNull == true
    }

    /** Starts enrolment. Returns the TOTP secret + otpauth URI. */
    suspend fun setupTwoFactor(password: String): TwoFactorSetup {
        require(password.isNotBlank()) { "Parola gerekli" }
        // Encodes as a one-key JSON object such as {"password":"..."}.
        val body = json.encodeToString(mapOf("password" to password))
        val obj = asJsonObject(post("/me/2fa/setup", body, authenticated = true))
        // Missing secret or URI fields become empty strings rather than errors.
        return TwoFactorSetup(
            obj["secret"]?.jsonPrimitive?.content.orEmpty(),
            obj["otpauthUri"]?.jsonPrimitive?.content.orEmpty(),
        )
    }

    /** Confirms enrolment with a code and returns the recovery codes. */
    suspend fun enableTwoFactor(code: String): List<String> {
        require(code.isNotBlank()) { "Doğrulama kodu gerekli" }
        val body = json.encodeToString(mapOf("code" to code.trim()))
        val obj = asJsonObject(post("/me/2fa/enable", body, authenticated = true))
        // A reply without recoveryCodes yields an empty list; a value that is not an array of
        // strings makes the decode throw.
        val element = obj["recoveryCodes"] ?: return emptyList()
        return json.decodeFromJsonElement(
            ListSerializer(String.serializer()),
            element,
        )
    }

    /* -------------------------------------- HTTP core -------------------------------------- */

    private suspend fun get(path: String): String {
        // Unlike post, this attaches the bearer header whenever tokenProvider returns non-null,
        // with no flag to turn it off.
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Accept", "application/json")
            .let { b -> tokenProvider()?.let { b.header("Authorization", "Bearer $it") } ?: b }
            .build()
        return request.execute()
    }

    private suspend fun post(path: String, body: String, authenticated: Boolean = false): String {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .post(body.toRequestBody(mediaType))
            .header("Accept", "application/json")
            .let { b ->
                if (authenticated) tokenProvider()?.let { b.header("Authorization", "Bearer $it") }
                    ?: b
                else b
            }
            .build()
        return request.execute()
    }

    private suspend fun Request.execute(): String {
        val response = httpClient.newCall(this).awaitResponse()
        // The body is read before the status check so error replies can be mined for message and
        // code; a null body counts as "".
        return response.use {
            val payload = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                throw ApiException(errorMessage(payload, it.code), errorCode(payload), it.code)
            }
            payload
        }
    }

    private fun errorMessage(payload: String, status: Int): String {
        // Parse failures are swallowed so a non-JSON error body still yields a message, e.g.
        // status 503 gives the generic text ending "(HTTP 503)".
        val msg = runCatching {
            asJsonObject(payload)["message"]?.jsonPrimitive?.content
        }.getOrNull()
        return if (!msg.isNullOrBlank()) msg else "İstek başarısız (HTTP $status)"
    }

    private fun errorCode(payload: String): String? = runCatching {
        asJsonObject(payload)["code"]?.jsonPrimitive?.content
    }.getOrNull()

    // Malformed JSON and well-formed non-objects such as arrays both end as the same ApiException,
    // dropping the original cause.
    private fun asJsonObject(payload: String): JsonObject = try {
        json.parseToJsonElement(payload) as? JsonObject
            ?: throw SerializationException("Beklenmeyen yanıt biçimi")
    } catch (e: SerializationException) {
        throw ApiException("Sunucudan geçersiz yanıt alındı")
    }

    // Decode failures here are not caught by asJsonObject and propagate to the caller as thrown.
    private fun decodeToken(decoder: Json, obj: JsonObject): SessionTokens =
        decoder.decodeFromJsonElement(TokenResponse.serializer(), obj).toTokens()
}
