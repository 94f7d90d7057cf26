/*
 * Bans a user by trimmed id and reason through the repository, then stores a success or failure
 * string resource id in modResult.
 */
package com.ixlelor.live.ui.watch

import androidx.compose.runtime.MutableState
import com.ixlelor.live.R
import com.ixlelor.live.data.live.LiveRepository

internal suspend fun banUserAction(
    repository: LiveRepository,
    slug: String,
    banUserId: MutableState<String>,
    banReason: MutableState<String>,
    modResult: MutableState<Int?>,
) {
    val result = runCatching {
        val userId = banUserId.value.trim()
        val reason = banReason.value.trim()
        repository.banUser(slug, userId, reason)
    }
    // Any exception from trimming or the repository call yields mod_failed.
    modResult.value = R.string.mod_applied.takeIf { result.isSuccess } ?: R.string.mod_failed
}
