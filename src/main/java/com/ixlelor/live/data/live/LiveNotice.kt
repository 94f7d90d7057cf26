/*
 * Closed set of notices the live repository posts into its single notice state for display.
 */
package com.ixlelor.live.data.live

sealed interface LiveNotice {
    data object StreamEnded : LiveNotice

    data object StreamReplaced : LiveNotice

    data class Moderation(val reason: String) : LiveNotice

    data object KeyReset : LiveNotice

    data object ConnectionLost : LiveNotice
}
