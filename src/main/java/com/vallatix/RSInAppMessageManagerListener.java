/*
 * Routes in-app messages to JavaScript instead of letting them display natively. Before a message
 * would appear, it is serialized to a JSON string and, if a React context is running, emitted as
 * an inAppMessageReceived event while the native display is discarded; otherwise display is
 * deferred.
 */
package com.vallatix;

import com.braze.models.inappmessage.IInAppMessage;
import com.braze.ui.inappmessage.InAppMessageOperation;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RSInAppMessageManagerListener implements
  IInAppMessageManagerListener {
  private final ReactNativeHost mReactNativeHost;

  public RSInAppMessageManagerListener(final ReactNativeHost reactNativeHost) {
    mReactNativeHost = reactNativeHost;
  }

  @Override
  public InAppMessageOperation beforeInAppMessageDisplayed(
    IInAppMessage inAppMessage
  ) {
    final WritableMap map = new WritableNativeMap();
    map.putString("inAppMessage", inAppMessage.forJsonPut().toString());

    final ReactContext reactContext = mReactNativeHost
      .getReactInstanceManager()
      .getCurrentReactContext();
    if (reactContext != null) {
      DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      eventEmitter.emit("inAppMessageReceived", map);
      return InAppMessageOperation.DISCARD;
    }
    // A null context means no JavaScript listener can receive the event yet, so the message is
    // kept for later rather than dropped.
    return InAppMessageOperation.DISPLAY_LATER;
  }
}
