/*
 * Keeps the app-wide lock state in an in-memory StateFlow and drives it from the persisted lock
 * preference and background timestamps. onBackground stores a time, and lockIfNeeded checks it
 * against the policy timeout on resume. Only unlock or disabling the lock clears the state.
 */
package com.ixlelor.live.data

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Uygulama-geneli biyometri kilidi. Kilit tercihi açıksa uygulama kilitli başlar.
 */
object AppLock {
    /**
     * Memory-only state that is false until init runs, so an enabled lock is not shown before init
     * is called.
     */
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    /** Kayıtlı tercihten yüklenir; kilit açıksa kilitli başla. */
    fun init(context: Context) {
        _locked.value = AppPreferences.appLockEnabled(context)
    }

    fun isEnabled(context: Context): Boolean = AppPreferences.appLockEnabled(context)

    fun setEnabled(
        context: Context,
        enabled: Boolean,
    ) {
        AppPreferences.setAppLockEnabled(context, enabled)
        if (enabled) {
            _locked.value = true
        } else {
            _locked.value = false
            // Zeroing the timestamp means a later re-enable never compares against a stale
            // background time; the policy treats 0 as no record and locks.
            AppPreferences.setLastBackgroundAt(context, 0L)
        }
    }

    fun lockNow() { _locked.value = true }

    fun unlock() { _locked.value = false }

    /** Uygulama arkaplana çıkarken damgayı sakla. */
    fun onBackground(context: Context) {
        if (isEnabled(context)) {
            AppPreferences.setLastBackgroundAt(context, System.currentTimeMillis())
        }
    }

    /** Ön plana dönünce süre aştıysa kilitle. */
    fun lockIfNeeded(context: Context) {
        // With the 60000 ms default, a background time of 1000 and a resume at 61000 gives 60000
        // >= 60000, so it locks; a resume at 60999 does not.
        if (isEnabled(context) &&
            AppLockPolicy.shouldLockAfterResume(
                enabled = true,
                now = System.currentTimeMillis(),
                lastBackgroundAt = AppPreferences.lastBackgroundAt(context),
            )
        ) {
            // Only ever sets true, so an already unlocked app stays unlocked when the timeout has
            // not passed.
            _locked.value = true
        }
    }

    /** API 30+: zayıf biyometri (255) + cihaz PIN'ine düşüş (32768). API <30: yalnız zayıf biyometri (255). */
    fun allowedAuthenticators(): Int =
        if (Build.VERSION.SDK_INT >= 30) {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        }

    /** Cihazda kimlik doğrulama kurulu mu. */
    fun canAuthenticate(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(allowedAuthenticators()) ==
            BiometricManager.BIOMETRIC_SUCCESS
}
