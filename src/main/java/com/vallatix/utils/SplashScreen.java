/*
 * Shows a full-screen splash dialog over an activity and hides it later, from native code or from
 * JavaScript. The dialog and its activity are held in static fields, so there is one splash per
 * process and the JavaScript hide() can find it without being given an activity. The activity is
 * held weakly, so a finished activity can still be collected. Creating, showing and dismissing all
 * run on the activity's UI thread.
 */
package com.vallatix.utils;

import android.app.Activity;
import android.app.Dialog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.vallatix.R;

import java.lang.ref.WeakReference;

public class SplashScreen extends ReactContextBaseJavaModule {
    private ReactContext mReactContext;
    private static Dialog mSplashDialog;
    private static WeakReference<Activity> mActivity;

    public SplashScreen(ReactApplicationContext context) {
        super(context);
        mReactContext = context;
    }

    public static void show(final Activity activity, final int themeResId) {
        if (activity == null) return;

        // A splash still shown by an earlier show() is hidden from its own activity first.
        final Activity previous = mActivity == null ? null : mActivity.get();
        // Set before the runnable runs, so a hide() called right after show() targets this
        // activity.
        mActivity = new WeakReference<>(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    if (previous != null) hide(previous);
                    mSplashDialog = new Dialog(activity, themeResId);
                    mSplashDialog.setContentView(R.layout.activity_splash);
                    mSplashDialog.setCancelable(false);

                    if (!mSplashDialog.isShowing()) {
                        mSplashDialog.show();
                    }
                }
            }
        });
    }

    public static void show(final Activity activity) {
        show(activity, R.style.SplashTheme);
    }

    public static void hide(Activity activity) {
        if (activity == null) {
            if (mActivity == null) return;
            activity = mActivity.get();
        }
        // Nothing is hidden when there is neither an argument nor a still-live stored activity.
        if (activity == null) return;

        final Activity activityToHide = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSplashDialog != null && mSplashDialog.isShowing()) {
                    // Dismissing is skipped on a finishing or destroyed activity, but the field is
                    // cleared either way.
                    if (!activityToHide.isFinishing() && !activityToHide.isDestroyed()) {
                        mSplashDialog.dismiss();
                    }
                    mSplashDialog = null;
                }
            }
        });
    }

    @ReactMethod
    public void hide() {
        Activity activity = getCurrentActivity();
        hide(activity);
    }

    @Override
    public String getName() {
        return "SplashScreen";
    }
}
