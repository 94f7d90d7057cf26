/*
 * Shows an editable form for the user's own channel, seeded once from the repository and saved
 * back through it. A one-time effect loads the current channel and, if the category catalogue is
 * empty, refreshes it; the categories flow then feeds the dropdown. Fields stay locked until the
 * load succeeds (loaded) and while a save runs (busy). Any edit clears the saved banner, and the
 * save button writes trimmed values in a composition-bound coroutine, reusing the loadError flag
 * for save failures.
 */
package com.ixlelor.live.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.R
import kotlinx.coroutines.launch

/**
 * Kanal sarlavhasi, kategoriyasi va tavsifini tahrirlash ekrani.
 *
 * Kategoriyalar `LiveRepository.categories` Flow'idan keladi va
 * `ExposedDropdownMenuBox` orqali tanlanadi. Bo'sh kategoriya `null` sifatida
 * yuboriladi.
 *
 * Boshlang'ich qiymatlar — `myChannel`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The repository is looked up through the application object on every recomposition instead of
    // being passed in.
    val liveRepository = BelgiLiveApp.get(context).liveRepository
    // Collecting with lifecycle awareness means the dropdown fills in by itself once the refresh
    // below populates the flow.
    val categories by liveRepository.categories.collectAsStateWithLifecycle()
    // This scope is cancelled when the screen leaves composition, so a save still running at that
    // point is cancelled too.
    val scope = rememberCoroutineScope()

    var title by remember { mutableStateOf("") }
    var category by remember { mutableStateOf<String?>(null) }
    var description by remember { mutableStateOf("") }
    var categoryExpanded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }
    // The same flag is set when loading fails and when saving fails, so both cases show the single
    // error banner.
    var loadError by remember { mutableStateOf(false) }
    // If myChannel fails this flag stays false, and every field plus the save button remain
    // disabled for this screen instance.
    var loaded by remember { mutableStateOf(false) }

    // Boshlang'ich forma to'ldirish + kategoriyalar katalogi bir martalik
    // yuklanadi. `myChannel` muvaffaqiyatsiz bo'lsa — forma bo'sh va o'chirilgan
    // qoladi, modFailed banneri ko'rinadi.
    LaunchedEffect(Unit) {
        // The Unit key runs this block only once per entry into composition. On failure the fields
        // keep their empty defaults.
        runCatching { liveRepository.myChannel() }
            .onSuccess { channel ->
                title = channel.title
                category = channel.category
                // A null description becomes an empty string so the text field has a value to
                // show.
                description = channel.description.orEmpty()
                loaded = true
            }
            .onFailure { loadError = true }
        // The catalogue is checked only after myChannel finishes. Any refresh failure is
        // swallowed, which leaves the dropdown with only the "—" entry.
        if (liveRepository.categories.value.isEmpty()) {
            runCatching { liveRepository.refresh() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.channel_settings_title), style = MaterialTheme.typography.titleLarge)

        OutlinedTextField(
            value = title,
            onValueChange = { title = it.take(80); saved = false },
            label = { Text(stringResource(R.string.studio_title_hint)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = loaded && !busy,
            singleLine = true,
        )

        ExposedDropdownMenuBox(
            expanded = categoryExpanded,
            onExpandedChange = { categoryExpanded = it },
        ) {
            OutlinedTextField(
                value = categories.firstOrNull { it.slug == category }?.name.orEmpty(),
                onValueChange = {},
                readOnly = true,
                label = { Text(stringResource(R.string.studio_category)) },
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = true)
                    .fillMaxWidth(),
                enabled = loaded && !busy,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryExpanded) },
            )
            ExposedDropdownMenu(
                expanded = categoryExpanded,
                onDismissRequest = { categoryExpanded = false },
            ) {
                // "Kategoriya yo'q" — tanlangan kategoriyani tozalaydi.
                DropdownMenuItem(
                    text = { Text("—") },
                    onClick = { category = null; categoryExpanded = false; saved = false },
                )
                // Each entry displays the category name but stores its slug, which is the value
                // sent to the repository.
                categories.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.name) },
                        onClick = { category = option.slug; categoryExpanded = false; saved = false },
                    )
                }
            }
        }

        OutlinedTextField(
            value = description,
            onValueChange = { description = it.take(200); saved = false },
            label = { Text(stringResource(R.string.channel_settings_description)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = loaded && !busy,
            minLines = 3,
        )

        if (loadError) {
            Text(
                stringResource(R.string.mod_failed),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The banner disappears as soon as any field changes, because each edit resets saved.
        if (saved) {
            Text(
                stringResource(R.string.channel_settings_saved),
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // Kanal yuklanmagan bo'lsa yoki sarlavha bo'sh bo'lsa saqlab bo'lmaydi.
        val canSave = loaded && !busy && title.isNotBlank()
        // A title of only spaces fails isNotBlank, so it cannot be saved. Titles that pass are
        // trimmed before sending.
        Button(
            onClick = {
                busy = true
                loadError = false
                saved = false
                scope.launch {
                    runCatching {
                        liveRepository.updateMyChannel(
                            title = title.trim(),
                            category = category.orEmpty().ifBlank { null },
                            description = description.trim(),
                        )
                    }.onSuccess {
                        saved = true
                    }.onFailure { loadError = true }
                    // Clearing busy after either outcome re-enables the form so the user can retry
                    // or keep editing.
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSave,
        ) { Text(stringResource(R.string.save)) }

        // Cancel calls onBack without saving, so any unsaved edits are discarded.
        TextButton(onClick = onBack) { Text(stringResource(R.string.action_cancel)) }
    }
}
