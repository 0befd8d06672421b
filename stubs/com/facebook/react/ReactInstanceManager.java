// Stand-in for React Native's ReactInstanceManager: one React context holding every package's modules.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext mContext;
    private final List<NativeModule> mModules = new ArrayList<>();

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        mContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            mModules.addAll(reactPackage.createNativeModules(mContext));
        }
    }

    /**
     * This is never null here, unlike React Native, which returns null until its context is
     * created.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return mContext;
    }

    public List<NativeModule> getNativeModules() {
        return mModules;
    }

    public void onHostResume(Activity activity) {
        mContext.setCurrentActivity(activity);
    }
}
