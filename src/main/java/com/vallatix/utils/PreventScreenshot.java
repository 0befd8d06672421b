/*
 * Lets JavaScript turn screenshot blocking on or off for the current activity by adding or
 * clearing FLAG_SECURE on its window. Both methods post the change to the UI thread, and the
 * activity is looked up when the runnable runs, so a call made while no activity is current does
 * nothing.
 */
package com.vallatix.utils;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class PreventScreenshot extends ReactContextBaseJavaModule {

  public PreventScreenshot(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "PreventScreenshot";
  }

  @ReactMethod
  public void disable() {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Activity activity = getCurrentActivity();
        if (activity == null) return;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
    });
  }

  @ReactMethod
  public void enable() {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Activity activity = getCurrentActivity();
        if (activity == null) return;
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
    });
  }
}
