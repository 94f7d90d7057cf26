/*
 * Receives Firebase Cloud Messaging callbacks: a refreshed token is handed to PushRegistrar for
 * server registration, and each incoming message is handed to PushNotifier for display.
 */
package com.ixlelor.live.data.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BelgiMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushRegistrar.registerToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        PushNotifier.show(this, message)
    }
}
