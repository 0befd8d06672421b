/*
 * A console harness rather than an ordinary test: main runs the single JUnit test, which launches
 * MainActivity under Robolectric and registers commands on a HostConsole for actions of the phone
 * or a person. It then reads command lines from standard input until end of input or quit. After
 * start and after every line, report() runs the main looper and any started services, then prints
 * new broadcasts, started activities and a status line when it changes. The Notifications shadow
 * prints posted notifications, so the output is a log of visible effects. Simulated time moves
 * only through looper idling and the wait command.
 */
package com.vallatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.WindowManager;

import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.facebook.FacebookSdk;
import com.facebook.react.HostConsole;
import com.google.firebase.messaging.RemoteMessage;
import com.vallatix.audioplayer.mediacontrol.MediaControl;
import com.vallatix.audioplayer.mediacontrol.MediaControlService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's start: plays the phone (Robolectric) and the React Native host. It launches MainActivity,
 * then reads console lines (see README) and prints what the app does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.Notifications.class)
public class Start {
  /** The phone's notification service: prints each notification the app posts, changes or cancels. */
  @Implements(NotificationManager.class)
  public static class Notifications extends ShadowNotificationManager {
    /**
     * Last printed text per notification id, shared by all instances. The tag is ignored, so two
     * tags with one id share an entry.
     */
    private static final Map<Integer, String> shown = new HashMap<>();

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
      super.notify(tag, id, notification);
      List<CharSequence> buttons = new ArrayList<>();
      for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
        buttons.add(action.title);
      }
      // Title plus button labels. put returns the previous text for the id, so only a changed
      // notification is printed and an unchanged re-post stays silent.
      String now = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " buttons " + buttons;
      if (!now.equals(shown.put(id, now))) {
        System.out.println("notification " + id + " " + now);
      }
    }

    @Implementation
    @Override
    protected void cancel(String tag, int id) {
      super.cancel(tag, id);
      // Only ids that were printed as shown get a cancelled line.
      if (shown.remove(id) != null) {
        System.out.println("notification " + id + " cancelled");
      }
    }
  }

  public static void main(String[] args) {
    // Runs Start itself through JUnitCore so the Robolectric runner and the shadow apply. It
    // prints each failure's trace and exits with 1 if any test failed.
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  /**
   * Last status line printed; it starts empty so the first report always prints.
   */
  private String watched = "";
  /**
   * How many entries of the shadow's ever-growing broadcast list have already been printed.
   */
  private int broadcastsSeen;

  @Test
  public void console() throws Exception {
    // The phone's part: binding to MediaControlService reaches the service that the manifest declares.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaControlService.class),
      Robolectric.buildService(MediaControlService.class).create().get().onBind(new Intent()));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    HostConsole console = new HostConsole(((MainApplication) app).getReactNativeHost().getReactInstanceManager());
    // push takes a JSON object whose fields become the RemoteMessage data, handed to a newly
    // created RSMessagingService.
    console.command("push", json -> Robolectric.buildService(RSMessagingService.class).create().get()
      .onMessageReceived(new RemoteMessage(bundle(new JSONObject(json)))));
    console.command("broadcast", argument -> {
      // broadcast takes an action, then optionally one space and a JSON object of extras, with
      // empty extras when no JSON is given. The limit of 2 keeps spaces inside the JSON intact.
      String[] parts = argument.split(" ", 2);
      Intent intent = new Intent(parts[0]).setPackage(app.getPackageName());
      intent.putExtras(bundle(new JSONObject(parts.length > 1 ? parts[1] : "{}")));
      app.sendBroadcast(intent);
    });
    console.command("inapp", json -> {
      JSONObject message = new JSONObject(json);
      // Prints the operation the in-app manager returns for the message.
      System.out.println("in-app message " + BrazeInAppMessageManager.getInstance().addInAppMessage(() -> message));
    });
    // A person taps a button of the app's notification: its pending intent is sent.
    console.command("tap", title -> {
      for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
        for (Notification.Action action : posted.getNotification().actions == null ? new Notification.Action[0] : posted.getNotification().actions) {
          // The first action with exactly that title across all active notifications is sent;
          // later matches are ignored.
          if (action.title.toString().equals(title)) {
            action.actionIntent.send();
            return;
          }
        }
      }
      System.out.println("no notification button " + title);
    });
    // The lock screen or a headset: a controller on the app's session token and its transport controls.
    console.command("session", argument -> {
      MediaSessionCompat session = MediaControl.Companion.getInstance().getSession();
      // Rewired on every session command, since the session is fetched afresh each time.
      systemSessionService(session);
      MediaControllerCompat.TransportControls controls = new MediaControllerCompat(app, session.getSessionToken()).getTransportControls();
      String[] parts = argument.split(" ");
      switch (parts[0]) {
        case "play" -> controls.play();
        case "pause" -> controls.pause();
        case "stop" -> controls.stop();
        case "next" -> controls.skipToNext();
        case "previous" -> controls.skipToPrevious();
        case "fastForward" -> controls.fastForward();
        case "rewind" -> controls.rewind();
        // seekTo needs a number after it; a missing or non-numeric value throws.
        case "seekTo" -> controls.seekTo(Long.parseLong(parts[1]));
        default -> System.out.println("session takes play, pause, stop, next, previous, fastForward, rewind or seekTo <ms>");
      }
    });
    // The phone's audio focus: the change goes to the listener of the app's last focus request.
    console.command("focus", change -> shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
      .onAudioFocusChange(Map.of("gain", AudioManager.AUDIOFOCUS_GAIN, "loss", AudioManager.AUDIOFOCUS_LOSS,
        "lossTransient", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT).get(change)));
    // Time passes for the app's own threads (loads, downloads) as for its main looper, in steps of 10 ms.
    console.command("wait", ms -> {
      // Each step sleeps 10 ms of real time for the app's own threads and advances the looper the
      // same amount, the last step only by the remainder. For example, wait 25 gives looper steps
      // of 10, 10 and 5 ms. Services started in between run at each step.
      for (long left = Long.parseLong(ms); left > 0; left -= 10) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
        runServices();
      }
    });
    System.out.println("started " + activity.getClass().getSimpleName());
    report();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Stops at end of input or on a line that reads quit after trimming. Any exception from a line
    // is printed instead of ending the session, and report runs after every line, bad ones
    // included.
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
    // The looper runs first so posted work can start services, broadcast or open activities before
    // those are collected.
    shadowOf(Looper.getMainLooper()).idle();
    runServices();
    java.util.List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    // Only broadcasts past broadcastsSeen are printed, since the shadow keeps every one ever sent.
    for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
      System.out.println("broadcast " + broadcasts.get(broadcastsSeen).getAction() + " extras " + keys(broadcasts.get(broadcastsSeen).getExtras()));
    }
    // Started activities are consumed as they are printed. An explicit intent shows its class's
    // short name, an implicit one its action and data.
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("activity " + (intent.getComponent() != null ? intent.getComponent().getShortClassName()
        : intent.getAction() + " " + intent.getData()) + " extras " + keys(intent.getExtras()));
    }
    // Rebuilt each time but printed only when it differs from watched. Null Facebook options leave
    // that part out.
    String now = "splash " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? "shown" : "hidden")
      + ", screenshots " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0 ? "blocked" : "allowed")
      + (FacebookSdk.getDataProcessingOptions() == null ? "" : ", facebook data processing options " + Arrays.toString(FacebookSdk.getDataProcessingOptions()));
    if (!now.equals(watched)) {
      System.out.println(now);
      watched = now;
    }
  }

  /** The phone's media session service: the session token's controller hands each transport control to the session. */
  private static void systemSessionService(MediaSessionCompat session) {
    // Reflection reads the session's callback stub and swaps the token's binder for one that calls
    // the stub directly with this process id and uid. A MediaControllerCompat on the token then
    // reaches the session callback without a system session service.
    MediaSession.CallbackStub callback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
    int processId = Process.myPid();
    int userId = Process.myUid();
    ReflectionHelpers.setField(session.getSessionToken().getToken(), "mBinder", new ISessionController.Default() {
      @Override public void play(String packageName) { callback.onPlay(packageName, processId, userId); }
      @Override public void pause(String packageName) { callback.onPause(packageName, processId, userId); }
      @Override public void stop(String packageName) { callback.onStop(packageName, processId, userId); }
      @Override public void next(String packageName) { callback.onNext(packageName, processId, userId); }
      @Override public void previous(String packageName) { callback.onPrevious(packageName, processId, userId); }
      @Override public void fastForward(String packageName) { callback.onFastForward(packageName, processId, userId); }
      @Override public void rewind(String packageName) { callback.onRewind(packageName, processId, userId); }
      @Override public void seekTo(String packageName, long position) { callback.onSeekTo(packageName, processId, userId, position); }
    });
  }

  private void runServices() {
    // Drains started services one at a time: each is created with its intent, given one start
    // command with start id 1, then the looper idles. A service started meanwhile is picked up by
    // this same loop.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      System.out.println("service " + intent.getComponent().getShortClassName());
      Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends android.app.Service> serviceClass(Intent intent) {
    try {
      // The class comes from the intent's explicit component; a name that doesn't load becomes
      // IllegalStateException.
      return (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String keys(Bundle extras) {
    // Key names are sorted so the printed order is stable; null extras print as [].
    return extras == null ? "[]" : new java.util.TreeSet<>(extras.keySet()).toString();
  }

  /**
   * Nested objects become nested bundles, Integer values ints, and everything else its string
   * form. So {"n":1,"on":true} holds int 1 and the string true, and a number too large for int is
   * stored as text.
   */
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
