package com.ixlelor.live.ui.studio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixlelor.live.R

/** Shared text content lambdas used by the PC key screen. */
internal object PcKeyScreenLabels {
  /**
   * Each val is a single object-level instance, so every read returns the same lambda rather than
   * a new one.
   */
  internal val maskedKeyLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.pc_key_masked))
  }

  /**
   * Same text as showKeyButtonLabel but without a RowScope receiver, so it fits a () -> Unit slot;
   * the two are not interchangeable.
   */
  internal val showKeyLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.pc_key_show))
  }

  internal val showKeyButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pc_key_show))
  }

  internal val resetKeyLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pc_key_reset))
  }

  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.web_go_back))
  }

  internal val twoFactorRequiredLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.pc_key_2fa))
  }

  internal val setupTwoFactorLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.twofa_setup_open))
  }
}
