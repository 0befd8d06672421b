/*
 * Chooses which track of a group to play by asking a DrmPlugin, and falls back to a second
 * ExoTrackSelection whenever the plugin returns -1 or throws. The plugin sees the tracks as a
 * TrackFlags array in reversed order, so slot length-1-i describes track i, and every index sent
 * to or taken from selectTrack goes through toReversedIndex. updateSelection sets the selected
 * track. evaluateChunks decides how much of the queue to keep, and shouldEvaluate throttles it.
 * blacklist and selectFormat are also passed to the fallback so both selectors keep the same view.
 * Factory builds one instance per non-null definition and pairs it with the fallback selection
 * made for the same slot.
 */
package app.abr;

import android.os.SystemClock;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

public class AdaptiveTrackSelection extends BaseTrackSelection {
    public static final class Factory implements ExoTrackSelection.Factory {
        private final DrmPlugin algorithm;
        /**
         * Defaults to DefaultTrackSelection.Factory until setAdaptationFactory replaces it.
         */
        private ExoTrackSelection.Factory fallbackFactory;
        /**
         * Off until setFallbackEnabled is called. When on, the fallback picks a preferred track
         * before any chunk is loaded.
         */
        private boolean fallbackEnabled;

        public Factory(
                final DrmPlugin algorithm) {
            this.fallbackEnabled = false;
            this.algorithm = algorithm;
            fallbackFactory = new DefaultTrackSelection.Factory();
        }

        public Factory setAdaptationFactory(final ExoTrackSelection.Factory fallbackFactory) {
            this.fallbackFactory = fallbackFactory;
            return this;
        }

        public Factory setFallbackEnabled() {
            this.fallbackEnabled = true;
            return this;
        }

        @Override
        public ExoTrackSelection[] createTrackSelections(final ExoTrackSelection.Definition[] definitions,
                                                         final BandwidthMeter bandwidthMeter,
                                                         final MediaSource.MediaPeriodId mediaPeriodId,
                                                         final Timeline timeline) {
            // Fallback selections are built from the same definitions array, so index i refers to
            // the same slot in both arrays. A null fallback at a slot that has a definition fails
            // checkNotNull.
            final ExoTrackSelection[] fallbackSelections = fallbackFactory.createTrackSelections(definitions,
                    bandwidthMeter, mediaPeriodId, timeline);
            final ExoTrackSelection[] selections = new ExoTrackSelection[definitions.length];
            for (int i = 0; i < definitions.length; ++i) {
                final ExoTrackSelection.Definition definition = definitions[i];
                if (definition != null) {
                    // The first format's MIME type sets the kind: 2 for video, 1 for audio, -1
                    // otherwise. The kind names the stream, and actualType becomes the stream type
                    // in its StreamId.
                    final int type = AdaptiveTrackSelection.chooseMimeKind(definition.group);
                    final int actualType = (type == 0) ? 2 : type;
                    selections[i] = new AdaptiveTrackSelection(definition.group, definition.tracks, bandwidthMeter,
                            algorithm, Assertions.checkNotNull(fallbackSelections[i]), Clock.DEFAULT, type,
                            actualType, fallbackEnabled);
                }
            }
            return selections;
        }
    }

    private final DrmPlugin algorithm;
    private final ExoTrackSelection fallbackSelector;
    private final Clock clock;
    private final String trackTypeName;
    private final BandwidthMeter bandwidthMeter;
    /**
     * Elapsed time of the last chunk evaluation, or the sentinel -9223372036854775807 when none
     * has run since construction or onReset.
     */
    private long lastDecisionTimeMs;
    private final DrmPlugin.StreamId streamId;
    private boolean useFallback;
    /**
     * Index in this group's normal track order, never the reversed order the plugin uses.
     */
    private int selectedIndex;
    private int selectionReason;
    private float playbackSpeed;
    /**
     * True until the first updateSelection, so the plugin's first call gets -1 as the previous
     * index instead of the initial guess.
     */
    private boolean firstSelection;
    /**
     * Last queued chunk seen at the previous evaluation; shouldEvaluate compares against it.
     */
    private MediaChunk lastChunk;

