/*
 * Offers an initializeFlipper hook whose body is empty; calling it does nothing.
 */
package com.vallatix;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }

}
