// Stand-in for Firebase messaging's push message: its data, as strings.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * Every bundle key goes into the map here, while Firebase's getData leaves out the message's
     * reserved keys.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            data.put(key, mBundle.getString(key));
        }
        return data;
    }
}
