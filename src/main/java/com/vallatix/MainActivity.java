/*
 * Shows the splash screen during creation and, on each resume, tells the React instance manager
 * that this activity is the host in front.
 */
package com.vallatix;

import android.app.Activity;
import android.os.Bundle;

import com.vallatix.utils.SplashScreen;

public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen.show(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager().onHostResume(this);
  }
}
