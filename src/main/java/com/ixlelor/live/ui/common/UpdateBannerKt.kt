package com.ixlelor.live.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixlelor.live.R

/**
 * Kept as a RowScope lambda so it can be passed straight in as button content.
 */
object UpdateBannerKt {
    // Content of the "later" text button in the update banner.
    val updateLaterLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_later))
    }
}
