/*
 * Shows a card announcing an app update, with a version line, an optional error line, and a row of
 * later and download buttons. It keeps no state of its own: the caller drives it through the
 * downloading and failed flags and receives taps through onUpdate and onDismiss.
 */
package com.ixlelor.live.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixlelor.live.R
import com.ixlelor.live.data.update.AppUpdateInfo

/**
 * Held in an object so the same label lambda is passed to the TextButton on every recomposition.
 */
object UpdateBannerLabels {
    // Content of the "later" text button in the update banner.
    val updateLaterLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_later))
    }
}

/**
 * Offers the newer version [info]. Both buttons are disabled while [downloading]; [failed] adds
 * the failure line under the version.
 */
@Composable
fun UpdateBanner(
    info: AppUpdateInfo,
    downloading: Boolean,
    failed: Boolean,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // statusBarsPadding keeps the card below the status bar before the 12 dp outer margin is
    // applied.
    Card(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.update_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.update_available, info.versionName))
            if (failed) {
                Text(stringResource(R.string.update_failed), color = MaterialTheme.colorScheme.error)
            }
            // spacedBy with Alignment.End packs both buttons against the right edge with 8 dp
            // between them.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                TextButton(onClick = onDismiss, enabled = !downloading, content = UpdateBannerLabels.updateLaterLabel)
                Button(onClick = onUpdate, enabled = !downloading) {
                    // While downloading, the disabled button shows the in-progress label instead
                    // of the download label.
                    Text(stringResource(if (downloading) R.string.update_downloading else R.string.update_download))
                }
            }
        }
    }
}
