/*
 * Defines the callbacks a listener receives for playback state, position jumps, dropped frames,
 * video size, errors and media loads, together with the value types passed to them. Every callback
 * takes an EventTime as its first argument, and the four load callbacks also pair a LoadEventInfo
 * with a MediaLoadData. PositionInfo, Format and VideoSize take their values from app.abr objects
 * when constructed. All of their fields are final, so a listener sees values fixed at
 * construction.
 */
package com.lantalia.media;

import android.net.Uri;

import app.abr.FormatInfo;
import app.abr.Player;

import java.io.IOException;

public interface AnalyticsListener {

    /**
     * Timing context for one event: the realtime clock, the window index, the playback position
     * when the event happened and now, and the amount of media buffered.
     */
    final class EventTime {
        public final long realtimeMs;
        public final int windowIndex;
        public final long eventPlaybackPositionMs;
        public final long currentPlaybackPositionMs;
        public final long totalBufferedDurationMs;

        public EventTime(long realtimeMs, int windowIndex, long eventPlaybackPositionMs,
                         long currentPlaybackPositionMs, long totalBufferedDurationMs) {
            this.realtimeMs = realtimeMs;
            this.windowIndex = windowIndex;
            this.eventPlaybackPositionMs = eventPlaybackPositionMs;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
            this.totalBufferedDurationMs = totalBufferedDurationMs;
        }
    }

    final class PositionInfo {
        public final Object windowUid;
        public final int windowIndex;
        public final Object periodUid;
        public final int periodIndex;
        public final long positionMs;
        public final long contentPositionMs;

        /**
         * Package-private, so only code in this package builds one. Each field is copied from the
         * given Player.PositionInfo at construction.
         */
        PositionInfo(Player.PositionInfo p) {
            this.windowUid = p.windowUid;
            this.windowIndex = p.windowIndex;
            this.periodUid = p.periodUid;
            this.periodIndex = p.periodIndex;
            this.positionMs = p.positionMs;
            this.contentPositionMs = p.contentPositionMs;
        }
    }

    final class LoadEventInfo {
        public final Uri uri;
        public final long elapsedRealtimeMs;
        public final long loadDurationMs;
        public final long bytesLoaded;

        public LoadEventInfo(Uri uri, long elapsedRealtimeMs, long loadDurationMs,
                             long bytesLoaded) {
            this.uri = uri;
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.loadDurationMs = loadDurationMs;
            this.bytesLoaded = bytesLoaded;
        }

        /**
         * Reports the duration in seconds by dividing the milliseconds by 1000.0, so a 2500 ms
         * load of 4096 bytes prints as "4096b / 2.5s".
         */
        @Override
        public String toString() {
            return "LoadEventInfo(" + uri +
                    ", " + bytesLoaded + "b / " + (loadDurationMs / 1000.0) + "s)";
        }
    }

    final class MediaLoadData {
        public final int dataType;
        public final int trackType;
        public final Format trackFormat;
        public final int trackSelectionReason;

        public final Object trackSelectionData;
        public final long mediaStartTimeMs;
        public final long mediaEndTimeMs;

        /**
         * Still set by the constructor and kept public, even though marked deprecated.
         */
        @Deprecated public final long chunkIndex;

        public MediaLoadData(int dataType, int trackType, app.abr.Format trackFormat,
                             int trackSelectionReason, Object trackSelectionData,
                             long chunkIndex, long mediaStartTimeMs, long mediaEndTimeMs) {
            this.dataType = dataType;
            this.trackType = trackType;
            // A null source format stays null. Otherwise its bitrate is copied into a new Format,
            // so readers must null-check trackFormat.
            this.trackFormat = null == trackFormat ? null : new Format(trackFormat);
            this.trackSelectionReason = trackSelectionReason;
            this.trackSelectionData = trackSelectionData;
            this.chunkIndex = chunkIndex;
            this.mediaStartTimeMs = mediaStartTimeMs;
            this.mediaEndTimeMs = mediaEndTimeMs;
        }

        /**
         * Prints only the data and track type codes. Format, timing and selection fields are left
         * out.
         */
        @Override
        public String toString() {
            return "MediaLoadData(data=" + dataType +" track=" + trackType + ")";
        }
    }

    final class Format {
        /** The average bitrate, or -1 if unknown. */
        public final int averageBitrate;

        /**
         * The peak bitrate, or -1 if unknown.
         */
        public final int peakBitrate;

        /**
         * Both ternaries yield br on either branch, so averageBitrate and peakBitrate always equal
         * the source bitrate. For example, 800000 gives 800000 for both, and -1 gives -1 for both.
         */
        Format(app.abr.Format f) {
            int br = f.bitrate;
            this.averageBitrate = br != -1 ? br : -1;
            this.peakBitrate = br == -1 ? -1 : br;
        }
    }

    final class VideoSize {
        public final int width;
        public final int height;
        public final int unappliedRotationDegrees;
        public final float pixelWidthHeightRatio;

        /**
         * Copies dimensions, rotation and pixel aspect ratio straight from the FormatInfo, with no
         * checks or conversion.
         */
        VideoSize(FormatInfo fi) {
            width = fi.width;
            height = fi.height;
            unappliedRotationDegrees = fi.unappliedRotationDegrees;
            pixelWidthHeightRatio = fi.pixelWidthHeightRatio;
        }
    }

    void onPlaybackStateChanged(EventTime eventTime, int state);
    void onIsPlayingChanged(EventTime eventTime, boolean isPlaying);
    void onPositionDiscontinuity(EventTime eventTime, PositionInfo oldPosition,
                                 PositionInfo newPosition, int reason);
    void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs);
    void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize);
    void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason);
    void onPlayerError(EventTime eventTime, int errorCode, Exception cause);

    void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo,
                       MediaLoadData mediaLoadData);

    void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo,
                         MediaLoadData mediaLoadData);

    void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo,
                        MediaLoadData mediaLoadData);

    /**
     * Carries the failing IOException, a numeric error code and whether the load was cancelled
     * alongside the usual load data.
     */
    void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                     IOException error, int errorCode, boolean wasCancelled);

    void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData);
}
