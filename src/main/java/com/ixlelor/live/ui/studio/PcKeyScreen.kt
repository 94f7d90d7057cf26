/*
 * Composes a screen that loads the PC stream key info once, shows its masked form, and lets the
 * user reveal or rotate the key by submitting a 2FA code to the live repository. On first
 * composition, two launched effects fetch the 2FA status and the key info. Both action buttons
 * share the code field and the busy and failed flags. Each button sets busy before its call and
 * clears it afterwards, so no second action can start while a call is in flight. A successful
 * response replaces info, which drives what the key fields display.
 */
package com.ixlelor.live.ui.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.R
import com.ixlelor.live.data.live.PcKeyInfo
import kotlinx.coroutines.launch

/**
 * PC stream key screen. Shows the masked ingest key; the full key is
 * revealed only with a 2FA code, and the reset button rotates the key.
 */
@Composable
fun PcKeyScreen(
    onBack: () -> Unit,
    onSetupTwoFactor: () -> Unit,
) {
    // The scope is tied to this composition, so the button handlers can launch suspend calls that
    // are cancelled when the screen leaves composition.
    val app = BelgiLiveApp.get(LocalContext.current)
    val repo = app.liveRepository
    val scope = rememberCoroutineScope()

    // Check if 2FA is enabled via the auth client's 2FA status.
    var twoFactorEnabled by remember { mutableStateOf(true) } // Assumed enabled until the status arrives
    // The Unit key runs this once per entry into composition. If the call throws, twoFactorEnabled
    // keeps its true default, so the warning stays hidden and the buttons stay usable.
    LaunchedEffect(Unit) {
        runCatching { app.authClient.twoFactorStatus() }
            .onSuccess { enabled -> twoFactorEnabled = enabled }
    }

    // info stays null until a fetch succeeds. While it is null, the masked field is empty and the
    // revealed field is not composed.
    var info by remember { mutableStateOf<PcKeyInfo?>(null) }
    var code by remember { mutableStateOf("") }
    // revealed and failed survive configuration changes through rememberSaveable. info, code and
    // busy do not, and return to their initial values.
    var revealed by rememberSaveable { mutableStateOf(false) }
    var failed by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // A failed first load sets failed, which shows the error text. A later successful reveal or
    // reset clears it.
    LaunchedEffect(Unit) {
        runCatching { repo.pcKey() }
            .onSuccess { info = it }
            .onFailure { failed = true }
    }

    // While hidden, the placeholder dots also pass through password masking, so the field never
    // shows key text.
    val visualTransformation: VisualTransformation =
        if (revealed) VisualTransformation.None else PasswordVisualTransformation()

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = stringResource(R.string.pc_key_title), style = MaterialTheme.typography.titleLarge)
        Text(
            text = stringResource(R.string.pc_key_hint),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Ingest server URL template
        Text(
            text = "rtmps://ingest.stream-host.example:443/live/<slug>",
            style = MaterialTheme.typography.bodySmall,
        )

        // 2FA gate — show error and setup button if not enabled
        if (!twoFactorEnabled) {
            // This is shown only after the status call returns false. The button leaves navigation
            // to the caller through onSetupTwoFactor.
            Text(
                text = stringResource(R.string.twofa_required),
                color = MaterialTheme.colorScheme.error,
            )
            Button(
                onClick = onSetupTwoFactor,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.twofa_setup_open))
            }
        }

        // Masked key.
        OutlinedTextField(
            value = info?.maskedKey.orEmpty(),
            onValueChange = {},
            label = { Text(stringResource(R.string.pc_key_masked)) },
            readOnly = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Revealed key — shown only when the backend returned one.
        val revealedKey = info?.revealedKey
        // A null or blank revealedKey hides this whole field, so the eye toggle appears only once
        // a key is present. While revealed is false, the field shows sixteen bullets instead of
        // the key, so the key's length is not exposed.
        if (!revealedKey.isNullOrBlank()) {
            OutlinedTextField(
                value = if (revealed) revealedKey else "•".repeat(16),
                onValueChange = {},
                label = { Text(stringResource(R.string.pc_key_revealed)) },
                singleLine = false,
                readOnly = true,
                visualTransformation = visualTransformation,
                trailingIcon = {
                    IconButton(onClick = { revealed = !revealed }) {
                        Icon(
                            imageVector = if (revealed) {
                                Icons.Filled.VisibilityOff
                            } else {
                                Icons.Filled.Visibility
                            },
                            contentDescription = null,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // 2FA code, required by the reveal and reset actions.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text(stringResource(R.string.twofa_code)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // The load, reveal and reset paths all set this one flag, so a single message covers all
        // three.
        if (failed) {
            Text(
                text = stringResource(R.string.pc_key_error),
                color = MaterialTheme.colorScheme.error,
            )
        }

        // The button is enabled only when no call is running, the code is non-blank and 2FA is on.
        // For example, a code of two spaces is blank, so the button stays disabled.
        Button(
            onClick = {
                busy = true
                scope.launch {
                    // The response replaces info as a whole. revealed is left unchanged, so the
                    // user still taps the eye icon to see the key.
                    runCatching { repo.revealPcKey(code) }
                        .onSuccess { info = it; failed = false }
                        .onFailure { failed = true }
                    // runCatching absorbs the exception, so this line runs after either outcome
                    // and re-enables both buttons.
                    busy = false
                }
            },
            enabled = !busy && code.isNotBlank() && twoFactorEnabled,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.pc_key_show))
        }

        // Reset — rotates the PC key with the same 2FA code. On success the
        // key is hidden again and the info refreshes from the response.
        Button(
            onClick = {
                busy = true
                scope.launch {
                    runCatching { repo.resetPcKey(code) }
                        .onSuccess {
                            info = it
                            failed = false
                            // Clearing revealed means the rotated key from the response shows as
                            // bullets until the user toggles it again.
                            revealed = false
                        }
                        .onFailure { failed = true }
                    busy = false
                }
            },
            enabled = !busy && code.isNotBlank() && twoFactorEnabled,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.pc_key_reset))
        }

        // Back is never disabled, even while busy.
        TextButton(onClick = onBack) { Text(stringResource(R.string.web_go_back)) }
    }
}
