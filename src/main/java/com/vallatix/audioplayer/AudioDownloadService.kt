/*
 * Foreground download service for the application's shared downloader, showing one progress
 * notification for all downloads. buildProgressNotification folds the status list into a title, an
 * average percentage and an indeterminate flag. buildNotification then writes these onto the
 * single builder made in onCreate.
 */
package com.vallatix.audioplayer

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.lantalia.media.download.DownloadService
import com.lantalia.media.download.Downloader
import com.vallatix.MainApplication
import com.vallatix.R

class AudioDownloadService : DownloadService(1, 1000L, "audio_download_channel", R.string.download_notification_channel_name, 0) {

    /**
     * Set in onCreate; getNotification relies on it being created first.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder

    override public fun onCreate() {
        super.onCreate()
        notificationBuilder = NotificationCompat.Builder(applicationContext, "audio_download_channel")
    }

    override fun getDownloader(): Downloader {
        // The same downloader instance the manager reads, so the service and the manager see one
        // download list.
        return (getApplicationContext() as MainApplication).getDownloader()
    }

    override fun getNotification(downloads: List<Downloader.DownloadStatus>): Notification {
        return buildProgressNotification(applicationContext, notificationBuilder, downloads)
    }

    companion object {
        private val NULL_STRING_ID = 0

        private fun buildProgressNotification(context: Context,
            builder: NotificationCompat.Builder,
            downloads: List<Downloader.DownloadStatus>): Notification {
            var totalPercentage = 0f
            var allDownloadPercentageUnknown = true
            var haveDownloadedBytes = false
            var downloadTaskCount = 0
            var haveRemoveTask = false
            for (status in downloads) {
                if (status.state == 5) { // being removed
                    haveRemoveTask = true
                } else if (status.state == 7 || status.state == 2) {
                    val percentage = status.percentDownloaded
                    // -1 marks an unknown percentage; such a download still counts in
                    // downloadTaskCount, so 40 and unknown gives (40 / 2) = 20.
                    if (percentage != -1f) {
                        totalPercentage += percentage
                        allDownloadPercentageUnknown = false
                    }
                    haveDownloadedBytes = haveDownloadedBytes or (status.bytesDownloaded > 0L)
                    downloadTaskCount++
                }
            }
            val titleStringId: Int
            if (downloadTaskCount > 0) {
                titleStringId = R.string.download_downloading
            } else if (haveRemoveTask) {
                titleStringId = R.string.download_removing
            } else {
                // NULL_STRING_ID makes buildNotification set a null title.
                titleStringId = NULL_STRING_ID
            }

            val progress =
                if (downloadTaskCount > 0) (totalPercentage / downloadTaskCount).toInt() else 0

            // With active downloads, the bar is indeterminate only when no percentage is known but
            // some bytes arrived; with no bytes it shows 0. With no active downloads, it is always
            // indeterminate.
            val indeterminate: Boolean
            if (downloadTaskCount > 0) {
                indeterminate = allDownloadPercentageUnknown && haveDownloadedBytes
            } else {
                indeterminate = true
            }
            // Passes no content intent and no message, a maximum of 100, ongoing true and showWhen
            // false.
            return buildNotification(
                context,
                builder,
                R.drawable.download,  /* contentIntent= */
                null,  /* message= */
                null,
                titleStringId,
                100,
                progress,
                indeterminate,  /* ongoing= */
                true,
                /* showWhen= */
                false
            )
        }

        private fun buildNotification(
            context: Context,
            builder: NotificationCompat.Builder,
            smallIcon: Int,
            contentIntent: PendingIntent?,
            message: String?,
            titleStringId: Int,
            maxProgress: Int,
            currentProgress: Int,
            indeterminateProgress: Boolean,
            ongoing: Boolean,
            showWhen: Boolean
        ): Notification {
            // The one builder is reused, so every field is set on each call; passing null clears
            // the title, intent or style left from the previous notification.
            builder.setSmallIcon(smallIcon)
            builder.setContentTitle(
                if (titleStringId == NULL_STRING_ID) null else context.getResources()
                    .getString(titleStringId)
            )
            builder.setContentIntent(contentIntent)
            builder.setStyle(if (message != null) NotificationCompat.BigTextStyle().bigText(message) else null)
            builder.setProgress(maxProgress, currentProgress, indeterminateProgress)
            builder.setOngoing(ongoing)
            builder.setShowWhen(showWhen)
            return builder.build()
        }
    }
}
