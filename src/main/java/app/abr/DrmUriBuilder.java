/*
 * Builds a copy of a URI that carries a device token query parameter taken from DrmBridge, and can
 * first rewrite an IPv4 host into a bracketed IPv6 literal under the NAT64 prefix. addDeviceToken
 * applies both steps to one Uri.Builder, and toNat64Host does the address conversion. The host
 * rewrite runs only when useNat64 returns true.
 */
package app.abr;

import android.net.Uri;

import java.io.IOException;

public class DrmUriBuilder {

  private static final String TOKEN_PARAM = "token";
  private static final String NAT64 = "64:FF9B::";
  private static final String TAG = "SkDrmUtil";

  private static boolean useNat64() {
    return false;
  }

  public static Uri addDeviceToken(Uri uri) throws IOException {
    Uri.Builder uriBuilder = uri.buildUpon();
    if (useNat64()) {
      // Rewrite an IPv4 host to its NAT64 form.
      String nat64Host = toNat64Host(uri.getHost());
      if (nat64Host != null) {
        uriBuilder.authority(nat64Host + (uri.getPort() != -1 ? (":" + uri.getPort()) : ""));
      }
    }
    if (uri.getQueryParameter(TOKEN_PARAM) == null) {
      // only append token if not already present
      try {
        uriBuilder.appendQueryParameter(TOKEN_PARAM, DrmBridge.getDeviceInfo());
      } catch (DrmBridge.DrmException e) {
        Logger.error(TAG, "getDeviceInfo failed with " + e.getErrorCode(), e);
        // The failure is logged with its error code and then rethrown, so no URI is returned when
        // a token was missing and could not be fetched.
        throw e;
      }
    }
    return uriBuilder.build();
  }

  private static String toNat64Host(String ipv4) {
    String[] octets = ipv4.split("\\.");
    if (octets == null || octets.length != 4) {
      // not an ipv4 host
      return null;
    }
    try {
      int[] values = new int[octets.length];
      for (int i = 0; i < octets.length; i++) {
        values[i] = Integer.parseInt(octets[i]);
        if (values[i] < 0 || values[i] > 255) {
          // not an ipv4 host
          return null;
        }
      }
      return String.format("[" + NAT64 + "%02X%02X:%02X%02X]", values[0], values[1], values[2], values[3]);
    } catch (Exception e) {
      // not a numeric ipv4 host
      return null;
    }
  }
}
