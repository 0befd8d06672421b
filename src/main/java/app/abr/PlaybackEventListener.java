/*
 * Receives player events, each stamped with an EventTime snapshot taken when it happened. Most
 * callbacks have empty default bodies, so implementers override only what they need. Nine have no
 * body and must be implemented: dropped frames, downstream format, player error, position
 * discontinuity, load start, completion, cancellation and error, and play-when-ready changes.
 * onEvents delivers a batch as an EventTimeMap keyed by event flag. Several deprecated callbacks
 * sit beside newer ones that take different arguments.
 */
package app.abr;

import android.util.SparseArray;

import com.google.common.base.Objects;

import java.io.IOException;
import java.util.List;

public interface PlaybackEventListener {

    /** Timeline and position information at the time of an event. */
    final class EventTime {
        /**
         * Holds ten immutable values: a realtime stamp, two groups of timeline, window, period and
         * position, and the total buffered duration.
         */
        public EventTime(
                long realtimeMs,
                Timeline timeline,
                int windowIndex,
                MediaSource.MediaPeriodId mediaPeriodId,
                long eventPlaybackPositionMs,
                Timeline currentTimeline,
                int currentWindowIndex,
                MediaSource.MediaPeriodId currentMediaPeriodId,
                long currentPlaybackPositionMs,
                long totalBufferedDurationMs) {
            this.realtimeMs = realtimeMs;
            this.timeline = timeline;
            this.windowIndex = windowIndex;
            this.mediaPeriodId = mediaPeriodId;
            this.eventPlaybackPositionMs = eventPlaybackPositionMs;
            this.currentTimeline = currentTimeline;
            this.currentWindowIndex = currentWindowIndex;
            this.currentMediaPeriodId = currentMediaPeriodId;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
            this.totalBufferedDurationMs = totalBufferedDurationMs;
        }

        public final long realtimeMs;
        public final Timeline timeline;
        public final int windowIndex;
        public final MediaSource.MediaPeriodId mediaPeriodId;
        public final long eventPlaybackPositionMs;
        public final Timeline currentTimeline;
        public final int currentWindowIndex;
        public final MediaSource.MediaPeriodId currentMediaPeriodId;
        public final long currentPlaybackPositionMs;
        public final long totalBufferedDurationMs;

        /**
         * Equal only to another instance of exactly this class with all ten fields equal;
         * primitives compare with == and objects compare null-safely.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || EventTime.class != o.getClass()) {
                return false;
            }

            EventTime eventTime = (EventTime) o;
            return realtimeMs == eventTime.realtimeMs
                    && windowIndex == eventTime.windowIndex
                    && eventPlaybackPositionMs == eventTime.eventPlaybackPositionMs
                    && currentWindowIndex == eventTime.currentWindowIndex
                    && currentPlaybackPositionMs == eventTime.currentPlaybackPositionMs
                    && totalBufferedDurationMs == eventTime.totalBufferedDurationMs
                    && Objects.equal(timeline, eventTime.timeline)
                    && Objects.equal(mediaPeriodId, eventTime.mediaPeriodId)
                    && Objects.equal(currentTimeline, eventTime.currentTimeline)
                    && Objects.equal(currentMediaPeriodId, eventTime.currentMediaPeriodId);
        }

        /**
         * Hashes the same ten fields that equals compares, so equal instances hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(
                    realtimeMs,
                    timeline,
                    windowIndex,
                    mediaPeriodId,
                    eventPlaybackPositionMs,
                    currentTimeline,
                    currentWindowIndex,
                    currentMediaPeriodId,
                    currentPlaybackPositionMs,
                    totalBufferedDurationMs);
        }
    }

    /** Event times of a set of event flags. */
    final class EventTimeMap {
        /**
         * Holds only the flags passed in, not every entry of the source array.
         */
        private final SparseArray<EventTime> activeEventTimes;

