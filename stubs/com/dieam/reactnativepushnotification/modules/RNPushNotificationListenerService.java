// Stand-in for react-native-push-notification's listener service: hands a push message's data on to
// JavaScript as the event "remoteNotificationReceived".
package com.dieam.reactnativepushnotification.modules;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class RNPushNotificationListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ReactContext context = ((ReactApplication) getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        // This stub drops the message when there is no React context, unlike the library, which
        // starts one and then delivers the message.
        if (context == null) {
            return;
        }
        WritableMap params = new WritableNativeMap();
        params.putString("dataJSON", new JSONObject(remoteMessage.getData()).toString());
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("remoteNotificationReceived", params);
    }
}
