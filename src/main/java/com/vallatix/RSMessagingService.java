package com.vallatix;

import com.braze.push.BrazeFirebaseMessagingService;
import com.dieam.reactnativepushnotification.modules.RNPushNotificationListenerService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM entry point shared by Braze and the react-native-push-notification library.
 */
public class RSMessagingService extends RNPushNotificationListenerService {

    /**
     * Handles the received FCM message, routing messages from Braze appropriately
     * @param remoteMessage the received message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Lets Braze handle its own messages;
        // if the remoteMessage is not a Braze message, then falls back to the parent
        // push notification listener
        if (!BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)) {
            // Reached only when Braze did not claim the message, so each push goes to exactly one
            // handler.
            super.onMessageReceived(remoteMessage);
        }
    }

}
