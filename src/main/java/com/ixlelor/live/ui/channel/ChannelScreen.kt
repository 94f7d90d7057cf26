/*
 * Shows the channels the user follows as a scrolling list of cards, or a placeholder message when
 * there are none. The list comes from the repository's following flow, collected as Compose state,
 * so the screen recomposes on each emission. Tapping a card passes that channel's slug to onWatch,
 * and navigation is left to the caller.
 */
package com.ixlelor.live.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.R
import com.ixlelor.live.ui.common.ChannelCard

@Composable
fun ChannelScreen(onWatch: (String) -> Unit) {
    val ctx = LocalContext.current
    val repo = BelgiLiveApp.get(ctx).liveRepository
    // Collection pauses while the lifecycle is below STARTED, so updates arrive once the screen is
    // visible again.
    val following by repo.following.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Text(
            stringResource(R.string.channel_title),
            modifier = Modifier.padding(vertical = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        if (following.isEmpty()) {
            Text(
                stringResource(R.string.empty_live),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by slug keeps each card tied to its channel when the list changes. Slugs
                // must be unique, because LazyColumn rejects duplicate keys.
                items(following, key = { it.slug }) { channel ->
                    ChannelCard(channel) { onWatch(channel.slug) }
                }
            }
        }
    }
}