    public AdaptiveTrackSelection(final TrackGroup group, final int[] tracks, final BandwidthMeter bandwidthMeter,
                                  final DrmPlugin algorithm, final ExoTrackSelection fallbackSelector,
                                  final Clock clock, final int type, final int streamType,
                                  final boolean fallbackEnabled) {
        super(group, tracks);
        this.bandwidthMeter = bandwidthMeter;
        this.algorithm = algorithm;
        this.fallbackSelector = fallbackSelector;
        this.clock = clock;
        useFallback = fallbackEnabled;
        playbackSpeed = 1.0f;
        firstSelection = true;
        // Initial pick made before any plugin decision, with reason 1.
        selectedIndex = findInitialIndex();
        selectionReason = 1;
        trackTypeName = EnumAnnotations.getName(type);
        streamId = new DrmPlugin.StreamId(streamType, trackTypeName);
        lastDecisionTimeMs = -9223372036854775807L;
        lastChunk = null;
    }

    private static int chooseMimeKind(final TrackGroup group) {
        if (group.length != 0 && group.getFormat(0).sampleMimeType != null) {
            final String mimeType = Assertions.checkNotNull(group.getFormat(0)).sampleMimeType;
            if (MimeUtil.isVideo(mimeType)) {
                return 2;
            }
            if (MimeUtil.isAudio(mimeType)) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Returns the first track whose bitrate is at most 800000, the last index if none qualifies,
     * or 0 for an empty group. Example: bitrates 2000000, 1200000, 700000 give 2; bitrates
     * 2000000, 1200000 give 1.
     */
    private int findInitialIndex() {
        int index = 0;
        for (int i = 0; i < length; ++i) {
            index = i;
            if (getFormat(i).bitrate <= 800000) {
                break;
            }
        }
        return index;
    }

    @Override
    public int getSelectionReason() {
        return selectionReason;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void resetLastChunk() {
        lastChunk = null;
    }

    @Override
    public void onReset() {
        lastDecisionTimeMs = -9223372036854775807L;
        lastChunk = null;
    }

    @Override
    public Object getSelectionData() {
        return streamId;
    }

    /**
     * Slot length-1-i holds track i's bitrate, whether i equals preferredIndex, and whether i is
     * excluded right now; -1 flags no slot as preferred. Example: with three tracks and
     * preferredIndex 0, slot 2 is marked preferred. Exclusion is checked against SystemClock, not
     * the injected clock.
     */
    private DrmPlugin.TrackFlags[] createRepresentationArray(final int preferredIndex) {
        final long now = SystemClock.elapsedRealtime();
        final int count = length();
        final DrmPlugin.TrackFlags[] representations = new DrmPlugin.TrackFlags[count];
        for (int i = 0; i < count; ++i) {
            final boolean isPreferred = preferredIndex != -1 && preferredIndex == i;
            representations[toReversedIndex(i)] = new DrmPlugin.TrackFlags(getFormat(i).bitrate, isPreferred,
                    isTrackExcluded(i, now));
        }
        return representations;
    }

    private int toReversedIndex(final int index) {
        return length() - index - 1;
    }

    @Override
    public void setSpeed(final float speed) {
        playbackSpeed = speed;
    }

    @Override
    public int evaluateChunks(final long positionUs, final List<? extends MediaChunk> queue) {
        // Returning queue.size() keeps every queued chunk. That is the result when evaluation is
        // skipped or the plugin throws a DrmException.
        final long nowMs = clock.getElapsedRealtime();
        if (!shouldEvaluate(nowMs, queue)) {
            return queue.size();
        }
        // Recorded before the plugin is called, so a failed attempt still counts as a decision for
        // throttling.
        lastDecisionTimeMs = nowMs;
        lastChunk = queue.isEmpty() ? null : Iterables.getLast(queue);
        try {
            final DrmPlugin.TrackFlags[] representations = createRepresentationArray(-1);
            final List<DrmPlugin.MediaChunk> convertedQueue = new ArrayList<DrmPlugin.MediaChunk>(
                    queue.size());
            for (final MediaChunk chunk : queue) {
                final Format format = chunk.trackFormat;
                // Chunk times go to the plugin in milliseconds, while the unset sentinel passes
                // through undivided.
                convertedQueue.add(new DrmPlugin.MediaChunk(chunk.dataSpec.uri,
                        (chunk.startTimeUs != -9223372036854775807L) ? (chunk.startTimeUs / 1000L) : -9223372036854775807L,
                        (chunk.endTimeUs != -9223372036854775807L) ? (chunk.endTimeUs / 1000L) : -9223372036854775807L,
                        format.bitrate, format.width, format.height));
            }
            final int chosenIndex = algorithm.selectMediaChunks(streamId, representations, positionUs / 1000L,
                    convertedQueue, playbackSpeed);
            // Any value other than -1 is returned as the number of chunks to keep; -1 hands the
            // decision to the fallback.
            if (chosenIndex != -1) {
                return chosenIndex;
            }
            return this.fallbackSelector.evaluateChunks(positionUs, queue);
        } catch (final DrmPlugin.DrmException ex) {
            return queue.size();
        }
    }

    /**
     * nowMs is the current elapsed time in ms. Evaluation runs on the first call, once 1000
     * ms have passed, or when the last queued chunk differs from the one recorded at the previous
     * decision.
     */
    protected boolean shouldEvaluate(final long nowMs, final List<? extends MediaChunk> queue) {
        return lastDecisionTimeMs == -9223372036854775807L
                || nowMs - lastDecisionTimeMs >= 1000L
                || (!queue.isEmpty()
                && !Iterables.getLast(queue).equals(lastChunk));
    }

    @Override
    public void updateSelection(final long playbackPositionUs, final long bufferedDurationUs, final long availableDurationUs,
                                final List<? extends MediaChunk> queue, final MediaChunkIterator[] mediaChunkIterators,
                                final int chunkCount) {
        // Estimated before the fallback can move selectedIndex, so it uses the iterator of the
        // current track.
        final long chunkDuration = estimateChunkDuration(mediaChunkIterators, queue);
        // The fallback picks first only when no chunk has been loaded yet and fallback is enabled.
        // Its pick is then flagged in the representation array; -1 flags nothing.
        int fallbackHint = -1;
        if (chunkCount == 0 && useFallback) {
            fallbackSelector.updateSelection(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue,
                    mediaChunkIterators, chunkCount);
            fallbackHint = fallbackSelector.getSelectedIndex();
        }
        final DrmPlugin.TrackFlags[] representations = createRepresentationArray(fallbackHint);
        algorithm.getMarker();
        final int bitrateEstimate = (int) bandwidthMeter.getBitrateEstimate();
        int chosenIndex;
        try {
            // Previous track in plugin order. Example: with four tracks and selectedIndex 1 the
            // plugin gets 2.
            final int previousIndex = firstSelection ? -1 : toReversedIndex(selectedIndex);
            firstSelection = false;
            // Durations are passed in milliseconds, and an unknown available or chunk duration
            // becomes -1.
            chosenIndex = algorithm.selectTrack(streamId, representations, previousIndex, bitrateEstimate,
                    playbackSpeed, bufferedDurationUs / 1000L,
                    (availableDurationUs != -9223372036854775807L) ? (availableDurationUs / 1000L) : -1L,
                    chunkCount,
                    (chunkDuration != -9223372036854775807L) ? (chunkDuration / 1000L) : -1L);
            // Valid answers run from -1 (no choice) to length-1; any other value is rejected by
            // throwing.
            if (chosenIndex >= length() || chosenIndex < -1) {
                throw new DrmPlugin.DrmErrorException(
                        "invalid representation value " + chosenIndex);
            }
        } catch (final DrmPlugin.DrmException ex) {
            // A failure is logged, reported to the plugin through handleException, and treated as
            // no choice so the fallback decides.
            Logger.debug("PluginTrackSelection",
                    "determineNextRepresentation has been failed. using fallback", ex);
            algorithm.handleException(ex);
            chosenIndex = -1;
        }
        // A plugin choice is mapped back to group order with reason 3. Example: with four tracks,
        // plugin slot 0 selects track 3.
        if (chosenIndex >= 0) {
            selectedIndex = toReversedIndex(chosenIndex);
            selectionReason = 3;
        } else {
            // The fallback updates here, possibly a second time this call if the hint step already
            // ran, and its index and reason are copied.
            fallbackSelector.updateSelection(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue,
                    mediaChunkIterators, chunkCount);
            selectedIndex = fallbackSelector.getSelectedIndex();
            selectionReason = fallbackSelector.getSelectionReason();
        }
    }

    @Override
    public boolean blacklist(final int index, final long excludeDurationMs) {
        final boolean retval = super.blacklist(index, excludeDurationMs);
        fallbackSelector.blacklist(index, excludeDurationMs);
        return retval;
    }

    @Override
    public void selectFormat(final Format format, final int reason) {
        fallbackSelector.selectFormat(format, reason);
        for (int i = 0; i < length; ++i) {
            if (getFormat(i).equals(format)) {
                selectedIndex = i;
                selectionReason = reason;
                return;
            }
        }
        // An unknown bitrate leaves both the selection and the reason unchanged.
        if (format.bitrate == -1) {
            return;
        }
        selectionReason = reason;
        final long now = SystemClock.elapsedRealtime();
        int lowestIndex = 0;
        // Picks the first non-excluded track at or below the target bitrate. If none is, it picks
        // the last non-excluded track scanned, or 0 if all are excluded. Example: bitrates
        // 3000000, 2000000, 1000000 with a 1500000 target select 2; with a 500000 target they also
        // select 2.
        for (int j = 0; j < length; ++j) {
            if (!isTrackExcluded(j, now)) {
                if (getFormat(j).bitrate <= format.bitrate) {
                    selectedIndex = j;
                    return;
                }
                lowestIndex = j;
            }
        }
        selectedIndex = lowestIndex;
    }

    private long estimateChunkDuration(final MediaChunkIterator[] mediaChunkIterators,
                                       final List<? extends MediaChunk> queue) {
        // Tries the selected track's iterator first, then the first iterator that yields a chunk,
        // then the last queued chunk. The sentinel is returned when none of these gives a
        // duration.
        if (selectedIndex >= mediaChunkIterators.length || !mediaChunkIterators[selectedIndex].next()) {
            for (final MediaChunkIterator chunkIterator : mediaChunkIterators) {
                if (chunkIterator.next()) {
                    return chunkIterator.getChunkEndTimeUs() - chunkIterator.getChunkStartTimeUs();
                }
            }
            return estimateDurationFromLast(queue);
        }
        final MediaChunkIterator selectedChunkIterator = mediaChunkIterators[selectedIndex];
        return selectedChunkIterator.getChunkEndTimeUs() - selectedChunkIterator.getChunkStartTimeUs();
    }

    private long estimateDurationFromLast(final List<? extends MediaChunk> queue) {
        if (queue.isEmpty()) {
            return -9223372036854775807L;
        }
        final MediaChunk lastChunk = Iterables.getLast(queue);
        // Both bounds must be set; otherwise the duration is unknown.
        if (lastChunk.startTimeUs != -9223372036854775807L && lastChunk.endTimeUs != -9223372036854775807L) {
            return lastChunk.endTimeUs - lastChunk.startTimeUs;
        }
        return -9223372036854775807L;
    }
}
