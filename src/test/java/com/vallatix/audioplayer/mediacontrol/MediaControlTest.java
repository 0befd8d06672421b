/*
 * Tests MediaControl's media session, playback notification and button handling, and
 * AudioFocusListener, against Robolectric shadows. A fake player records each pause, resume and
 * stop in calls. The SystemSession shadow keeps the metadata that the session publishes. start
 * clears MediaControl's static instance, registers MediaControlService's binder for binding, and
 * then calls createInstance. Emitted events are printed to stdout, which is redirected into out
 * and checked as text. restore puts stdout back and clears the instance again.
 */
package com.vallatix.audioplayer.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.vallatix.audioplayer.IAudioPlayerControl;
import com.vallatix.audioplayer.PlayItem;
import com.vallatix.audioplayer.PlayItemKt;
import com.vallatix.audioplayer.PlaybackState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Media session, playback notification, media buttons and audio focus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaControlTest.SystemSession.class)
public class MediaControlTest {
  /** The phone's media session service: keeps the metadata that the app's session publishes. */
  @Implements(MediaSession.class)
  public static class SystemSession {
    /**
     * Static because Robolectric makes the shadow instances; holds the metadata that any session
     * set most recently.
     */
    static MediaMetadata published;

    /**
     * Takes the place of the framework's setMetadata, so only the metadata is kept.
     */
    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
      published = metadata;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final ReactApplicationContext context = new ReactApplicationContext(app);
  private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final PrintStream stdout = System.out;
  private final List<String> calls = new ArrayList<>();
  /**
   * The value the fake player returns from isPlaying.
   */
  private boolean playing = true;
  private final IAudioPlayerControl player = new IAudioPlayerControl() {
    @Override public void pause() { calls.add("pause"); }
    @Override public void resume() { calls.add("resume"); }
    @Override public void stop(boolean silent) { calls.add("stop " + silent); }
    @Override public PlayItem getCurrentPlayItem() { return null; }
    @Override public boolean isPlaying() { return playing; }
  };
  private MediaControlService service;
  private MediaControl control;
  private PlayItem item;

  @Before
  public void start() throws Exception {
    System.setOut(new PrintStream(out, true));
    // One MediaControl per process: each test starts from none, as a new process would.
    Field instance = MediaControl.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // The phone's part: binding to MediaControlService reaches the service that the manifest declares.
    service = Robolectric.buildService(MediaControlService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaControlService.class), service.onBind(new Intent()));
    // Created after the binder is registered, so a bind made by MediaControl reaches the service.
    control = MediaControl.Companion.createInstance(context, player);
    // An item with a null cover URL.
    item = playItem(JSONObject.NULL);
  }

  private static PlayItem playItem(Object coverUrl) throws Exception {
    // The duration of 90.5 is in seconds.
    return PlayItemKt.toPlayItem((ReadableMap) Arguments.fromJson(new JSONObject("{\"storyId\":7,\"title\":\"Chapter 1\",\"artist\":\"Ann\","
        + "\"mediaUrl\":\"http://127.0.0.1/a.wav\",\"duration\":90.5,\"startOffset\":0,\"customData\":null,\"immediatePlay\":true}").put("coverUrl", coverUrl)));
  }

