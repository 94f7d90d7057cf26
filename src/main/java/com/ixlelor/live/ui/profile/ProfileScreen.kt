/*
 * Shows the signed-in account and, after one fetch, its own channel, then settings that write
 * straight to app-wide stores: language, notifications and app lock, followed by the version and a
 * confirmed sign out. All screen state sits in plain remember, and the root drops this tab from
 * composition while another tab or an opened screen shows, so each return fetches the channel
 * again and rereads both switches from storage. Work started from the controls runs in the
 * composition's coroutine scope, so leaving the screen cancels it. The two-factor and
 * channel-settings buttons only hand navigation to the caller.
 */
package com.ixlelor.live.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.BuildConfig
import com.ixlelor.live.R
import com.ixlelor.live.data.AppLanguageCatalog
import com.ixlelor.live.data.AppLock
import com.ixlelor.live.data.AppPreferences
import com.ixlelor.live.data.live.LiveChannel
import com.ixlelor.live.ui.common.findActivity
import kotlinx.coroutines.launch

/**
 * The Profile tab: the signed-in account and its own channel, language, notifications, app lock,
 * version and sign out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onOpenChannel: (String) -> Unit,
    onChannelSettings: () -> Unit,
    onTwoFactor: () -> Unit,
) {
    val context = LocalContext.current
    // The application object supplies the session store and live repository shared with other
    // screens.
    val app = BelgiLiveApp.get(context)
    val session by app.sessionStore.session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Both stay unset while loading, so nothing about the channel shows until the fetch ends; any
    // failure leaves channel null and shows the error line.
    var channel by remember { mutableStateOf<LiveChannel?>(null) }
    var channelError by remember { mutableStateOf(false) }
    var languageExpanded by remember { mutableStateOf(false) }
    // Read once when first composed; a change made elsewhere shows only after the screen is
    // composed again.
    var notifications by remember { mutableStateOf(AppPreferences.notificationsEnabled(context)) }
    var lockEnabled by remember { mutableStateOf(AppLock.isEnabled(context)) }
    val canAuthenticate = remember { AppLock.canAuthenticate(context) }
    var confirmLogout by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry; coming back from channel settings therefore shows
    // the edited channel.
    LaunchedEffect(Unit) {
        runCatching { app.liveRepository.myChannel() }
            .onSuccess { channel = it }
            .onFailure { channelError = true }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.profile_title), style = MaterialTheme.typography.titleLarge)
        // Falls back to the username when the display name is empty or whitespace; nothing shows
        // without a session.
        session?.let { Text(it.displayName.ifBlank { it.username }, style = MaterialTheme.typography.titleMedium) }

        channel?.let {
            Text(stringResource(R.string.profile_channel, it.title))
            Text(
                stringResource(R.string.profile_followers, it.followers),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opens the account's own channel by slug, the same path a Discover card takes.
                Button(onClick = { onOpenChannel(it.slug) }) { Text(stringResource(R.string.profile_open_channel)) }
                OutlinedButton(onClick = onChannelSettings) { Text(stringResource(R.string.channel_settings_title)) }
            }
        }
        if (channelError) {
            Text(stringResource(R.string.profile_channel_error), color = MaterialTheme.colorScheme.error)
        }
        TextButton(onClick = onTwoFactor) { Text(stringResource(R.string.twofa_setup_open)) }

        // The choice is stored and the activity recreated, so AppLocale wraps the new context in
        // the chosen language; null stands for the system language.
        ExposedDropdownMenuBox(
            expanded = languageExpanded,
            onExpandedChange = { languageExpanded = it },
        ) {
            // The stored tag is read at each composition, and the recreate after a choice
            // refreshes it; when nativeName gives null, the system-language label shows.
            OutlinedTextField(
                value = AppLanguageCatalog.nativeName(AppPreferences.language(context))
                    ?: stringResource(R.string.profile_language_system),
                onValueChange = {},
                readOnly = true,
                label = { Text(stringResource(R.string.profile_language)) },
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = true)
                    .fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = languageExpanded) },
            )
            // Lists null first, for the system language, then each supported tag in catalog order;
            // with two supported languages the menu has three items.
            ExposedDropdownMenu(
                expanded = languageExpanded,
                onDismissRequest = { languageExpanded = false },
            ) {
                (listOf(null) + AppLanguageCatalog.supported.map { it.tag }).forEach { tag ->
                    DropdownMenuItem(
                        text = {
                            Text(AppLanguageCatalog.nativeName(tag) ?: stringResource(R.string.profile_language_system))
                        },
                        onClick = {
                            languageExpanded = false
                            AppPreferences.setLanguage(context, tag)
                            context.findActivity()?.recreate()
                        },
                    )
                }
            }
        }

        // The switch flips at once to the tapped value, before the task has stored anything.
        SettingRow(
            title = stringResource(R.string.profile_notifications),
            hint = stringResource(R.string.profile_notifications_hint),
            checked = notifications,
            enabled = true,
        ) { enabled ->
            notifications = enabled
            scope.launch {
                // The switch then shows what was stored, even when the server call failed.
                runCatching { PushEnableTask(context, enabled).run() }
                notifications = AppPreferences.notificationsEnabled(context)
            }
        }

        // Disabled when the device cannot authenticate, which also swaps in the hint that says so.
        SettingRow(
            title = stringResource(R.string.profile_biometric),
            hint = stringResource(
                if (canAuthenticate) R.string.profile_biometric_hint else R.string.profile_biometric_unavailable,
            ),
            checked = lockEnabled,
            enabled = canAuthenticate,
        ) { enabled ->
            // Turning the lock on locks the app at once.
            AppLock.setEnabled(context, enabled)
            // The switch state is set after the stored setting, so both agree once this handler
            // returns.
            lockEnabled = enabled
        }

        Text(
            stringResource(R.string.profile_version, BuildConfig.VERSION_NAME),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Sign out goes through a confirmation dialog; nothing is sent until it is confirmed.
        OutlinedButton(onClick = { confirmLogout = true }) { Text(stringResource(R.string.profile_logout)) }
    }

    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(stringResource(R.string.profile_logout)) },
            text = { Text(stringResource(R.string.profile_logout_message)) },
            confirmButton = {
                Button(
                    onClick = {
                        confirmLogout = false
                        scope.launch {
                            // Passes the refresh token of the session read at tap time, or null
                            // when there is no session; the dialog is already closed by now.
                            ProfileLogoutTask(session?.refreshToken, app.liveRepository, app, context).run()
                        }
                    },
                ) { Text(stringResource(R.string.action_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

/**
 * A title over a hint on the left, taking the free width, with the switch at the end; a disabled
 * switch ignores taps.
 */
@Composable
private fun SettingRow(
    title: String,
    hint: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The callback receives the new checked value; the row keeps no state, so the caller must
        // update checked for the switch to move.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
