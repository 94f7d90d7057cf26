package com.ixlelor.live.ui.studio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixlelor.live.R

/** Shared text content lambdas used by the PC key screen. */
internal object ComposableSingletonsPcKeyScreenKt {
  /**
   * Each val is a single object-level instance, so every read returns the same lambda rather than
   * a new one.
   */
  internal val lambda_1094749032: @Composable () -> Unit = {
    Text(stringResource(R.string.pc_key_masked))
  }

  /**
   * Same text as lambda_1124883602 but without a RowScope receiver, so it fits a () -> Unit slot;
   * the two are not interchangeable.
   */
  internal val lambda_95705750: @Composable () -> Unit = {
    Text(stringResource(R.string.pc_key_show))
  }

  internal val lambda_1124883602: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pc_key_show))
  }

  internal val lambda_534193499: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pc_key_reset))
  }

  internal val lambda1400972731: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.web_go_back))
  }

  internal val lambda_1639642801: @Composable () -> Unit = {
    Text(stringResource(R.string.pc_key_2fa))
  }

  internal val lambda1290041033: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.twofa_setup_open))
  }
}
