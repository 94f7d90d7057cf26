package com.ixlelor.live.ui.lock

import android.os.Build
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.ixlelor.live.R
import com.ixlelor.live.data.AppLock
import com.ixlelor.live.ui.common.findActivity

/**
 * Lock screen that asks for authentication through the system [BiometricPrompt] and unlocks
 * [AppLock] on success. The prompt is shown once on entry and again from the unlock button.
 */
@Composable
fun AppLockScreen() {
    val context = LocalContext.current
    // BiometricPrompt needs a FragmentActivity; without one no prompt can be shown.
    val activity = context.findActivity() as? FragmentActivity
    // Shows the red error text. Set true by a rejected attempt, by a non-cancel error, when no
    // prompt could be built, or when authenticate throws. Cleared when a new attempt starts or one
    // succeeds.
    var error by remember { mutableStateOf(false) }
    // True while a prompt is on screen, and it disables the unlock button so a second tap cannot
    // start another authentication. onAuthenticationFailed leaves it unchanged because the prompt
    // stays open after a rejected attempt.
    var prompting by remember { mutableStateOf(false) }

    // These are resolved here because stringResource only works during composition, while
    // authenticate runs later from the effect and the click handler.
    val title = stringResource(R.string.lock_title)
    val subtitle = stringResource(R.string.lock_message)
    val unlockLabel = stringResource(R.string.lock_unlock)
    val cancelLabel = stringResource(R.string.action_cancel)

    // Keyed on activity so the callback and the prompt built from it are replaced together. The
    // callback writes straight into this composition's error and prompting state.
    val callback = remember(activity) {
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                prompting = false
                error = false
                AppLock.unlock()
            }

            /**
             * Every error ends the prompt, so prompting is cleared. For example,
             * ERROR_USER_CANCELED leaves error false, while a lockout or hardware error sets it
             * true.
             */
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                prompting = false
                // Treat explicit cancellations silently; show the error text for other errors.
                error = errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                    errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                    errorCode != BiometricPrompt.ERROR_CANCELED
            }

            override fun onAuthenticationFailed() {
                error = true
            }
        }
    }
    // Null when the context has no FragmentActivity; authenticate then only reports an error.
    val prompt = remember(activity) {
        activity?.let { BiometricPrompt(it, ContextCompat.getMainExecutor(context), callback) }
    }

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        authenticate(
            prompt = prompt,
            title = title,
            subtitle = subtitle,
            cancelLabel = cancelLabel,
            setError = { error = it },
            setPrompting = { prompting = it }
        )
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = stringResource(R.string.app_name),
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )

            if (error) {
                Text(
                    text = stringResource(R.string.lock_error),
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Uses the same authenticate call as the effect, so a retry builds a fresh PromptInfo
            // each time.
            Button(
                modifier = Modifier.padding(top = 24.dp),
                enabled = !prompting,
                onClick = {
                    authenticate(prompt, title, subtitle, cancelLabel, { error = it }, { prompting = it })
                }
            ) {
                Text(unlockLabel)
            }
        }
    }
}

/**
 * Takes setter lambdas instead of state so both the LaunchedEffect and the button can share it.
 * Each call either shows the prompt or ends with an error, and it never unlocks AppLock by itself.
 */
private fun authenticate(
    prompt: BiometricPrompt?,
    title: String,
    subtitle: String,
    cancelLabel: String,
    setError: (Boolean) -> Unit,
    setPrompting: (Boolean) -> Unit
) {
    // With no prompt there is nothing to show, so the failure is surfaced right away and prompting
    // stays false.
    if (prompt == null) {
        setError(true)
        return
    }
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .apply {
            // On API 30 and above, the accepted authenticators come from AppLock. Below that, the
            // builder gets the cancel label as its negative button, and tapping it arrives as
            // ERROR_NEGATIVE_BUTTON.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setAllowedAuthenticators(AppLock.allowedAuthenticators())
            } else {
                setNegativeButtonText(cancelLabel)
            }
        }
        .build()
    // Set before the call so the button disables immediately; the callback clears it later.
    setPrompting(true)
    setError(false)
    // If authenticate throws, no callback will come, so the state is reset here. This re-enables
    // the button and shows the error.
    runCatching {
        prompt.authenticate(promptInfo)
    }.onFailure {
        setPrompting(false)
        setError(true)
    }
}
