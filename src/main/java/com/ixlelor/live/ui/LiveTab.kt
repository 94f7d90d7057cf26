/*
 * Draws the bottom navigation bar from a fixed table that pairs each destination with a string
 * resource and an icon. The caller owns the selection: the bar only highlights the tab whose
 * destination equals selected and reports taps through onSelect. The highlight moves only when the
 * caller passes a new selected value.
 */
package com.ixlelor.live.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.ixlelor.live.R

/**
 * label holds a string resource id, resolved during composition by stringResource.
 */
private data class LiveTab(
    val dest: LiveDest,
    val label: Int,
    val icon: ImageVector,
)

/** One tab per [LiveDest] entry, in declaration order. */
private val liveTabs = listOf(
    LiveTab(LiveDest.DISCOVER, R.string.tab_discover, Icons.Filled.Explore),
    LiveTab(LiveDest.CHANNEL, R.string.tab_channel, Icons.Filled.Subscriptions),
    LiveTab(LiveDest.STUDIO, R.string.tab_studio, Icons.Filled.Videocam),
    LiveTab(LiveDest.PROFILE, R.string.tab_profile, Icons.Filled.Person),
)

/** The bottom bar of [BelgiRoot]: selecting a tab hands its destination to [onSelect]. */
@Composable
internal fun LiveBottomBar(selected: LiveDest, onSelect: (LiveDest) -> Unit) {
    NavigationBar {
        // Tab order follows the liveTabs list, not the enum order.
        liveTabs.forEach { tab ->
            NavigationBarItem(
                selected = tab.dest == selected,
                onClick = { onSelect(tab.dest) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(stringResource(tab.label)) },
            )
        }
    }
}
