/*
 * Keeps one selected index and a reason code. The constructor and each updateSelection call
 * recompute the ideal index from the bandwidth meter's current estimate and the excluded tracks,
 * while selectFormat lets a caller force a format. The Factory makes one selection per non-null
 * definition.
 */
package app.abr;

import android.os.SystemClock;

import java.util.List;

/**
 * Selects the highest-bitrate track that is not excluded and fits the bandwidth estimate, else
 * the lowest one that is not excluded.
 */
public class DefaultTrackSelection extends BaseTrackSelection {
    public static final class Factory implements ExoTrackSelection.Factory {
        @Override
        public ExoTrackSelection[] createTrackSelections(ExoTrackSelection.Definition[] definitions, BandwidthMeter bandwidthMeter, MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline) {
            // A null definition leaves a null slot, so the selections stay aligned with the
            // definitions array.
            ExoTrackSelection[] selections = new ExoTrackSelection[definitions.length];
            for (int i = 0; i < definitions.length; i++) {
                if (definitions[i] != null) {
                    selections[i] = new DefaultTrackSelection(definitions[i].group, definitions[i].tracks, bandwidthMeter);
                }
            }
            return selections;
        }
    }

    private final BandwidthMeter bandwidthMeter;
    private int selectedIndex;
    private int selectionReason;

    public DefaultTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
        super(group, tracks);
        this.bandwidthMeter = bandwidthMeter;
        selectedIndex = idealIndex(SystemClock.elapsedRealtime());
        // 1: initial, 3: adaptive, as in AdaptiveTrackSelection.
        selectionReason = 1;
    }

    /**
     * Tracks are scanned in index order and the first non-excluded track within the estimate wins,
     * so this yields the highest bitrate only when tracks run from highest to lowest. For example,
     * bitrates 3000, 1500 and 500 with an estimate of 2000 pick index 1; with an estimate of 400
     * the loop ends with lowest = 2.
     */
    private int idealIndex(long nowMs) {
        long estimate = bandwidthMeter.getBitrateEstimate();
        int lowest = 0;
        for (int i = 0; i < length; i++) {
            if (!isTrackExcluded(i, nowMs)) {
                if (getFormat(i).bitrate <= estimate) {
                    return i;
                }
                // If every track is excluded, lowest stays 0.
                lowest = i;
            }
        }
        return lowest;
    }

    @Override
    public void updateSelection(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators, int chunkCount) {
        int index = idealIndex(SystemClock.elapsedRealtime());
        // The reason changes only when the index does, so an unchanged selection keeps its earlier
        // reason.
        if (index != selectedIndex) {
            selectedIndex = index;
            selectionReason = 3;
        }
    }

    @Override
    public int evaluateChunks(long playbackPositionUs, List<? extends MediaChunk> queue) {
        // Returning the full size keeps every queued chunk, so none is discarded on reevaluation.
        return queue.size();
    }

    @Override
    public void selectFormat(Format format, int reason) {
        // A format that is not in the group leaves both index and reason unchanged.
        for (int i = 0; i < length; i++) {
            if (getFormat(i).equals(format)) {
                selectedIndex = i;
                selectionReason = reason;
                return;
            }
        }
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getSelectionReason() {
        return selectionReason;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }

    @Override
    public void setSpeed(float speed) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void resetLastChunk() {
    }
}
