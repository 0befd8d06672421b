package com.vallatix.receiver;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.appboy.enums.Channel;
import com.braze.push.BrazeNotificationUtils;
import com.braze.support.BrazeLogger;
import com.braze.support.StringUtils;
import com.braze.ui.BrazeDeeplinkHandler;
import com.braze.ui.actions.UriAction;
import com.braze.ui.support.UriUtils;

/**
 * Handles Braze push broadcasts; opened notifications are reformatted and forwarded
 * either to a web deep link or to the main activity.
 */

public class AppboyBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = BrazeLogger.getBrazeLogTag(AppboyBroadcastReceiver.class);

  /**
   * The Intent is from Braze
   * We will format it for the react side
   */
  private Bundle formatNotification(Intent intent) {
    // Precondition: the intent carries extras; every field below is read from this bundle.
    Bundle bundle = intent.getExtras();

    // "a" is the push message, and "t" is the push title
    // "nid" is the tag
    // "sd" is the sound string

    // Find the fields we need in Bundle form so they are consistent with iOS
    Bundle notification = new Bundle();

    // We indicate it is an Appboy notification
    notification.putBoolean("_ab", true);

    // tag 
    notification.putInt("id", bundle.getInt("nid"));

    // title
    notification.putString("title", bundle.getString("t"));

    // body
    notification.putString("message", bundle.getString("a"));

    // additional data object
    Bundle data = new Bundle();

    // sound
    // this is the sound string
    if (intent.hasExtra("sd")) {
      data.putString("sound", bundle.getString("sd"));
    }

    // visibility & importance
    // get the visibility string, an int
    String vsInt = bundle.getString("ab_vs");
    // default is private
    String visibility = "private";
    // "ab_vs" must be numeric or parseInt throws out of onReceive. Any value but secret or public,
    // including VISIBILITY_PRIVATE, stays "private".
    if (StringUtils.isNullOrEmpty(vsInt) == false) {
      int vs = Integer.parseInt(vsInt);
      if (vs == Notification.VISIBILITY_SECRET) {
        visibility = "secret";
      } else if (vs == Notification.VISIBILITY_PUBLIC) {
        visibility = "public";
      }
    }
    data.putString("visibility", visibility);

    String pInt = bundle.getString("p");
    String priority = "default";
    // Any other value maps to "default". Non-numeric "p" throws like "ab_vs".
    if (StringUtils.isNullOrEmpty(pInt) == false) {
      int p = Integer.parseInt(pInt);
      if (p == NotificationCompat.PRIORITY_MIN) {
        priority = "min";
      } else if (p == NotificationCompat.PRIORITY_LOW) {
        priority = "low";
      } else if (p == NotificationCompat.PRIORITY_HIGH) {
        priority = "high";
      } else if (p == NotificationCompat.PRIORITY_MAX) {
        priority = "max";
      }
    }
    data.putString("priority", priority);

    // category
    if (intent.hasExtra("ab_ct")) {
      data.putString("category", bundle.getString("ab_ct"));
    }

    // largeIconUrl
    // ab_li is a URL
    if (intent.hasExtra("ab_li")) {
      data.putString("largeIconUrl", bundle.getString("ab_li"));
    }
    
    // deeplink
    String deeplink = intent.getStringExtra("uri");
    if (!StringUtils.isNullOrBlank(deeplink)) {
      BrazeLogger.d(TAG, "Found a deep link " + deeplink);
      // Only the string "true", in any case, enables the web view; a missing extra gives false.
      Boolean useWebView = Boolean.valueOf("true".equalsIgnoreCase(intent.getStringExtra("ab_use_webview")));
      BrazeLogger.d(TAG, "Use webview set to: " + useWebView);

      data.putString("deeplink", deeplink);
      data.putBoolean("useWebView", useWebView);
    }

    // data extra
    Bundle extra = bundle.getBundle("extra");
    if (extra != null) {

      // Pass back all of the extra data that Appboy provided
      for (String key : extra.keySet()) {

        // replace the appboy image url key with something more evocative within React
        if (key.equals("appboy_image_url")) {
          data.putString("bigPictureUrl", extra.getString(key));
        }
        else {
          data.putString(key, extra.getString(key));
        }
      }
    }

    notification.putBundle("data", data);

    return notification;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String pushReceivedAction = "com.braze.push.intent.NOTIFICATION_RECEIVED";
    String notificationOpenedAction = "com.braze.push.intent.NOTIFICATION_OPENED";
    String notificationDeletedAction = "com.braze.push.intent.NOTIFICATION_DELETED";

    String action = intent.getAction();

    Log.d(TAG, String.format("Received intent with action %s", action));
    // Received and deleted broadcasts are only logged; only opened notifications act.
    if (pushReceivedAction.equals(action)) {
      Log.d(TAG, "Received push notification.");
      if (BrazeNotificationUtils.isUninstallTrackingPush(intent.getExtras())) {
        Log.d(TAG, "Received uninstall tracking push");
      }
    } else if (notificationOpenedAction.equals(action)) {
      Bundle notification = formatNotification(intent);
      Bundle data = notification.getBundle("data");
      String deeplink = data.getString("deeplink");
      // False when no deep link was found, because getBoolean defaults to false.
      Boolean useWebView = data.getBoolean("useWebView");

      if (StringUtils.isNullOrBlank(deeplink) || !deeplink.matches("^(?i)https?://.*$") || useWebView == true) {
        // Anything but a plain web deep link opens the main activity with the notification bundle
        context.startActivity(UriUtils.getMainActivityIntent(context, notification));
      } else {
        // Plain http or https link with the web view off: Braze opens it, passing the notification
        // bundle along.
        UriAction uriAction = BrazeDeeplinkHandler.getInstance().createUriActionFromUrlString(deeplink, notification, useWebView, Channel.PUSH);
        BrazeDeeplinkHandler.getInstance().gotoUri(context, uriAction);
      }

    } else if (notificationDeletedAction.equals(action)) {
      Log.d(TAG, "Received push notification deleted intent.");
    } else {
      Log.d(TAG, String.format("Ignoring intent with unsupported action %s", action));
    }
  }
}
