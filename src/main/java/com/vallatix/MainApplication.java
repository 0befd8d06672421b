/*
 * Acts as the React Native application. It owns one ReactNativeHost whose native packages are the
 * utilities and audio player packages, and it lazily builds a single shared Downloader. At
 * start-up it wires Flipper and a Braze in-app message listener to that same host.
 */
package com.vallatix;

import android.app.Application;

import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.lantalia.media.download.Downloader;
import com.vallatix.utils.UtilsPackage;
import com.vallatix.audioplayer.AudioPlayerPackage;

import java.util.ArrayList;
import java.util.List;

import app.abr.UserAgent;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      List<ReactPackage> packages = new ArrayList<>();
      packages.add(new UtilsPackage());
      packages.add(new AudioPlayerPackage());
      return packages;
    }
  };

  private Downloader downloader;

  /** The one Downloader of the app; its downloads are kept under the app's files directory. */
  public synchronized Downloader getDownloader() {
    // Built on the first call and reused after that; the method is synchronized, so two threads
    // arriving together can't each build one.
    if (downloader == null) {
      downloader = new Downloader(this, getFilesDir().getAbsolutePath(), UserAgent.resolveUserAgent(this));
    }
    return downloader;
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Both calls go through getReactNativeHost, so they share the single host field created with
    // the application.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    BrazeInAppMessageManager.getInstance()
      .setCustomInAppMessageManagerListener(new RSInAppMessageManagerListener(getReactNativeHost()));
  }
}
