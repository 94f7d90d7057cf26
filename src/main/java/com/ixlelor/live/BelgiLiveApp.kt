package com.ixlelor.live

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixlelor.live.data.AgeConsentStore
import com.ixlelor.live.data.AppLock
import com.ixlelor.live.data.DataStoreSessionStorage
import com.ixlelor.live.data.SessionStore
import com.ixlelor.live.data.live.LiveApi
import com.ixlelor.live.data.live.LiveRepository
import com.ixlelor.live.data.live.LiveSocket
import com.ixlelor.live.data.remote.BelgiAuthClient
import com.ixlelor.live.data.remote.RefreshPolicy
import com.ixlelor.live.data.remote.ServerDefaults
import com.ixlelor.live.data.remote.SessionRefresher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-scoped container. Holds the single SessionStore, the auth client,
 * the age consent store and the LiveRepository. Screens obtain the app
 * instance via [BelgiLiveApp.get].
 */
class BelgiLiveApp : Application(), DefaultLifecycleObserver {

    lateinit var sessionStore: SessionStore
        private set
    lateinit var authClient: BelgiAuthClient
        private set
    lateinit var ageConsentStore: AgeConsentStore
        private set
    lateinit var liveRepository: LiveRepository
        private set

    private lateinit var refresherRef: SessionRefresher
    lateinit var appScope: CoroutineScope
        private set

    companion object {
        /**
         * Throws ClassCastException if the manifest registers a different Application class.
         */
        fun get(context: Context): BelgiLiveApp = context.applicationContext as BelgiLiveApp
    }

    override fun onCreate() {
        super<Application>.onCreate()
        AppLock.init(this)

        sessionStore = SessionStore(
            storage = DataStoreSessionStorage(this),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
        // Read on every call, so the API and socket always send the latest stored token, or null
        // once the session is cleared.
        val accessToken: () -> String? = { sessionStore.current?.accessToken }
        authClient = BelgiAuthClient(
            baseUrl = ServerDefaults.URL,
            tokenProvider = accessToken,
        )
        ageConsentStore = AgeConsentStore(this)

        // Shared by the live repository and the proactive refresh on foreground.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        // Wire 401-refresh into the API client + live socket
        val refresher = SessionRefresher(
            currentAccessToken  = { sessionStore.current?.accessToken },
            currentRefreshToken = { sessionStore.current?.refreshToken },
            applyTokens         = { tokens -> sessionStore.updateTokens(tokens) },
            clearSession        = { sessionStore.clear() },
            performRefresh      = { refreshToken -> authClient.refresh(refreshToken) },
        )

        // The socket's callbacks refer to the repository that is built from its factory.
        lateinit var repository: LiveRepository
        // The socket callbacks read repository only when they run, not when the factory lambda is
        // built; if any of them ran before this assignment finished, the lateinit access would
        // throw.
        repository = LiveRepository(
            api = LiveApi(
                baseUrl = ServerDefaults.URL,
                tokenProvider = accessToken,
                onUnauthorized = { token -> refresher.refresh(token) },
            ),
            socketFactory = {
                LiveSocket(
                    baseUrl            = ServerDefaults.URL,
                    tokenProvider      = accessToken,
                    onEvent           = { repository.handleEvent(it) },
                    onConnectionChange = { repository.setConnected(it) },
                    onAuthFailure      = { token -> refresher.refresh(token) },
                )
            },
            scope = scope,
        )
        liveRepository = repository
        refresherRef = refresher
        appScope = scope

        // Refresh on foreground + lock policy; added last, since onStart reads what onCreate assigns.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    // Proactive refresh on foreground: refreshes the session before it expires.

    private fun refreshIfExpiring() {
        // Snapshot the session once, so the expiry check and the token handed to the refresher
        // come from the same session.
        val tokens = sessionStore.current ?: return
        if (!RefreshPolicy.shouldRefreshProactively(tokens.expiresAtMillis, System.currentTimeMillis())) return
        // appScope uses a SupervisorJob, so a failed refresh does not cancel the live repository's
        // coroutines on the same scope.
        appScope.launch { refresherRef.refresh(tokens.accessToken) }
    }

    /**
     * Reads sessionStore and appScope, so it must run only after onCreate has assigned them.
     */
    override fun onStart(owner: LifecycleOwner) {
        refreshIfExpiring()

        // Re-lock the app on return to the foreground if required.
        AppLock.lockIfNeeded(this)
    }

    // Stamp backgrounding time for the timed re-lock

    override fun onStop(owner: LifecycleOwner) {
        // Record backgrounding for the timed absence-based lock.
        AppLock.onBackground(this)
    }
}