  @After
  public void restore() throws Exception {
    System.setOut(stdout);
    // Every app now makes its AudioPlayerModule's MediaControl: the next test's app must find none.
    Field instance = MediaControl.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private static void idle() {
    // Runs every queued main-looper task without moving the clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Notification shown() {
    // null once the notification with control's id has been cancelled.
    return shadowOf(notifications).getNotification(control.getNotificationId());
  }

  @Test
  public void setNowPlayingFillsSessionAndShowsNotificationInForeground() {
    control.setNowPlaying(item);
    idle();
    MediaMetadataCompat metadata = MediaMetadataCompat.fromMediaMetadata(SystemSession.published);
    assertEquals("Chapter 1", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    assertEquals("Ann", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    // 90.5 s becomes 90500 ms.
    assertEquals(90500, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
    assertEquals("audiobook_control", shown().getChannelId());
    // After setNowPlaying alone, the third action, the play/pause button, reads Play.
    assertEquals("Play", shown().actions[2].title);
    // The same notification is also the service's foreground notification.
    assertEquals(control.getNotificationId(), shadowOf(service).getLastForegroundNotificationId());
  }

  @Test
  public void coverJobShowsTheNotificationBesideNowPlaying() throws Exception {
    File cover = File.createTempFile("cover", ".png");
    cover.deleteOnExit();
    try (FileOutputStream png = new FileOutputStream(cover)) {
      // A small 4×2 PNG used as the cover file.
      Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    }
    PlayItem covered = playItem(cover.toURI().toString());
    // Each item's artwork job shows the same builder from its own thread while this one shows it.
    for (int i = 0; i < 100; i++) {
      // The 100 calls start artwork jobs that race to show the notification.
      control.setNowPlaying(covered);
    }
    // Waits up to 20 s for a job to set the large icon, and stops as soon as one has.
    for (long deadline = System.currentTimeMillis() + 20000; shown().getLargeIcon() == null && System.currentTimeMillis() < deadline; ) {
      Thread.sleep(10);
    }
    assertNotNull(shown().getLargeIcon());
    // The button still reads Play after the artwork jobs have shown the notification.
    assertEquals("Play", shown().actions[2].title);
  }

  @Test
  public void updatePlaybackSetsPlayingStateAndPosition() {
    control.setNowPlaying(item);
    item.setPlaybackState(PlaybackState.Playing);
    item.setProgress(5000);
    // A Playing item at progress 5000 sets the session to playing at 5000 ms and turns the button
    // to Pause.
    control.updatePlayback(item);
    PlaybackStateCompat state = control.getSession().getController().getPlaybackState();
    assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
    assertEquals(5000, state.getPosition());
    assertEquals("Pause", shown().actions[2].title);
  }

  @Test
  public void buttonsHeadsetAndSessionSeekEmitPlayerActions() throws Exception {
    control.setNowPlaying(item);
    for (Notification.Action action : shown().actions) {
      // Fires every notification action once.
      action.actionIntent.send();
    }
    // A headset pause key, then a noisy-audio broadcast. The check below expects pause exactly
    // twice across all events.
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    // A controller's seek, as the system hands it to the app's session.
    MediaSession.CallbackStub system = ReflectionHelpers.getField(control.getSession().getMediaSession(), "mCbStub");
    // A seek to 90500 ms, sent from a caller's package; the event reports the position in seconds,
    // 90.5.
    system.onSeekTo("com.android.systemui", 0, 0, 90500);
    idle();
    String events = out.toString();
    for (String action : new String[] {"previousTrack", "seekBackward", "play", "seekForward", "nextTrack", "pause"}) {
      assertTrue(action, events.contains("event onPlayerActionTriggered {\"action\":\"" + action + "\"}"));
    }
    // split with limit -1 keeps the trailing empty piece, so the number of pieces minus one counts
    // every occurrence.
    assertEquals(2, events.split("\"pause\"", -1).length - 1);
    assertTrue(events.contains("event onPlayerActionTriggered {\"action\":\"seek\",\"position\":90.5}"));
    // Every receiver the code registered must have been registered as not exported.
    for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
      assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags);
    }
  }

  @Test
  public void focusLossPausesAndTransientLossResumes() {
    AudioFocusListener focus = new AudioFocusListener(context, player);
    focus.requestAudioFocus();
    // The listener that AudioFocusListener passed with its focus request.
    AudioManager.OnAudioFocusChangeListener listener =
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    // A transient loss pauses and the next gain resumes. A full loss pauses, and the gain after it
    // brings no resume.
    assertEquals(List.of("pause", "resume", "pause"), calls);
  }

  @Test
  public void stopControlHidesNotificationAndStopsPlayer() {
    control.setNowPlaying(item);
    // stopControl(true) cancels the notification, drops the session and passes true to the
    // player's stop.
    control.stopControl(true);
    assertNull(shown());
    assertNull(control.getSession());
    assertEquals(List.of("stop true"), calls);
  }
}
