// Stand-in for the Braze SDK's push entry point: claims Braze pushes (data "_ab" = "true") and hands
// them to the app as Braze's "notification received" broadcast.
package com.braze.push;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BrazeFirebaseMessagingService {
    /**
     * This stub only broadcasts the data, while Braze also builds and shows the notification.
     */
    public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (!"true".equals(data.get("_ab"))) {
            return false;
        }
        Intent intent = new Intent("com.braze.push.intent.NOTIFICATION_RECEIVED");
        intent.setPackage(context.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        context.sendBroadcast(intent);
        return true;
    }
}
