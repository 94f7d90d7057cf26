/*
 * Draws one tappable list row for a channel, with an 80 dp image on the left and a weighted text
 * column on the right. The column shows the title, the handle, and either a viewer count or an
 * offline label. A local start time is added only when the channel is live and its start stamp is
 * present. The card holds no state: it reads fields from the LiveChannel and reports taps through
 * onClick.
 */
package com.ixlelor.live.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixlelor.live.R
import com.ixlelor.live.data.live.LiveChannel
import com.ixlelor.live.data.live.LiveClock

@Composable
fun ChannelCard(
    channel: LiveChannel,
    onClick: () -> Unit
) {
    // The 104 dp minimum equals the 80 dp image plus 12 dp of padding above and below, so cards
    // with short text keep the same height as cards with longer text.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 104.dp)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail is preferred and the avatar is the fallback. Clipping before the
            // background rounds the surfaceVariant fill, which shows behind or instead of the
            // image.
            AsyncImage(
                model = channel.thumbnailUrl ?: channel.avatarUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(80.dp)
                    .clip(MaterialTheme.shapes.small)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop
            )

            // weight(1f) gives the column only the width left after the image and its padding, so
            // long titles wrap and ellipsize instead of pushing the row wider.
            Column(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f)
            ) {
                Text(
                    text = channel.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "@${channel.username}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = if (channel.isLive) {
                        stringResource(R.string.viewers_count, channel.viewers)
                    } else {
                        stringResource(R.string.offline)
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = if (channel.isLive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // An offline channel never shows a start time, even when startedAt is set.
                val startedAtMs = if (channel.isLive) {
                    channel.startedAt?.let { LiveClock.parseStartedAt(it) }
                } else {
                    null
                }
                if (startedAtMs != null) {
                    Text(
                        text = stringResource(R.string.started_at, LiveClock.localTime(startedAtMs)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
