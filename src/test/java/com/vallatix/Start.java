package com.vallatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.facebook.FacebookSdk;
import com.facebook.react.HostConsole;
import com.google.firebase.messaging.RemoteMessage;
import com.vallatix.audioplayer.mediacontrol.MediaControlService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The app's start: plays the phone (Robolectric) and the React Native host. It launches MainActivity,
 * then reads console lines (see README) and prints what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  private String watched = "";
  private int broadcastsSeen;

  @Test
  public void console() throws Exception {
    // The phone's part: binding to MediaControlService reaches the service that the manifest declares.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaControlService.class),
      Robolectric.buildService(MediaControlService.class).create().get().onBind(new Intent()));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    HostConsole console = new HostConsole(((MainApplication) app).getReactNativeHost().getReactInstanceManager());
    console.command("push", json -> Robolectric.buildService(RSMessagingService.class).create().get()
      .onMessageReceived(new RemoteMessage(bundle(new JSONObject(json)))));
    console.command("broadcast", argument -> {
      String[] parts = argument.split(" ", 2);
      Intent intent = new Intent(parts[0]).setPackage(app.getPackageName());
      intent.putExtras(bundle(new JSONObject(parts.length > 1 ? parts[1] : "{}")));
      app.sendBroadcast(intent);
    });
    console.command("inapp", json -> {
      JSONObject message = new JSONObject(json);
      System.out.println("in-app message " + BrazeInAppMessageManager.getInstance().addInAppMessage(() -> message));
    });
    // Time passes for the app's own threads (loads, downloads) as for its main looper, in steps of 10 ms.
    console.command("wait", ms -> {
      for (long left = Long.parseLong(ms); left > 0; left -= 10) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
        runServices();
      }
    });
    System.out.println("started " + activity.getClass().getSimpleName());
    report();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      try {
        console.handle(line);
      } catch (Exception e) {
        System.out.println("bad line: " + e);
      }
      report();
    }
  }

  /** Runs what the code posted and started, and prints what a person would see change. */
  private void report() {
    shadowOf(Looper.getMainLooper()).idle();
    runServices();
    java.util.List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
      System.out.println("broadcast " + broadcasts.get(broadcastsSeen).getAction() + " extras " + keys(broadcasts.get(broadcastsSeen).getExtras()));
    }
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("activity " + (intent.getComponent() != null ? intent.getComponent().getShortClassName()
        : intent.getAction() + " " + intent.getData()) + " extras " + keys(intent.getExtras()));
    }
    String now = "splash " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? "shown" : "hidden")
      + ", screenshots " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0 ? "blocked" : "allowed")
      + (FacebookSdk.getDataProcessingOptions() == null ? "" : ", facebook data processing options " + Arrays.toString(FacebookSdk.getDataProcessingOptions()));
    if (!now.equals(watched)) {
      System.out.println(now);
      watched = now;
    }
  }

  private void runServices() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      System.out.println("service " + intent.getComponent().getShortClassName());
      Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends android.app.Service> serviceClass(Intent intent) {
    try {
      return (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String keys(Bundle extras) {
    return extras == null ? "[]" : new java.util.TreeSet<>(extras.keySet()).toString();
  }

  private static Bundle bundle(JSONObject json) throws Exception {
    Bundle bundle = new Bundle();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = json.get(key);
      if (value instanceof JSONObject) {
        bundle.putBundle(key, bundle((JSONObject) value));
      } else if (value instanceof Integer) {
        bundle.putInt(key, (Integer) value);
      } else {
        bundle.putString(key, String.valueOf(value));
      }
    }
    return bundle;
  }
}
