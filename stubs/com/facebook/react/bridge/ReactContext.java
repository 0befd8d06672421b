// Stand-in for React Native's ReactContext: JavaScript modules and the bridge's threads. Events that the
// code emits to JavaScript are printed, as the host's console shows them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;

public class ReactContext extends ContextWrapper {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        // Only the event emitter exists here, and it prints events that React Native would send to
        // JavaScript.
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) ->
                System.out.println("event " + eventName + " " + Arguments.toJson(data));
    }

    public void runOnUiQueueThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * This runs on the main thread here, unlike React Native's separate native modules thread.
     */
    public void runOnNativeModulesQueueThread(Runnable runnable) {
        mHandler.post(runnable);
    }
}
