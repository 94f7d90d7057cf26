/*
 * Runs a one- or two-step sign-in in Compose. The first step sends the username and password. If
 * the server asks for a second factor, the screen swaps to a code field tied to the returned
 * challenge id. Both paths end in finish, which builds a Session from the returned tokens, saves
 * it, clears the secret fields and then calls onLoggedIn. The remembered challengeId decides which
 * step is shown and which client call the submit button makes, and a thrown exception only flips a
 * boolean that shows one generic error text.
 */
package com.ixlelor.live.ui.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixlelor.live.R
import com.ixlelor.live.data.Session
import com.ixlelor.live.data.SessionStore
import com.ixlelor.live.data.remote.BelgiAuthClient
import com.ixlelor.live.data.remote.LoginResult
import com.ixlelor.live.data.remote.SessionTokens
import kotlinx.coroutines.launch

// Şifre sıfırlama sayfası.
private const val RESET_URL = "https://server.example/dev/reset.html"

/**
 * Giriş ekranı: kullanıcı adı ve şifreyle doğrular; gerekiyorsa ikinci adım doğrulama (2FA) yapar,
 * başarılı girişi [SessionStore]'a yazar. Hatada genel bir mesaj gösterir.
 *
 * `authClient`: sunucu istemcisi. `sessionStore`: oturum deposu. `onLoggedIn`: giriş sonrası çağrılır.
 */
@Composable
fun LoginScreen(
    authClient: BelgiAuthClient,
    sessionStore: SessionStore,
    onLoggedIn: () -> Unit,
) {
    // Used only by the password-reset link, to start an activity.
    val context = LocalContext.current
    // This scope follows the composable, so leaving the screen cancels a request that is still
    // running.
    val scope = rememberCoroutineScope()
    // Username and challengeId use rememberSaveable, so they survive activity recreation;
    // password, code, busy and error use plain remember and go back to their defaults then.
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var challengeId by rememberSaveable { mutableStateOf<String?>(null) } // nullable → 2FA adımı
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title follows the step: login_title while challengeId is null, and login_2fa_title
        // once a challenge is pending.
        Text(
            text = stringResource(
                if (challengeId == null) R.string.login_title else R.string.login_2fa_title,
            ),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Text(
            text = stringResource(R.string.login_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )

        // Only one step's fields exist at a time; during the second step the code field replaces
        // both credential fields.
        if (challengeId == null) {
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(stringResource(R.string.login_username)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(stringResource(R.string.login_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
            )
        } else {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(stringResource(R.string.login_2fa_code)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
            )
        }

        // This is a boolean, not a message, so every failure shows the same login_error text.
        if (error) {
            Text(
                text = stringResource(R.string.login_error),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // busy is set before the coroutine starts, which disables the inputs and this button at
        // once, so a second tap cannot start a parallel request.
        Button(
            onClick = {
                error = false
                busy = true
                scope.launch {
                    try {
                        // challengeId is read once into id, so the branch and the verify call use
                        // the same value even if state changes while suspended.
                        val id = challengeId
                        if (id == null) {
                            // Authenticated finishes at once; TwoFactorRequired only stores the
                            // challenge id, which recomposes into the code step and waits for
                            // another tap.
                            when (val r = authClient.login(username, password)) {
                                is LoginResult.Authenticated ->
                                    finish(sessionStore, onLoggedIn, { password = "" }, { code = "" }, username, r.tokens)
                                is LoginResult.TwoFactorRequired -> challengeId = r.challengeId
                            }
                        } else {
                            // The username still comes from the first step's field, which is kept
                            // across the switch.
                            val tokens = authClient.verifyTwoFactor(id, code)
                            finish(sessionStore, onLoggedIn, { password = "" }, { code = "" }, username, tokens)
                        }
                    } catch (_: Exception) {
                        // Exceptions from login, verifyTwoFactor or the save inside finish all
                        // land here, and the entered fields keep their contents.
                        error = true
                    } finally {
                        // Runs after both success and failure, so the inputs become enabled again.
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            // The spinner replaces the button label while a request runs.
            if (busy) CircularProgressIndicator() else Text(stringResource(R.string.login_submit))
        }

        // İkinci adımda adımı yeniden başlat; birinci adımda şifre sıfırlama (dev/reset.html).
        if (challengeId != null) {
            // Dropping the challenge returns to the credentials step, so the next submit calls
            // login again instead of verifying a code.
            TextButton(
                onClick = { challengeId = null; code = ""; error = false },
                enabled = !busy,
            ) { Text(stringResource(R.string.web_go_back)) }
        } else {
            // runCatching drops the failure when no app can open the link, so the tap then does
            // nothing.
            TextButton(
                onClick = {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RESET_URL)))
                    }
                },
            ) { Text(stringResource(R.string.forgot_password)) }
        }
    }
}

// Başarılı girişten sonra oturumu depoya yaz ve ana ekrana geç. Şifreyi/kodu sıfırla.
private suspend fun finish(
    sessionStore: SessionStore,
    onLoggedIn: () -> Unit,
    clearPassword: () -> Unit,
    clearCode: () -> Unit,
    username: String,
    tokens: SessionTokens,
) {
    // The expiry in seconds becomes an absolute epoch-millisecond time: a value of 3600 saved at
    // time T gives T + 3,600,000, while zero or a negative value stores 0.
    val expiresAt = if (tokens.accessTokenExpiresIn > 0)
        System.currentTimeMillis() + tokens.accessTokenExpiresIn * 1000L else 0L
    // The username is trimmed and lowercased before saving, so " Alice " is stored as "alice"; a
    // null refresh token is stored as an empty string.
    sessionStore.save(
        Session(
            serverUrl = "https://server.example",
            username = username.trim().lowercase(),
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken ?: "",
            expiresAtMillis = expiresAt,
        )
    )
    // These steps run only after save returns. If save throws, the exception reaches the caller's
    // catch, the fields keep their contents and onLoggedIn is not called.
    clearPassword()
    clearCode()
    onLoggedIn()
}
