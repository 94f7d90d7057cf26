package com.ixlelor.live

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlelor.live.data.AppLocale
import com.ixlelor.live.data.AppLock
import com.ixlelor.live.data.AppPreferences
import com.ixlelor.live.data.DeepLinkParser
import com.ixlelor.live.data.push.PushNotifier
import com.ixlelor.live.data.push.PushRegistrar
import com.ixlelor.live.data.update.AppUpdateChecker
import com.ixlelor.live.data.update.AppUpdatePolicy
import com.ixlelor.live.data.update.AppUpdateInfo
import com.ixlelor.live.ui.BelgiRoot
import com.ixlelor.live.ui.auth.LoginScreen
import com.ixlelor.live.ui.common.UpdateBanner
import com.ixlelor.live.ui.lock.AppLockScreen
import com.ixlelor.live.ui.theme.BelgiLiveTheme
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context here makes resources resolve with the app's locale before
        // anything is inflated.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    // Deep-link / push-tap slug to open (null = none). The slug is handed down
    // to the UI and the key is bumped so a new link arriving while the app is
    // open re-triggers navigation.
    private var deepLinkSlug by mutableStateOf<String?>(null)
    private var deepLinkKey by mutableIntStateOf(0)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launching intent so later reads of `intent` see this one rather than the
        // one the activity was first started with.
        setIntent(intent)
        readDeepLink(intent)
    }

    private fun readDeepLink(intent: Intent?) {
        val uri = intent?.data
        // A push extra wins over the URI. When neither yields a slug, the current slug and key
        // stay as they are.
        val slug = intent?.extras?.getString(PushNotifier.EXTRA_SLUG)
            ?: DeepLinkParser.slug(uri?.scheme, uri?.host, uri?.path, uri?.fragment)
        if (slug != null) {
            deepLinkSlug = slug
            // Bumping the key means the same slug arriving twice still counts as a new navigation
            // request.
            deepLinkKey += 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val app = BelgiLiveApp.get(this)
        readDeepLink(intent) // cold-start with a link / push tap

        setContent {
            BelgiLiveTheme {
                val scope = rememberCoroutineScope()
                val session by app.sessionStore.session.collectAsStateWithLifecycle()
                val locked by AppLock.locked.collectAsStateWithLifecycle()
                var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
                var updateDownloading by remember { mutableStateOf(false) }
                var updateFailed by remember { mutableStateOf(false) }
                // Check for an update once and show the banner only if the
                // update policy asks for it. Any failure silently hides the banner.
                LaunchedEffect(Unit) {
                    val info = runCatching { AppUpdateChecker().check() }.getOrNull() ?: return@LaunchedEffect
                    if (AppUpdatePolicy.shouldPrompt(
                            info,
                            BuildConfig.VERSION_CODE,
                            AppPreferences.dismissedUpdateCode(this@MainActivity),
                        )
                    ) {
                        updateInfo = info
                    }
                }
                // Permisia POST_NOTIFICATIONS. Cerem-o DOAR dupa login si dupa
                // ce user-ul nu mai e in app-lock (nu intrerupem ecranul de
                // auth/PIN), si doar daca notificarile sunt activate in preferinte.
                val notifLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { /* rezultatul NU ne blocheaza logica */ }
                // Keyed on session presence and lock state, so the check runs again after a login,
                // a logout or an unlock. A replaced session object with the user still logged in
                // does not trigger it.
                LaunchedEffect(session != null, locked) {
                    if (!locked &&
                        session != null &&
                        AppPreferences.notificationsEnabled(this@MainActivity) &&
                        Build.VERSION.SDK_INT >= 33 &&
                        ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            "android.permission.POST_NOTIFICATIONS",
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        notifLauncher.launch("android.permission.POST_NOTIFICATIONS")
                    }
                }
                // The banner is drawn after the `when` in the same Box, so it sits on top of
                // whichever screen is showing.
                Box(Modifier.fillMaxSize()) {
                when {
                    // The lock check comes before the session check, so the lock screen covers
                    // both the login screen and the main UI. Both keep clear of the system bars here;
                    // BelgiRoot does so for its own screens.
                    locked -> Box(Modifier.safeDrawingPadding()) { AppLockScreen() }
                    session == null -> Box(Modifier.safeDrawingPadding()) {
                        LoginScreen(app.authClient, app.sessionStore) {
                            // Dupa un login nou, (re)inregistreaza token-ul push.
                            PushRegistrar.registerIfConfigured(this@MainActivity)
                        }
                    }
                    else -> BelgiRoot(deepLinkSlug = deepLinkSlug, deepLinkKey = deepLinkKey)
                }
                // Deasupra oricarui ecran; optional.
                updateInfo?.let { info ->
                    UpdateBanner(
                        info = info,
                        downloading = updateDownloading,
                        failed = updateFailed,
                        onUpdate = {
                            updateDownloading = true
                            updateFailed = false
                            scope.launch {
                                val checker = AppUpdateChecker()
                                val file = runCatching { checker.download(this@MainActivity, info) }.getOrNull()
                                if (file != null) {
                                    // A failure to launch the installer is reported the same way
                                    // as a failed download.
                                    runCatching { startActivity(checker.installIntent(this@MainActivity, file)) }
                                        .onFailure { updateFailed = true }
                                } else {
                                    updateFailed = true
                                }
                                // Runs on both paths, so the banner always leaves the downloading
                                // state.
                                updateDownloading = false
                            }
                        },
                        onDismiss = {
                            AppPreferences.setDismissedUpdateCode(this@MainActivity, info.versionCode)
                            updateInfo = null
                        },
                    )
                }
                }
            }
        }
    }
}
