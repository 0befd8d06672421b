// Stand-in for the Braze SDK's deep link action.
package com.braze.ui.actions;

import android.net.Uri;
import android.os.Bundle;

import com.appboy.enums.Channel;

public class UriAction {
    final Uri mUri;
    final Bundle mExtras;
    final boolean mUseWebView;
    final Channel mChannel;

    public UriAction(Uri uri, Bundle extras, boolean useWebView, Channel channel) {
        mUri = uri;
        mExtras = extras;
        mUseWebView = useWebView;
        mChannel = channel;
    }

    public Uri getUri() {
        return mUri;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
