/*
 * Abstract started service that a subclass completes with a Downloader and a notification builder.
 * The static send methods put each request in an Intent under an action and an extra key and start
 * the service; onStartCommand passes the extra to the matching DownloadManager call. After every
 * command, every manager change and each interval on the main-thread handler, updateForeground
 * either shows a notification for the current downloads or stops the service. onCreate obtains the
 * manager and registers the listener that onDestroy removes, so commands depend on it having run.
 */
package com.lantalia.media.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.abr.Download;
import app.abr.DownloadManager;
import app.abr.DownloadRequest;
import app.abr.LicenseRenewalAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the add, remove and license renewal requests it is started with to the Downloader's
 * DownloadManager, and runs in the foreground with a progress notification while downloads are
 * under way; it stops once none is.
 */
public abstract class DownloadService extends Service {

    /**
     * Actions and extra keys are shared by the senders and onStartCommand; changing one side alone
     * makes requests go unmatched or lose their payload.
     */
    private static final String ACTION_ADD_DOWNLOAD = "com.lantalia.media.download.ADD_DOWNLOAD";
    private static final String ACTION_REMOVE_DOWNLOAD = "com.lantalia.media.download.REMOVE_DOWNLOAD";
    private static final String ACTION_RENEW_LICENSE = "com.lantalia.media.download.RENEW_LICENSE";
    private static final String KEY_DOWNLOAD_REQUEST = "download_request";
    private static final String KEY_CONTENT_ID = "content_id";
    private static final String KEY_LICENSE_RENEWAL = "license_renewal";

    private final int foregroundNotificationId;
    private final long updateIntervalMs;
    private final String channelId;
    private final int channelNameResId;
    private final int channelDescriptionResId;
    /**
     * Bound to the main looper, so the periodic refresh runs on the main thread whichever thread
     * scheduled it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can find and cancel the pending refresh.
     */
    private final Runnable updateRunnable = this::updateForeground;
    private DownloadManager downloadManager;

    private final DownloadManager.Listener managerListener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(DownloadManager manager, Download download, Exception exception) {
            updateForeground();
        }

        @Override
        public void onDownloadRemoved(DownloadManager manager, Download download) {
            updateForeground();
        }

        // License updates leave the notification as it is.
        @Override
        public void onLicenseUpdated(DownloadManager manager, Download download) {
        }
    };

    protected DownloadService(int foregroundNotificationId, long updateIntervalMs, String channelId,
                              int channelNameResId, int channelDescriptionResId) {
        this.foregroundNotificationId = foregroundNotificationId;
        this.updateIntervalMs = updateIntervalMs;
        this.channelId = channelId;
        this.channelNameResId = channelNameResId;
        this.channelDescriptionResId = channelDescriptionResId;
    }

    public static void sendAddDownload(Context context, Class<? extends DownloadService> clazz,
                                       DownloadRequest request, boolean foreground) {
        start(context, new Intent(context, clazz).setAction(ACTION_ADD_DOWNLOAD)
                .putExtra(KEY_DOWNLOAD_REQUEST, request), foreground);
    }

    public static void sendRemoveDownload(Context context, Class<? extends DownloadService> clazz,
                                          String id, boolean foreground) {
        start(context, new Intent(context, clazz).setAction(ACTION_REMOVE_DOWNLOAD)
                .putExtra(KEY_CONTENT_ID, id), foreground);
    }

    public static void sendRenewLicense(Context context, Class<? extends DownloadService> clazz,
                                        LicenseRenewalAction action, boolean foreground) {
        start(context, new Intent(context, clazz).setAction(ACTION_RENEW_LICENSE)
                .putExtra(KEY_LICENSE_RENEWAL, action), foreground);
    }

    /**
     * The foreground flag only matters from API 26, where a service started this way must call
     * startForeground soon; onStartCommand always reaches updateForeground.
     */
    private static void start(Context context, Intent intent, boolean foreground) {
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Makes the notification channel; the notification itself is first asked for by a start command. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(channelNameResId),
                    NotificationManager.IMPORTANCE_LOW);
            // A description resource id of 0 means no description is set.
            if (channelDescriptionResId != 0) {
                channel.setDescription(getString(channelDescriptionResId));
            }
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        downloadManager = getDownloader().getDownloadManager();
        downloadManager.addListener(managerListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action makes no manager call but still refreshes the
        // foreground state.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_ADD_DOWNLOAD.equals(action)) {
            downloadManager.addDownload(intent.getParcelableExtra(KEY_DOWNLOAD_REQUEST));
        } else if (ACTION_REMOVE_DOWNLOAD.equals(action)) {
            downloadManager.removeDownload(intent.getStringExtra(KEY_CONTENT_ID));
        } else if (ACTION_RENEW_LICENSE.equals(action)) {
            downloadManager.renewLicense(intent.getParcelableExtra(KEY_LICENSE_RENEWAL));
        }
        updateForeground();
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the queued refresh and unregisters, so neither the handler nor the manager calls
        // this instance after it is destroyed.
        handler.removeCallbacks(updateRunnable);
        downloadManager.removeListener(managerListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    protected abstract Downloader getDownloader();

    protected abstract Notification getNotification(List<Downloader.DownloadStatus> downloads);

    /** Shows the progress of the current downloads, again each interval, or stops when there are none. */
    private void updateForeground() {
        // Clearing first keeps at most one refresh queued, whether this call came from the
        // runnable, a listener or a command.
        handler.removeCallbacks(updateRunnable);
        List<Download> current = downloadManager.getCurrentDownloads();
        if (current.isEmpty()) {
            // With nothing in progress the notification is removed and the service stops; no
            // refresh is posted, which ends the loop.
            stopForeground(true);
            stopSelf();
            return;
        }
        List<Downloader.DownloadStatus> statuses = new ArrayList<>();
        for (Download download : current) {
            statuses.add(new Downloader.DownloadStatus(download));
        }
        // Reusing the same id replaces the shown notification with fresh progress.
        startForeground(foregroundNotificationId, getNotification(statuses));
        // With updateIntervalMs at 1000, the progress is redrawn about once a second while
        // downloads remain.
        handler.postDelayed(updateRunnable, updateIntervalMs);
    }
}
