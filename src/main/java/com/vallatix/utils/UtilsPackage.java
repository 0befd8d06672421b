/*
 * Registers four native modules with React Native, each built with the same React context, and no
 * view managers.
 */
package com.vallatix.utils;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UtilsPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Arrays.asList gives a fixed-size list, so callers can't add to it; the explicit type
    // argument makes its element type NativeModule.
    return Arrays.<NativeModule>asList(
      new NativeUtil(reactContext),
      new PreventScreenshot(reactContext),
      new SplashScreen(reactContext),
      new FBAudienceNetworkHelper(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return new ArrayList<>();
  }
}
