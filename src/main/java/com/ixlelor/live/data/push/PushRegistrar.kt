package com.ixlelor.live.data.push

import android.content.Context

import com.ixlelor.live.BelgiLiveApp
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
     * SupervisorJob keeps one failed launch from cancelling this shared scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun registerIfConfigured(context: Context) {
    }

    fun registerToken(context: Context, token: String) {
        val app = BelgiLiveApp.get(context)
        if (!PushEligibility.shouldRegister(
                hasFirebaseConfig = false,
                hasSession = app.sessionStore.current != null,
                notificationsEnabled = AppPreferences.notificationsEnabled(context),
            )
        ) return
        scope.launch { runCatching { app.liveRepository.registerPushToken(token) } }
    }

    suspend fun setEnabled(context: Context, enabled: Boolean) {
    }

    suspend fun unregister(context: Context) {
    }

    private suspend fun currentToken(): String? = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (continuation.isActive) {
                continuation.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }
}
