/*
 * Sends the screen's three filters to the shared live repository and renders whatever arrives on
 * its channels, categories and notice flows, since nothing comes back from the call itself.
 * refresh is a plain call (the retry button calls it from a click), so the effect that issues it
 * only fires it and ends. A lost connection adds a banner with a retry.
 */
package com.ixlelor.live.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.R
import com.ixlelor.live.data.live.LiveNotice
import com.ixlelor.live.ui.common.ChannelCard

/**
 * Live channels from the server, narrowed by a search text and a category and ordered by the
 * chosen sort. Each change (and the first entry) asks the repository to refresh.
 */
@Composable
fun DiscoverScreen(onWatch: (String) -> Unit) {
    // One repository from the application object, so the lists it holds are shared with other
    // screens and outlive this one.
    val repo = BelgiLiveApp.get(LocalContext.current).liveRepository
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val channels by repo.channels.collectAsStateWithLifecycle()
    val categories by repo.categories.collectAsStateWithLifecycle()
    val notice by repo.notice.collectAsStateWithLifecycle()

    // Saveable state, so the typed text, the chosen category slug and the sort outlive activity
    // recreation.
    var query by rememberSaveable { mutableStateOf("") }
    // Null means every category.
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    // The sort goes out as a raw string; only "viewers" (the default) and "new" can be chosen
    // below.
    var sort by rememberSaveable { mutableStateOf("viewers") }

    // Runs on first composition and again whenever any key changes; every typed character changes
    // query, so each keystroke sends its own refresh.
    LaunchedEffect(query, category, sort) {
        repo.refresh(category, query, sort)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.discover_title),
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text(stringResource(R.string.search_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selecting All sets the filter back to null; tapping it while it is already selected
            // leaves the state unchanged, so no new refresh fires.
            FilterChip(
                selected = category == null,
                onClick = { category = null },
                label = { Text(stringResource(R.string.category_all)) },
            )
            // Chips compare and store the slug, not the name; tapping the selected chip again
            // writes the same slug, so it neither deselects nor refreshes.
            categories.forEach { item ->
                FilterChip(
                    selected = category == item.slug,
                    onClick = { category = item.slug },
                    label = { Text(item.name) },
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.sort_label), style = MaterialTheme.typography.labelLarge)
            FilterChip(
                selected = sort == "viewers",
                onClick = { sort = "viewers" },
                label = { Text(stringResource(R.string.sort_viewers)) },
            )
            FilterChip(
                selected = sort == "new",
                onClick = { sort = "new" },
                label = { Text(stringResource(R.string.sort_new)) },
            )
        }
        // Only the ConnectionLost notice shows a banner here; any other notice value shows nothing
        // on this screen.
        if (notice == LiveNotice.ConnectionLost) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.connection_lost),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Retry calls refresh directly with the current filters, because they are
                // unchanged and the effect above would not run again.
                TextButton(onClick = { repo.refresh(category, query, sort) }) {
                    Text(stringResource(R.string.retry))
                }
            }
        }
        // An empty list shows the same placeholder whatever the cause; the banner above is the
        // only sign of a lost connection.
        if (channels.isEmpty()) {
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
                // Rows are keyed by slug so a card keeps its identity when a new sort reorders the
                // list; two channels with the same slug in one list make LazyColumn throw.
                items(channels, key = { it.slug }) { channel ->
                    ChannelCard(channel) { onWatch(channel.slug) }
                }
            }
        }
    }
}
