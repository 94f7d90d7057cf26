/*
 * Unbans the trimmed user id on the channel identified by slug, then stores a success or failure
 * string resource id in modResult.
 */
package com.ixlelor.live.ui.watch

import androidx.compose.runtime.MutableState
import com.ixlelor.live.R
import com.ixlelor.live.data.live.LiveRepository

internal suspend fun unbanUserAction(
    repository: LiveRepository,
    slug: String,
    banUserId: MutableState<String>,
    modResult: MutableState<Int?>,
) {
    val result = runCatching {
        val userId = banUserId.value.trim()
        repository.unbanUser(slug, userId)
    }
    modResult.value = R.string.mod_applied.takeIf { result.isSuccess } ?: R.string.mod_failed
}
