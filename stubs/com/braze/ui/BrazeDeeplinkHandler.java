// Stand-in for the Braze SDK's deep link handler: opens a link in the app that handles it.
package com.braze.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appboy.enums.Channel;
import com.braze.ui.actions.UriAction;

public class BrazeDeeplinkHandler {
    private static final BrazeDeeplinkHandler sInstance = new BrazeDeeplinkHandler();

    public static BrazeDeeplinkHandler getInstance() {
        return sInstance;
    }

    public UriAction createUriActionFromUrlString(String url, Bundle extras, boolean openInWebView, Channel channel) {
        return new UriAction(Uri.parse(url), extras, openInWebView, channel);
    }

    /**
     * This stub ignores the web view flag, unlike Braze, which opens such links in its web view
     * activity.
     */
    public void gotoUri(Context context, UriAction uriAction) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uriAction.getUri());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (uriAction.getExtras() != null) {
            intent.putExtras(uriAction.getExtras());
        }
        context.startActivity(intent);
    }
}
