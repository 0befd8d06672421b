/*
 * Connects React calls to the downloader held by the application object. It starts downloads and
 * license renewals, reports the total downloaded size and removes downloads. Each removal request
 * is stored by kind, with the caller's promise and the URIs still pending. onDownloadRemoved
 * strikes each removed URI from every pending list and resolves a promise once its list empties.
 * Download changes go to one optional callback set from outside, and the manager registers itself
 * as the downloader's listener when it is built.
 */
package com.vallatix.audioplayer

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.lantalia.media.download.Downloader
import com.vallatix.MainApplication

internal class AudioDownloadManager(private val context: ReactApplicationContext,
                           private val player: IAudioPlayerControl) : Downloader.Listener {
    private var downloadChangeCallback: ((Uri, Downloader.DownloadStatus?, Int, Exception?) -> Unit)? = null
    /**
     * Holds at most one pending request per kind; the second element shrinks as removals are
     * reported.
     */
    private val removeRequests = HashMap<RemoveType, Pair<Promise, MutableList<Uri>>>()

    private enum class RemoveType {
        All,
        Selected
    }

    init {
        // downloader is a getter with no backing field, so reading it before its declaration
        // works; it fetches the application's downloader on each access.
        this.downloader.addListener(this)
    }

    public val downloader: Downloader
        get() = (context.applicationContext as MainApplication).downloader

    public fun setDownloadChangeCallback(value: ((Uri, Downloader.DownloadStatus?, Int, Exception?) -> Unit)?) {
        downloadChangeCallback = value
    }

    /**
     * Sums bytesDownloaded over all downloads except those in state 5 (being removed); for
     * example, 1000 and 500 bytes plus a state-5 entry gives 1500.0.
     */
    public fun getSizeOfDownloadedFiles(): Double {
        var size = 0.0
        val downloadList = this.downloader.downloadList
        for (status in downloadList.values) {
            if (status.state != 5 ) {
                size += status.bytesDownloaded.toDouble()
            }
        }
        return size
    }

    public fun clearFiles(promise: Promise) {
        if (removeRequests.containsKey(RemoveType.All)) {
            // Only one clear-all request may be pending; a second is rejected.
            promise.reject(Exception("ALREADY REQUESTED"))
            return
        }
        val allSet = downloader.downloadList
        // Skips only the current item's URI, and only while it is playing, so the track in use
        // keeps its file.
        val removeSet = allSet.filterNot {
            it.key.toString() == player.getCurrentPlayItem()?.mediaUrl && player.isPlaying()
        }

        // With nothing to remove, the promise resolves at once and the loop below does nothing;
        // otherwise onDownloadRemoved resolves it later.
        if (removeSet.isEmpty()) {
            promise.resolve(null)
        } else {
            removeRequests[RemoveType.All] = Pair(promise, removeSet.keys.toMutableList())
        }

        for((uri, status) in removeSet) {
            removeDownload(uri)
        }
    }

    public fun removeFiles(promise: Promise, listFiles: List<String>) {
        if (removeRequests.containsKey(RemoveType.Selected)) {
            promise.reject(Exception("ALREADY REQUESTED"))
            return
        }
        // Keeps only URIs that have a download not already in state 5, so unknown or
        // already-removing files don't hold the promise open.
        val removeList = listFiles
            .map { Uri.parse(it) }
            .filter {
                val status = downloader.getDownloadStatus(it)
                status != null && status.state != 5
            }.toMutableList()

        if (removeList.isEmpty()) {
            promise.resolve(null)
        } else {
            // A copy is registered before removals start, so each removal callback finds the
            // pending list and leaves the one iterated here alone.
            removeRequests[RemoveType.Selected] = Pair(promise, removeList.toMutableList())
            for (uri in removeList) {
                removeDownload(uri)
            }
        }
    }

    public fun removeDownload(uri: Uri) {
        downloader.removeDownload(context,
            AudioDownloadService::class.java, uri, false)
    }

    public fun startDownload(playItem: PlayItem): Boolean {
        if (playItem.isValidItem()) {
            val config = AudioConfiguration.createConfiguration(AudioConfiguration.ConfigurationType.Download,)

            downloader.startDownload(
                context,
                Uri.parse(playItem.mediaUrl),
                null,
                null,
                if (playItem.customData != null) AudioConfiguration.widevineUuid else null,
                if (playItem.customData != null) AudioConfiguration.licenseServer else null,
                null,
                playItem.customData,
                config,
                Downloader.AUDIO_ONLY_TRACK_SELECTOR,
                AudioDownloadService::class.java
            )
            return true
        } else {
            return false
        }
    }

    /**
     * Returns true when a download was started or the fallback ran, and false when a download
     * already exists in another state.
     */
    public fun startDownloadIfNeeded(item: PlayItem, fallbackStream: (() -> Unit)? ): Boolean {
        val downloadStatus = this.downloader.getDownloadStatus(Uri.parse(item?.mediaUrl))
        val state = downloadStatus?.state
        if (state == null || state == 4 || state == 5) { // no download yet, state 4, or being removed
            // An invalid item can't be downloaded, so the caller's fallback runs instead.
            if (!startDownload(item)) {
                fallbackStream?.invoke()
            }
            return true
        } else if (state == 3) { // protected download: flag an unavailable license
            if (downloadStatus?.isProtected == true && downloadStatus?.licenseStatus?.isAvailable != true) {
                item.expiredLicense = true
            }
        }
        return false
    }

    /**
     * Unlike startDownload, always passes the UUID and license server, and hands the result to the
     * optional callback.
     */
    public fun renewLicense(item: PlayItem, callback: ((Uri, Int, Exception?) -> Unit)?) {
        val updateListener = object : Downloader.LicenseListener {
            public override fun onLicenseUpdated(uri: Uri, errorCode: Int, e: Exception?) {
                callback?.invoke(uri, errorCode, e)
            }
        }

        val config = AudioConfiguration.createConfiguration(AudioConfiguration.ConfigurationType.Download)

        downloader.renewLicense(
            context,
            Uri.parse(item.mediaUrl),
            null,
            AudioConfiguration.widevineUuid,
            AudioConfiguration.licenseServer,
            null,
            item.customData,
            config,
            updateListener,
            AudioDownloadService::class.java
        )
    }

    /**
     * Strikes the URI from every pending list, so a clear-all and a selected request sharing a URI
     * both advance; finished kinds are removed after the loop so the map isn't changed while it is
     * being iterated.
     */
    public override fun onDownloadRemoved(status: Downloader.DownloadStatus) {
        val completedTypes = ArrayList<RemoveType>()
        for (entry in removeRequests.entries) {
            entry.value.second.remove(status.uri)
            if (entry.value.second.isEmpty()) {
                entry.value.first.resolve(null)
                completedTypes.add(entry.key)
            }
        }
        for (type in completedTypes) {
            removeRequests.remove(type)
        }
    }

    public override fun onDownloadChanged(
        contentUri: Uri,
        status: Downloader.DownloadStatus?,
        reason: Int,
        e: Exception?
    ) {
        downloadChangeCallback?.invoke(contentUri, status, reason, e)
    }
}
