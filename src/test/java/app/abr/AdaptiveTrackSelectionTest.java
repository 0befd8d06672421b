/*
 * Checks that AdaptiveTrackSelection asks the plug-in's default track filter for the next track,
 * and falls back when the filter's answer is unusable. select() builds one four-track video group,
 * gives it a fixed bandwidth estimate and runs one updateSelection. selectedBitrate reads the
 * chosen track's bitrate, so the assertions don't depend on index order.
 */
package app.abr;

import static org.junit.Assert.assertEquals;

import com.lantalia.media.FilteringDataSource;
import com.lantalia.media.filter.ChunkFilter;
import com.lantalia.media.filter.TrackSelectionFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Track selection driven by the plugin chain, with DefaultTrackSelection as its fallback. */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveTrackSelectionTest {
    private static ExoTrackSelection select(DrmPlugin plugin, long bitrateEstimate) {
        // The bitrates are out of order (500000, 3000000, 1500000, 6000000), so a correct pick
        // can't come from simply taking the first or last index.
        TrackGroup group = new TrackGroup(video(500000), video(3000000), video(1500000), video(6000000));
        ExoTrackSelection.Definition[] definitions = {new ExoTrackSelection.Definition(group, 0, 1, 2, 3)};
        ExoTrackSelection selection = new AdaptiveTrackSelection.Factory(plugin)
                .createTrackSelections(definitions, () -> bitrateEstimate, null, Timeline.EMPTY)[0];
        // 30 s buffered, availability unknown, 5 chunks loaded so far.
        selection.updateSelection(0, 30000000, -9223372036854775807L, Collections.emptyList(), new MediaChunkIterator[0], 5);
        return selection;
    }

    private static Format video(int bitrate) {
        return new Format.Builder().setSampleMimeType("video/avc").setBitrate(bitrate).build();
    }

    private static int selectedBitrate(ExoTrackSelection selection) {
        return ((AdaptiveTrackSelection) selection).getFormat(selection.getSelectedIndex()).bitrate;
    }

    @Test
    public void followsThePluginsChoice() {
        FilteringDataSource plugin = new FilteringDataSource();
        ChunkFilter estimator = chunks -> -1;
        // The estimator always returns -1; with an estimate of 4000000 the filter settles on
        // 3000000, the highest bitrate not above it, rather than 6000000.
        plugin.setDefaultTrackFilter(new BandwidthAbrFilter(new BandwidthAbrFilter.Config(false), estimator, true,
                1.0f, -1, -1, 10000, 25000, 25000, 1.0f, true, 3));

        ExoTrackSelection selection = select(plugin, 4000000);

        assertEquals(3000000, selectedBitrate(selection));
        assertEquals(3, selection.getSelectionReason());
    }

    @Test
    public void fallsBackWhenThePluginFails() {
        List<DrmPlugin.DrmException> errors = new ArrayList<>();
        FilteringDataSource plugin = new FilteringDataSource() {
            @Override
            public void handleException(DrmPlugin.DrmException e) {
                errors.add(e);
            }
        };
        plugin.setDefaultTrackFilter(new TrackSelectionFilter() {
            @Override
            public int determineNextRepresentation(int streamId, TrackDescriptor[] tracks, int currentIndex, long bandwidth, float maxRate, TrackSelectionParams params) {
                // tracks.length, 4 here, is one past the last index, so the plug-in reports
                // exactly one error and the selection falls back.
                return tracks.length;
            }

            @Override
            public int determineBufferSize(int streamId, TrackDescriptor[] tracks, long mediaPositionMs, List<TrackCandidate> candidates, float maxPlaybackRate) {
                return candidates.size();
            }
        });

        ExoTrackSelection selection = select(plugin, 2000000);

        assertEquals(1, errors.size());
        // With an estimate of 2000000, the fallback picks the 1500000 track.
        assertEquals(1500000, selectedBitrate(selection));
    }
}
