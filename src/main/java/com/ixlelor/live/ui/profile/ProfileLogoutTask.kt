/*
 * Tears down a session: push unregistering and refresh-token revocation run with their failures
 * swallowed, then the repository is released and the session store cleared.
 */
package com.ixlelor.live.ui.profile

import android.content.Context

import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.data.live.LiveRepository
import com.ixlelor.live.data.push.PushRegistrar

/** Best-effort teardown on logout. */
internal class ProfileLogoutTask(
    private val refreshToken: String?,
    private val repository: LiveRepository,
    private val app: BelgiLiveApp,
    private val context: Context,
) {
    suspend fun run() {
        runCatching { PushRegistrar.unregister(context) }
        refreshToken?.let { runCatching { app.authClient.logout(it) } }
        // Unlike the calls above, these two are not wrapped, so a failure here reaches the caller.
        repository.release()
        app.sessionStore.clear()
    }
}
