package com.ixlelor.live.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixlelor.live.ui.auth.TwoFactorSetupScreen
import com.ixlelor.live.ui.channel.ChannelScreen
import com.ixlelor.live.ui.discover.DiscoverScreen
import com.ixlelor.live.ui.profile.ChannelSettingsScreen
import com.ixlelor.live.ui.profile.ProfileScreen
import com.ixlelor.live.ui.studio.PcKeyScreen
import com.ixlelor.live.ui.studio.StudioScreen
import com.ixlelor.live.ui.watch.WatchScreen

/** A screen opened over the tabs; back closes the topmost one. */
private sealed interface OpenScreen {
    data class Watch(val slug: String) : OpenScreen
    data object PcKey : OpenScreen
    data object TwoFactor : OpenScreen
    data object ChannelSettings : OpenScreen
}

/**
 * The signed-in app: the four tabs under a bottom bar, and the screens they open stacked over
 * them. A new [deepLinkKey] with a non-null [deepLinkSlug] opens that channel.
 */
@Composable
fun BelgiRoot(deepLinkSlug: String?, deepLinkKey: Int) {
    var dest by rememberSaveable { mutableStateOf(LiveDest.DISCOVER) }
    val opened = remember { mutableStateListOf<OpenScreen>() }
    // Keeps each tab's saveable state (such as the Discover filters) while another screen shows.
    val tabStates = rememberSaveableStateHolder()
    val back: () -> Unit = { opened.removeAt(opened.lastIndex) }
    val watch: (String) -> Unit = { opened.add(OpenScreen.Watch(it)) }

    LaunchedEffect(deepLinkKey) {
        deepLinkSlug?.let(watch)
    }
    BackHandler(enabled = opened.isNotEmpty(), onBack = back)

    // A screen opened over the tabs keeps clear of the system bars here; the tabs' Scaffold pads
    // them itself.
    Box(if (opened.isEmpty()) Modifier else Modifier.safeDrawingPadding()) {
        when (val top = opened.lastOrNull()) {
            is OpenScreen.Watch -> WatchScreen(top.slug, onBack = back)
            OpenScreen.PcKey -> PcKeyScreen(onBack = back, onSetupTwoFactor = { opened.add(OpenScreen.TwoFactor) })
            OpenScreen.TwoFactor -> TwoFactorSetupScreen(onBack = back)
            OpenScreen.ChannelSettings -> ChannelSettingsScreen(onBack = back)
            null -> Scaffold(bottomBar = { LiveBottomBar(dest) { dest = it } }) { padding ->
                Box(Modifier.padding(padding)) {
                    tabStates.SaveableStateProvider(dest.name) {
                        when (dest) {
                            LiveDest.DISCOVER -> DiscoverScreen(onWatch = watch)
                            LiveDest.CHANNEL -> ChannelScreen(onWatch = watch)
                            LiveDest.STUDIO -> StudioScreen(onPcKey = { opened.add(OpenScreen.PcKey) })
                            LiveDest.PROFILE -> ProfileScreen(
                                onOpenChannel = watch,
                                onChannelSettings = { opened.add(OpenScreen.ChannelSettings) },
                                onTwoFactor = { opened.add(OpenScreen.TwoFactor) },
                            )
                        }
                    }
                }
            }
        }
    }
}
