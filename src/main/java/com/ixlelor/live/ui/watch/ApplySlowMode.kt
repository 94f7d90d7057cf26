/*
 * Sets slow mode through the repository and reports the outcome to the caller as a string resource
 * id in modResult.
 */
package com.ixlelor.live.ui.watch

import androidx.compose.runtime.MutableState

import com.ixlelor.live.R
import com.ixlelor.live.data.live.LiveRepository

suspend fun applySlowMode(
    repository: LiveRepository,
    slug: String,
    seconds: Int,
    modResult: MutableState<Int?>
) {
    // Any thrown error is caught here and becomes mod_failed, so it does not propagate to the
    // caller.
    val result = runCatching { repository.setSlowMode(slug, seconds) }
    result.fold(
        onSuccess = { modResult.value = R.string.mod_applied },
        onFailure = { modResult.value = R.string.mod_failed }
    )
}
