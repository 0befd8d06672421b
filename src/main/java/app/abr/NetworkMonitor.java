/*
 * Reports the current network as a small integer by asking ConnectivityManager for the active
 * network and, for cellular networks, mapping the radio subtype to a generation. One instance
 * serves the whole process and holds the application context, so callers may pass any context.
 * Each call queries afresh, and nothing is cached between calls.
 */
package app.abr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's current network type: 0 unknown, 1 offline, 2 wifi, 3 2G, 4 3G, 5 4G,
 * 6 other cellular, 7 ethernet, 8 other, 9 5G.
 */
public final class NetworkMonitor {
    private static NetworkMonitor instance;

    private final Context context;

    private NetworkMonitor(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads calling it first cannot create two instances.
     */
    public static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            // The application context lives as long as the process, so keeping it in a static
            // field holds on to no activity.
            instance = new NetworkMonitor(context.getApplicationContext());
        }
        return instance;
    }

    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        try {
            info = cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            // without the network state permission the type stays unknown
            return 0;
        }
        // No active network, or one that is not connected, reads as offline (1), not unknown.
        if (info == null || !info.isConnected()) {
            return 1;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_ETHERNET:
                return 7;
            case ConnectivityManager.TYPE_MOBILE:
                return mobileType(info.getSubtype());
            default:
                return 8;
        }
    }

    private static int mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 3;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 4;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 5;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 9;
            // Subtypes not listed here count as other cellular (6).
            default:
                return 6;
        }
    }
}
