package com.ixlelor.live.ui.studio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixlelor.live.R

/** Shared text content lambdas used by the studio screen. */
internal object ComposableSingletonsStudioScreenKt {
  /**
   * RowScope receivers fit slots whose content runs inside a Row; the () -> Unit lambdas here
   * cannot go there, nor these elsewhere.
   */
  internal val lambda1507360828: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_mode_camera))
  }

  internal val lambda_777939405: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_mode_screen))
  }

  internal val lambda_2017027058: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_mic))
  }

  internal val lambda2047047557: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_audio_device))
  }

  /**
   * stringResource is read during composition, so the text follows the current configuration's
   * locale.
   */
  internal val lambda1413840130: @Composable () -> Unit = {
    Text(stringResource(R.string.studio_title_hint))
  }

  internal val lambda_1227020776: @Composable () -> Unit = {
    Text(stringResource(R.string.studio_category))
  }

  /**
   * Same string as lambda_2017027058 but a separate instance, so changing one leaves the other's
   * text as it is.
   */
  internal val lambda_618073456: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_mic))
  }

  internal val lambda_848966137: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_camera))
  }

  internal val lambda_647698691: @Composable () -> Unit = {
    Text(stringResource(R.string.chat_hint))
  }

  internal val lambda_667126701: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.send))
  }

  internal val lambda611320101: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_pc_key))
  }

  internal val lambda_392033534: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_confirm))
  }

  internal val lambda1085069385: @Composable () -> Unit = {
    Text(stringResource(R.string.studio_summary_title))
  }

  internal val lambda_1917954795: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_stop))
  }

  /**
   * Shares R.string.web_go_back with the PC key screen, so editing that string changes both.
   */
  internal val lambda1878524390: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.web_go_back))
  }

  internal val lambda_1458417279: @Composable () -> Unit = {
    Text(stringResource(R.string.studio_stop_confirm))
  }
}
