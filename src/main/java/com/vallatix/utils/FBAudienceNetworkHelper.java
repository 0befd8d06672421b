/*
 * Exposes one JavaScript method, under the module name FBAudienceNetworkHelper, that sets the
 * Facebook SDK's data processing options.
 */
package com.vallatix.utils;

import com.facebook.FacebookSdk;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class FBAudienceNetworkHelper extends ReactContextBaseJavaModule {

  public FBAudienceNetworkHelper(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void setDataProcessingOptions() {
    // An empty array passes no data processing options at all.
    FacebookSdk.setDataProcessingOptions(new String[] {});
  }

  @Override
  public String getName() {
    return "FBAudienceNetworkHelper";
  }
}
