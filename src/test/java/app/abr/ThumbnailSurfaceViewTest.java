/*
 * Checks view-side geometry under Robolectric. ThumbnailSurfaceView derives the primary video size
 * from the video size and the main region, keeps that aspect when measured, and splits one
 * thumbnail frame among sinks by their regions. SurfaceCallbacks reports a MediaDescription's main
 * tile and scales the video size by it. ThroughputTracker's rate is checked over a fake clock. The
 * private frameListener is reached by reflection to feed frames as the renderer does.
 */
package app.abr;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;

/** Views: main tile size and layout, thumbnail regions, and the SurfaceCallbacks glue. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailSurfaceViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void primarySizeFromVideoSizeAndMainRegionKeepsAspectInMeasure() {
        ThumbnailSurfaceView view = new ThumbnailSurfaceView(context, new LoaderOptions());
        view.setPrimaryViewPosition(new RectF(0, 0, 0.75f, 1));
        view.setVideoSize(1920, 1080);
        // The region 0..0.75 by 0..1 of 1920x1080 gives 1440x1080.
        assertEquals(1440, view.getPrimaryVideoWidth());
        assertEquals(1080, view.getPrimaryVideoHeight());

        // With exactly 1000x1000 offered, the width stays 1000 and the height becomes 1000 * 1080
        // / 1440 = 750, keeping the primary aspect.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(750, view.getMeasuredHeight());
    }

    @Test
    public void addedThumbnailGetsItsRegionOfTheThumbnailFrame() throws Exception {
        ThumbnailSurfaceView view = new ThumbnailSurfaceView(context, new LoaderOptions());
        Sink top = new Sink();
        Sink bottom = new Sink();
        // Both regions cover x 0.75 to 1, so their union is the full-height right quarter.
        view.addThumbnail(top, new RectF(0.75f, 0, 1, 0.5f));
        view.addThumbnail(bottom, new RectF(0.75f, 0.5f, 1, 1));
        view.setPrimaryViewPosition(new RectF(0, 0, 0.75f, 1));

        // The renderer hands on the thumbnail area (the union of the regions) as one frame.
        Field field = ThumbnailSurfaceView.class.getDeclaredField("frameListener");
        field.setAccessible(true);
        ((FrameListener) field.get(view)).onFrame(ByteBuffer.allocate(480 * 1080 * 4), 480, 1080);
        assertEquals(new Rect(0, 0, 480, 540), top.drawn);
        assertEquals(new Rect(0, 540, 480, 1080), bottom.drawn);

        // A sink added afterwards gets its region too; the union, and so the frame, is unchanged.
        Sink middle = new Sink();
        view.addThumbnail(middle, new RectF(0.75f, 0.25f, 1, 0.75f));
        ((FrameListener) field.get(view)).onFrame(ByteBuffer.allocate(480 * 1080 * 4), 480, 1080);
        // y 0.25..0.75 of 1080 maps to 270..810.
        assertEquals(new Rect(0, 270, 480, 810), middle.drawn);
    }

    @Test
    public void fpsIsTheIntervalsOverTheSpanOfTheEntries() {
        // Five frames a second apart, 0 to 4000 ms: four intervals in four seconds.
        ThroughputTracker fps = new ThroughputTracker();
        for (int i = 0; i < 5; i++) {
            // Robolectric's SystemClock.sleep advances the fake clock without waiting, so this
            // loop runs instantly.
            if (i > 0) SystemClock.sleep(1000);
            fps.recordRequest();
        }
        // Records at 0, 1000, 2000, 3000 and 4000 ms give 4 intervals over 4 s, which is 1.0.
        assertEquals(1f, fps.getRequestRate(), 1e-6f);
    }

    @Test
    public void surfaceCallbacksReportTheMainTile() {
        MediaDescription.TileLayout.Tile main = new MediaDescription.TileLayout.Tile("main", new RectF(0, 0, 0.5f, 0.5f));
        MediaDescription.TileLayout.Tile sub = new MediaDescription.TileLayout.Tile("a", new RectF(0.5f, 0, 1, 0.5f));
        MediaDescription description = new MediaDescription(null, new HashMap<>(),
                new MediaDescription.TileLayout(main, new MediaDescription.TileLayout.Tile[] {sub}));
        // The texture callback is a no-op because only geometry is checked.
        SurfaceCallbacks callbacks = new SurfaceCallbacks(context, description, texture -> { }, new LoaderOptions());

        assertEquals(new RectF(0, 0, 0.5f, 0.5f), callbacks.getVideoPosition());
        callbacks.setVideoSize(3840, 2160);
        // 3840x2160 scaled by the main tile's 0.5 by 0.5 gives 1920x1080.
        assertEquals(1920, callbacks.getWidth());
        assertEquals(1080, callbacks.getHeight());
    }

    /** A shown sink that is not ready, so it gets the raw frame; keeps the part of it it drew. */
    private static class Sink implements ThumbnailSink {
        /**
         * Copy of the last sourceRect passed to renderFrame. It stays null until a frame reaches
         * this sink.
         */
        private Rect drawn;
        /**
         * The view is never attached to a window, so isShown is forced true and the sink counts as
         * shown.
         */
        private final View view = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean isShown() {
                return true;
            }
        };

        @Override public boolean isReady() { return false; }
        @Override public void renderFrame(Object frame, Rect sourceRect, Rect destRect) { drawn = new Rect(sourceRect); }
        @Override public void clear() { }
        @Override public View getView() { return view; }
        @Override public void release() { }
    }
}
