/*
 * Holds the studio screen's text content as composable lambdas, each emitting one Text whose
 * string is looked up with stringResource when the lambda runs, so it follows the current
 * configuration. Lambdas with a RowScope receiver fit row-scoped content slots, while the
 * receiver-less ones fit plain () -> Unit slots, and the two shapes cannot be swapped. Because
 * they are vals on an object, each lambda is created once and every caller gets the same instance.
 * No state is shared and no call order is required.
 */
package com.ixlelor.live.ui.studio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixlelor.live.R

/** Shared text content lambdas used by the studio screen. */
internal object StudioScreenLabels {
  internal val cameraModeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_mode_camera))
  }

  internal val screenModeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_mode_screen))
  }

  internal val microphoneSourceLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_mic))
  }

  internal val deviceAudioSourceLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_audio_device))
  }

  /**
   * Receiver-less, so it suits a plain () -> Unit slot rather than a row-scoped one.
   */
  internal val titleLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.studio_title_hint))
  }

  internal val categoryLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.studio_category))
  }

  /**
   * Same string as microphoneSourceLabel but a separate instance, so changing one leaves the other's
   * text as it is.
   */
  internal val microphoneLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_mic))
  }

  internal val cameraLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_camera))
  }

  internal val chatHintLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.chat_hint))
  }

  internal val sendLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.send))
  }

  internal val pcKeyLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_pc_key))
  }

  internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_confirm))
  }

  internal val summaryTitleLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.studio_summary_title))
  }

  internal val stopLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.studio_stop))
  }

  /**
   * Shows the same web_go_back string as PcKeyScreenLabels.backLabel, with the same RowScope
   * receiver type.
   */
  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.web_go_back))
  }

  /**
   * Receiver-less text, unlike stopLabel, which takes a RowScope receiver.
   */
  internal val stopConfirmLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.studio_stop_confirm))
  }
}
