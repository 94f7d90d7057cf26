/*
 * Keeps the server's copy of this device's FCM token in step with the session and notification
 * settings. Registration runs fire-and-forget on a private IO scope, and runCatching swallows its
 * failures. unregister instead suspends in the caller and lets repository errors propagate.
 * currentToken bridges Firebase's callback-based token task into a coroutine and yields null when
 * the task fails.
 */
package com.ixlelor.live.data.push

import android.content.Context

import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.BuildConfig
import com.ixlelor.live.data.AppPreferences
import com.google.firebase.messaging.FirebaseMessaging

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object PushRegistrar {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later registrations.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun registerIfConfigured(context: Context) {
        val app = BelgiLiveApp.get(context)
        if (!PushEligibility.shouldRegister(
                hasFirebaseConfig = BuildConfig.HAS_FIREBASE,
                hasSession = app.sessionStore.current != null,
                notificationsEnabled = AppPreferences.notificationsEnabled(context),
            )
        ) return
        // No token is passed in here, so it is fetched first; a failed fetch gives null and
        // nothing is sent.
        scope.launch { runCatching { currentToken()?.let { app.liveRepository.registerPushToken(it) } } }
    }

    fun registerToken(context: Context, token: String) {
        val app = BelgiLiveApp.get(context)
        if (!PushEligibility.shouldRegister(
                hasFirebaseConfig = BuildConfig.HAS_FIREBASE,
                hasSession = app.sessionStore.current != null,
                notificationsEnabled = AppPreferences.notificationsEnabled(context),
            )
        ) return
        scope.launch { runCatching { app.liveRepository.registerPushToken(token) } }
    }

    suspend fun setEnabled(context: Context, enabled: Boolean) {
        // The preference is saved first because registerIfConfigured reads it and would otherwise
        // skip registration. When enabling, this returns once registration is launched, not when
        // it finishes.
        AppPreferences.setNotificationsEnabled(context, enabled)
        if (enabled) registerIfConfigured(context) else unregister(context)
    }

    /**
     * Checked without the notifications preference, so turning notifications off still removes
     * the token from the server.
     */
    suspend fun unregister(context: Context) {
        val app = BelgiLiveApp.get(context)
        if (!PushEligibility.shouldRegister(
                hasFirebaseConfig = BuildConfig.HAS_FIREBASE,
                hasSession = app.sessionStore.current != null,
            )
        ) return
        currentToken()?.let { app.liveRepository.unregisterPushToken(it) }
    }

    private suspend fun currentToken(): String? = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (continuation.isActive) {
                // Resumes only while the continuation is active, so a caller that was already
                // cancelled is not resumed afterwards.
                continuation.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }
}
