package com.ixlelor.live.data.publish

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of [LivePublishService]'s notification stop action: runs the stop the studio left in
 * [PublisherHolder]; nothing happens when none is pending.
 */
class StopPublishReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PublisherHolder.stopRequested?.invoke()
    }
}