        /**
         * Every listed flag must have an event time in eventTimes, or checkNotNull throws; a
         * repeated flag leaves a single entry.
         */
        public EventTimeMap(IntArrayList flags, SparseArray<EventTime> eventTimes) {
            // Capacity is sized to the flag count.
            activeEventTimes = new SparseArray<>(flags.size());

            for (int i = 0; i < flags.size(); i++) {
                int eventFlag = flags.get(i);
                EventTime eventTime = eventTimes.get(eventFlag);
                activeEventTimes.append(eventFlag, Assertions.checkNotNull(eventTime));
            }
        }

        /** The event time of an event flag of this batch, or null if the batch lacks that flag. */
        public EventTime getEventTime(int eventFlag) {
            return activeEventTimes.get(eventFlag);
        }
    }

    /**
     * Deprecated callbacks keep empty defaults, so implementations need not override them.
     */
    @Deprecated
    default void onSeekProcessed(EventTime eventTime) {
    }

    default void onVolumeChanged(EventTime eventTime, float volume) {
    }

    default void onPlaybackStateChanged(EventTime eventTime, int state) {
    }

    default void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
    }

    @Deprecated
    default void onVideoSizeChanged(
            EventTime eventTime,
            int width,
            int height,
            int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
    }

    /**
     * No default body, so every implementer must handle the dropped-frame count and its elapsedMs
     * span.
     */
    void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs);

    /**
     * Carries load time, bytes loaded and the resulting bitrate estimate; empty by default.
     */
    default void onBandwidthEstimate(
            EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
    }

    @Deprecated
    default void onDecoderEnabled(EventTime eventTime, int trackType, DecoderInfo decoderCounters) {
    }

    @Deprecated
    default void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
    }

    @Deprecated
    default void onDecoderInitialized(
            EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
    }

    default void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs) {
    }

    default void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
    }

    default void onMediaItemTransition(EventTime eventTime, MediaItem mediaItem, int reason) {
    }

    default void onMediaMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {
    }

    /**
     * Required, and receives the new downstream load data.
     */
    void onDownstreamFormatChanged(EventTime eventTime, LoadDataSpec mediaLoadData);

    /**
     * Required; player failures arrive as a RendererException.
     */
    void onPlayerError(EventTime eventTime, RendererException error);

    /**
     * Takes a single FormatInfo, unlike the deprecated overload with width, height, rotation and
     * pixel ratio.
     */
    default void onVideoSizeChanged(EventTime eventTime, FormatInfo videoSize) {
    }

    default void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
    }

    /**
     * Required; receives both the old and the new position plus a reason code.
     */
    void onPositionDiscontinuity(
            EventTime eventTime,
            Player.PositionInfo oldPosition,
            Player.PositionInfo newPosition,
            int reason);

    default void onAudioEnabled(EventTime eventTime, DecoderInfo decoderCounters) {
    }

    default void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {
    }

    /**
     * The legacy form takes only the format, while the newer one below adds a
     * DecoderReuseEvaluation.
     */
    @Deprecated
    default void onAudioInputFormatChangedLegacy(EventTime eventTime, Format format) {
    }

    default void onAudioInputFormatChanged(
            EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    default void onTracksChanged(
            EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    default void onMetadata(EventTime eventTime, Metadata metadata) {
    }

    /**
     * Required, like the other three load callbacks: started, completed, canceled and error.
     */
    void onLoadStarted(
            EventTime eventTime,
            LoadEventInfo loadEventInfo,
            LoadDataSpec mediaLoadData);

    /**
     * Required; receives the IOException and a wasCanceled flag alongside the load info.
     */
    void onLoadError(
            EventTime eventTime,
            LoadEventInfo loadEventInfo,
            LoadDataSpec mediaLoadData,
            IOException error,
            boolean wasCanceled);

    default void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
    }

    default void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
    }

    default void onAudioDecoderReleased(EventTime eventTime, String decoderName) {
    }

    /**
     * The newer overload below adds initializedTimestampMs before the duration.
     */
    @Deprecated
    default void onAudioDecoderInitializedLegacy(
            EventTime eventTime, String decoderName, long initializationDurationMs) {
    }

    default void onAudioDecoderInitialized(
            EventTime eventTime,
            String decoderName,
            long initializedTimestampMs,
            long initializationDurationMs) {
    }

    default void onStaticMetadataChanged(EventTime eventTime, List<Metadata> metadataList) {
    }

    default void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
    }

    /**
     * Required; receives the new flag and a reason code.
     */
    void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason);

    /**
     * Called with the player and a batch of event times; empty by default.
     */
    default void onEvents(Player player, EventTimeMap events) {
    }

    default void onDrmKeysLoaded(EventTime eventTime) {
    }

    /**
     * Deprecated; unlike onPositionDiscontinuity it carries no old or new position.
     */
    @Deprecated
    default void onPositionDiscontinuityLegacy(EventTime eventTime, int reason) {
    }

    default void onAudioUnderrun(
            EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Deprecated
    default void onDecoderDisabled(EventTime eventTime, int trackType, DecoderInfo decoderCounters) {
    }

    default void onUpstreamDiscarded(EventTime eventTime, LoadDataSpec mediaLoadData) {
    }

    default void onAudioDisabled(EventTime eventTime, DecoderInfo decoderCounters) {
    }

    /**
     * The legacy form takes only the format, while the newer one adds a DecoderReuseEvaluation.
     */
    @Deprecated
    default void onVideoInputFormatChangedLegacy(EventTime eventTime, Format format) {
    }

    default void onVideoInputFormatChanged(
            EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    void onLoadCompleted(
            EventTime eventTime, LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData);

    default void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
    }

    default void onVideoDecoderReleased(EventTime eventTime, String decoderName) {
    }

    /**
     * The newer overload below adds initializedTimestampMs before the duration.
     */
    @Deprecated
    default void onVideoDecoderInitializedLegacy(
            EventTime eventTime, String decoderName, long initializationDurationMs) {
    }

    default void onVideoDecoderInitialized(
            EventTime eventTime,
            String decoderName,
            long initializedTimestampMs,
            long initializationDurationMs) {
    }

    default void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
    }

    /**
     * Deprecated; it takes both values that onPlayWhenReadyChanged and onPlaybackStateChanged take
     * separately.
     */
    @Deprecated
    default void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
    }

    @Deprecated
    default void onDrmSessionAcquired(EventTime eventTime) {
    }

    default void onTimelineChanged(EventTime eventTime, int reason) {
    }

    default void onVideoEnabled(EventTime eventTime, DecoderInfo decoderCounters) {
    }

    void onLoadCanceled(
            EventTime eventTime, LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData);

    default void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
    }

    default void onSkipSilenceEnabledChanged(EventTime eventTime, boolean skipSilenceEnabled) {
    }

    default void onDrmKeysRestored(EventTime eventTime) {
    }

    default void onRepeatModeChanged(EventTime eventTime, int repeatMode) {
    }

    default void onVideoDisabled(EventTime eventTime, DecoderInfo decoderCounters) {
    }

    /**
     * Failures from the DRM session manager arrive as a plain Exception; empty by default.
     */
    default void onDrmSessionManagerError(EventTime eventTime, Exception error) {
    }

    /**
     * Same arguments as onIsLoadingChanged.
     */
    @Deprecated
    default void onLoadingChanged(EventTime eventTime, boolean isLoading) {
    }

    default void onDrmKeysRemoved(EventTime eventTime) {
    }

    default void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {
    }

    default void onDrmSessionReleased(EventTime eventTime) {
    }

    default void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
    }

    /**
     * Deprecated with an empty default, like onSeekProcessed.
     */
    @Deprecated
    default void onSeekStarted(EventTime eventTime) {
    }

    /**
     * Empty by default and receives only the event time.
     */
    default void onPlayerReleased(EventTime eventTime) {
    }
}
