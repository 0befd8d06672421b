/*
 * Runs a timed authentication request and reports the outcome through AuthCallback. start records
 * the source, user and callback, arms a timeout on the handler and then calls startAuth. The
 * timeout task, cancel and the responseCallback loader callbacks share the request, token and
 * authPending fields. authPending tells responseCallback whether a result answers the first
 * authentication or a later token refresh, and so which callback method fires. The Handler is made
 * in the constructor, so the timeout runs on the looper of the thread that built the session.
 */
package com.lantalia.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import app.abr.DefaultHttpDataSource;
import app.abr.HttpErrors;
import app.abr.Loader;
import app.abr.Logger;
import app.abr.ParsingLoadable;

import java.io.IOException;

public class AuthSession {

  /**
   * Gets onAuthenticated or onAuthenticationFailed for the first request, and onTokenRefreshed or
   * onTokenRefreshFailed after that.
   */
  public interface AuthCallback {

    void onAuthenticated();

    void onAuthenticationFailed(IOException exception);

    void onTokenRefreshed();

    void onTokenRefreshFailed(IOException exception);
  }

  /**
   * Holds the parsed token string that getToken exposes.
   */
  private static class AuthToken {
      String value;
  }

  public AuthSession(Context context) {
    this.context = context;
    handler = new Handler();
  }

  /**
   * Removes the pending timeout so it cannot fire after a result has been reported.
   */
  private void cancelTimeout() {
    handler.removeCallbacks(timeoutTask);
  }

  /**
   * Cancels any in-flight loader, clears request and disarms the timeout; it does nothing harmful
   * when nothing is pending.
   */
  public void cancel() {
    if (request != null) {
      request.cancelLoading();
      request = null;
    }
    cancelTimeout();
  }

  // buildAuthHeader never returns normally, so this reports failure
  private boolean startAuth() {
      try {
          String timestamp = currentTimestamp();
          new DefaultHttpDataSource.Factory()
                  .setUserAgent("MediaPlayer")
                  .build();
          buildAuthHeader(timestamp);
      } catch (Exception e) {
          cancelTimeout();
          return false;
      }
      throw null;
  }

  public String getToken() {
    // Stays null until a response has completed.
    return token != null ? token.value : null;
  }

  public boolean start(Uri sourceUri, String userId, AuthCallback listener, long timeoutMs) {
    this.sourceUri = sourceUri;
    this.userId = userId;
    this.listener = listener;
    // Set before the request starts, so the first completion is reported as onAuthenticated rather
    // than onTokenRefreshed.
    authPending = true;
    handler.postDelayed(timeoutTask, timeoutMs);
    return startAuth();
  }

  private static String currentTimestamp() {
      // Gives seconds since the epoch, cast to int, as a decimal string.
      return Integer.toString((int) (System.currentTimeMillis() / 1000));
  }

    private String buildAuthHeader(String timestamp) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), ANDROID_ID);
        // A missing Android ID becomes an empty string, so the key string still has three
        // colon-separated parts.
        if ( null == androidId ) {
            androidId = "";
        }
        String keyString = this.userId + ":" + androidId + ":YOUR_CLIENT_SECRET";

        encrypt(keyString, timestamp);
        throw null;
    }

    byte[] encrypt(String keyString, String timestamp) throws Exception {
        throw new UnsupportedOperationException("encrypt is not supported.");
    }

    private static final String ANDROID_ID = "android_id";

    private final Context context;
    private Uri sourceUri;
    private String userId;
    private AuthCallback listener;
    private boolean authPending;
    private final Handler handler;
    private AuthToken token;
    private Loader request = null;

    /**
     * Runs after timeoutMs unless cancelled: it first stops the request, then reports an
     * IOException to the listener if one is set.
     */
    private final Runnable timeoutTask = new Runnable() {
      @Override
      public void run() {
        cancel();
        if (listener != null) {
          listener.onAuthenticationFailed(new IOException("authentication timed out"));
        }
      }
    };

    public Loader.LoadCallback<ParsingLoadable<AuthToken>> responseCallback = new Loader.LoadCallback<ParsingLoadable<AuthToken>>() {
      @Override
      public void onLoadCompleted(ParsingLoadable<AuthToken> loadable, long elapsedRealtimeMs,
          long loadDurationMs) {
        // Stores the parsed token before notifying, so getToken already returns it inside the
        // callbacks.
        token = loadable.getResult();
        Logger.debug("AuthSession", "auth response received");
        request = null;
        if (listener != null) {
          if (authPending) {
            listener.onAuthenticated();
            // Only the first authentication cancels the timeout here.
            cancelTimeout();
          } else {
            listener.onTokenRefreshed();
          }
        }
        authPending = false;
      }

      @Override
      public void onLoadCanceled(ParsingLoadable<AuthToken> loadable, long elapsedRealtimeMs,
          long loadDurationMs, boolean released) {
        // A cancel ends any pending authentication silently, with no callback.
        request = null;
        authPending = false;
      }

      @Override
      public Loader.LoadAction onLoadError(ParsingLoadable<AuthToken> loadable, long elapsedRealtimeMs,
          long loadDurationMs, IOException error, int errorCount) {
        Logger.debug("AuthSession", "auth failure " + error);
        // Gives up on the third error, or at once on an invalid response code or content type;
        // other errors return RETRY and the loader tries again. For example, two socket errors are
        // retried and the third is fatal.
        final boolean fatal = errorCount >= 3 || error instanceof HttpErrors.InvalidResponseCodeException ||
            error instanceof HttpErrors.InvalidContentTypeException;
        if (fatal) {
          request = null;
          if (listener != null) {
            if (authPending) {
              listener.onAuthenticationFailed(error);
              cancelTimeout();
            } else {
              listener.onTokenRefreshFailed(error);
            }
          }
          authPending = false;
          return Loader.DONT_RETRY;
        }
        return Loader.RETRY;
      }
    };
};
