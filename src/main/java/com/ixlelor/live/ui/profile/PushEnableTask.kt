package com.ixlelor.live.ui.profile

import android.content.Context

import com.ixlelor.live.data.push.PushRegistrar

/** Passes the enabled preference on to PushRegistrar. */
internal class PushEnableTask(
    private val context: Context,
    private val enabled: Boolean,
) {
    /**
     * Any exception from setEnabled reaches the caller; nothing is caught here.
     */
    suspend fun run() {
        PushRegistrar.setEnabled(context, enabled)
    }
}
