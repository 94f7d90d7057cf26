/*
 * Runs a staged two-factor enrollment flow inside one composable, whose local state alone decides
 * what is shown. On first composition a status query picks either the already-enabled message or
 * the enrollment form. The form moves from password entry, to the returned secret with a code
 * field, to the recovery code list once a code is accepted. Each server call runs in the
 * composition's coroutine scope and sets busy while in flight, which disables the inputs and
 * buttons. Any thrown exception becomes the shared error flag. The stages must run in this order,
 * because each section's visibility depends on the value the previous call stored.
 */
package com.ixlelor.live.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.R
import com.ixlelor.live.data.remote.TwoFactorSetup
import kotlinx.coroutines.launch

/**
 * Enable TOTP two-factor authentication for the signed-in account. The server generates the
 * secret (shown as text / an otpauth deep link for an authenticator app); scanning is the
 * authenticator's job — we don't render the QR image. Then the code confirms activation and the
 * account's recovery codes are shown.
 */
@Composable
fun TwoFactorSetupScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The client is looked up from the application object on every recomposition rather than being
    // remembered.
    val authClient = BelgiLiveApp.get(context).authClient
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // Starts true so the spinner covers the gap before the status query returns.
    var checking by remember { mutableStateOf(true) }
    var enabled by remember { mutableStateOf(false) }
    var setup by remember { mutableStateOf<TwoFactorSetup?>(null) }
    var recoveryCodes by remember { mutableStateOf<List<String>>(emptyList()) }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // One flag serves all three calls. Each button clears it before a new attempt, so a stale
    // error disappears on retry.
    var error by remember { mutableStateOf(false) }

    // The Unit key runs this once per entry into composition. If the status call throws, enabled
    // stays false, so the enrollment form appears together with the error text.
    LaunchedEffect(Unit) {
        runCatching { authClient.twoFactorStatus() }
            .onSuccess { enabled = it }
            .onFailure { error = true }
        // Cleared after either outcome, so the spinner never stays up after a failed query.
        checking = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.twofa_title), style = MaterialTheme.typography.titleLarge)

        // Branch order matters: enabled is ignored until checking is false, so its initial false
        // value never flashes the form.
        when {
            checking -> CircularProgressIndicator()

            enabled -> Text(stringResource(R.string.twofa_enabled))

            else -> {
                Text(
                    stringResource(R.string.twofa_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Locked once a setup result exists or while a call is in flight.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.twofa_password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = setup == null && !busy,
                )

                // Hidden after a successful setup. After a failure, setup stays null and the user
                // can try again.
                if (setup == null) {
                    Button(
                        onClick = {
                            busy = true; error = false
                            scope.launch {
                                runCatching { authClient.setupTwoFactor(password) }
                                    .onSuccess { setup = it }
                                    .onFailure { error = true }
                                // The password is cleared on both success and failure, so a retry
                                // needs it typed again. Resetting busy re-enables the controls.
                                password = ""; busy = false
                            }
                        },
                        enabled = password.isNotBlank() && !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.twofa_start)) }
                }

                setup?.let { s ->
                    // Text + deep link only — we don't render the QR image; the user scans in
                    // their authenticator app, e.g. from the otpauth link.
                    OutlinedTextField(
                        value = s.secret,
                        onValueChange = {},
                        label = { Text(stringResource(R.string.twofa_secret)) },
                        readOnly = true,
                        enabled = false,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Shown only for a non-blank URI. Any exception from openUri is discarded
                    // without setting the error flag.
                    if (s.otpauthUri.isNotBlank()) {
                        TextButton(onClick = {
                            runCatching { uriHandler.openUri(s.otpauthUri) }
                        }) { Text(stringResource(R.string.twofa_open_app)) }
                    }

                    // take(8) caps the input, so pasting 123456789 stores 12345678. The button
                    // needs at least six characters, so lengths six to eight are accepted, with no
                    // digit filtering.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.take(8) },
                        label = { Text(stringResource(R.string.twofa_code)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = recoveryCodes.isEmpty() && !busy,
                    )
                    if (recoveryCodes.isEmpty()) {
                        Button(
                            onClick = {
                                busy = true; error = false
                                scope.launch {
                                    // On success the returned list is stored, which locks the code
                                    // field and hides this button. If the list comes back empty,
                                    // the screen stays at this stage.
                                    runCatching { authClient.enableTwoFactor(code) }
                                        .onSuccess { recoveryCodes = it }
                                        .onFailure { error = true }
                                    // The code is cleared either way, so a rejected code must be
                                    // typed again.
                                    code = ""; busy = false
                                }
                            },
                            enabled = code.length >= 6 && !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.twofa_enable)) }
                    }
                }

                // The enabled flag is not updated here, so the secret stays on screen above the
                // codes. A later status query decides what is shown next time.
                if (recoveryCodes.isNotEmpty()) {
                    Text(
                        stringResource(R.string.twofa_recovery),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    recoveryCodes.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        }

        // Placed outside the when so an error from any stage is shown, including the initial
        // status query.
        if (error) {
            Text(
                stringResource(R.string.twofa_error),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Always available, even while busy or during the initial check.
        TextButton(onClick = onBack) { Text(stringResource(R.string.web_go_back)) }
    }
}
