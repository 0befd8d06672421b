/*
 * Launches MainActivity under Robolectric before each test and drives the app's React Native
 * modules, push service, notification-open receiver and in-app message manager. Results are
 * checked through recorded promises, the shadow application's started activities and broadcasts,
 * and captured standard output. Events bound for JavaScript show up as lines the host prints, so
 * System.out is redirected into a buffer for each test and restored afterwards. Work that modules
 * post to the main looper takes effect only after idle().
 */
package com.vallatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.InAppMessageOperation;
import com.facebook.FacebookSdk;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.vallatix.utils.FBAudienceNetworkHelper;
import com.vallatix.utils.NativeUtil;
import com.vallatix.utils.PreventScreenshot;
import com.vallatix.utils.SplashScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The app's start and its own modules, receivers and listeners, as MainApplication joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final PrintStream stdout = System.out;
  private MainActivity activity;

  @Before
  public void start() {
    // Redirected before the activity is built, so output printed during start is captured as well.
    // Autoflush makes each println reach out at once.
    System.setOut(new PrintStream(out, true));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void restore() {
    System.setOut(stdout);
  }

  @SuppressWarnings("unchecked")
  private <T extends NativeModule> T module(Class<T> type) {
    // Finds the module instance the running React host holds, by class rather than by name; if
    // none matches, the AssertionError names the class.
    for (NativeModule module : ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules()) {
      if (type.isInstance(module)) return (T) module;
    }
    throw new AssertionError(type);
  }

  /**
   * Keeps every promise outcome in call order: resolved values, reject codes or bare throwables.
   * One Recorder can therefore serve several calls and be checked as a single list.
   */
  private static class Recorder implements Promise {
    final List<Object> results = new ArrayList<>();
    @Override public void resolve(Object value) { results.add(value); }
    @Override public void reject(String code, Throwable throwable) { results.add(code); }
    @Override public void reject(Throwable throwable) { results.add(throwable); }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void startShowsSplashAndRegistersModules() {
    // The splash dialog is up straight after setup, before any hide call.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("NativeUtil", module(NativeUtil.class).getName());
    assertEquals(activity, ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getCurrentActivity());
  }

  @Test
  public void nativeUtilConstantsSettingsAndIntent() {
    NativeUtil nativeUtil = module(NativeUtil.class);
    Map<String, Object> constants = nativeUtil.getConstants();
    assertEquals("production", constants.get("ServiceEnvironment"));
    assertEquals("Unknown", constants.get("InstallationSource"));
    assertTrue((Float) constants.get("WindowHeight") > 0);
    // SoftMenuBarEnabled is tied to the height: it is true exactly when SoftMenuBarHeight is above
    // 0.
    assertEquals((Float) constants.get("SoftMenuBarHeight") > 0, constants.get("SoftMenuBarEnabled"));

    Recorder promise = new Recorder();
    nativeUtil.isNotificationEnabled(promise);
    nativeUtil.openAppSetting(promise);
    // Both calls have already resolved with true, one each, when the next line reads the list.
    assertEquals(List.of(true, true), promise.results);
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.parse("package:com.vallatix"), settings.getData());

    activity.getIntent().setData(Uri.parse("vallatix://story/1"));
    nativeUtil.clearIntentData();
    // clearIntentData replaces the activity intent's data with Uri.EMPTY rather than null.
    assertEquals(Uri.EMPTY, activity.getIntent().getData());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void grayScaleOfServedImageAndRejectionOfBadUrl() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    // Opaque pure red, 4 by 4, so a gray result must bring its channels together.
    red.eraseColor(0xFFFF0000);
    red.compress(Bitmap.CompressFormat.PNG, 100, png);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/img.png", exchange -> {
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    try {
      Recorder promise = new Recorder();
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      module(NativeUtil.class).convertImageToGrayScale(base + "/img.png", promise);
      module(NativeUtil.class).convertImageToGrayScale(base + "/none.png", promise);
      // The results are read right after both calls with no idle or wait, so both promises have
      // settled by then, in call order.
      String uri = (String) promise.results.get(0);
      assertTrue(uri.startsWith("data:image/png;base64,"));
      byte[] bytes = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
      int pixel = BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(1, 1);
      // Red and green of the decoded pixel may differ by at most 8, which the original 255 red and
      // 0 green would fail.
      assertEquals((pixel >> 16) & 0xFF, (pixel >> 8) & 0xFF, 8);
      // The missing path is rejected with this code string rather than with a throwable.
      assertEquals("Failed to convert the image", promise.results.get(1));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void preventScreenshotSetsAndClearsSecureFlag() {
    module(PreventScreenshot.class).enable();
    // The flag change is posted to the main looper and shows only after idle.
    idle();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    module(PreventScreenshot.class).disable();
    idle();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void splashHides() {
    module(SplashScreen.class).hide();
    idle();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void facebookDataProcessingOptionsAreEmpty() {
    module(FBAudienceNetworkHelper.class).setDataProcessingOptions();
    assertEquals(0, FacebookSdk.getDataProcessingOptions().length);
  }

  private static RemoteMessage push(String... keyValues) {
    Bundle data = new Bundle();
    // Takes alternating keys and values; an odd count runs past the array on the last key.
    for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
    return new RemoteMessage(data);
  }

  @Test
  public void brazePushGoesToBrazeAndOtherPushToJavaScript() {
    RSMessagingService service = Robolectric.buildService(RSMessagingService.class).create().get();
    // A push carrying _ab is rebroadcast with the NOTIFICATION_RECEIVED action and is not printed
    // as a JavaScript event.
    service.onMessageReceived(push("_ab", "true", "t", "Title"));
    assertEquals("com.braze.push.intent.NOTIFICATION_RECEIVED", shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertFalse(out.toString().contains("remoteNotificationReceived"));
    service.onMessageReceived(push("foo", "bar"));
    // A plain push adds no broadcast, so the count stays at 1. It is printed with its data as a
    // JSON string nested under dataJSON.
    assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    assertTrue(out.toString().contains("event remoteNotificationReceived {\"dataJSON\":\"{\\\"foo\\\":\\\"bar\\\"}\"}"));
  }

  private Intent opened(String uri) {
    // Limited to the app's package so its own receiver gets it. The idle lets that receiver run
    // before the started activity is taken.
    Intent intent = new Intent("com.braze.push.intent.NOTIFICATION_OPENED").setPackage("com.vallatix");
    intent.putExtra("t", "Title").putExtra("a", "Body").putExtra("nid", 7).putExtra("p", "1").putExtra("uri", uri);
    app.sendBroadcast(intent);
    idle();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void openedNotificationGoesToWebLinkOrMainActivity() {
    Intent web = opened("https://example.com/story");
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals(Uri.parse("https://example.com/story"), web.getData());
    assertEquals("Title", web.getStringExtra("title"));

    // This local hides the app field only inside this test; opened still uses the field.
    Intent app = opened("vallatix://story/1");
    assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
    // An app-scheme link opens MainActivity with the link and a priority of high in its data
    // bundle, while the web link above opened ACTION_VIEW with the title as an extra.
    assertEquals("vallatix://story/1", app.getBundleExtra("data").getString("deeplink"));
    assertEquals("high", app.getBundleExtra("data").getString("priority"));
  }

  @Test
  public void inAppMessageBecomesJavaScriptEvent() throws Exception {
    JSONObject message = new JSONObject().put("message", "Welcome");
    // The manager hands the message on as a JavaScript event and returns DISCARD for it.
    assertEquals(InAppMessageOperation.DISCARD, BrazeInAppMessageManager.getInstance().addInAppMessage(() -> message));
    assertTrue(out.toString().contains("event inAppMessageReceived {\"inAppMessage\":\"{\\\"message\\\":\\\"Welcome\\\"}\"}"));
  }
}
