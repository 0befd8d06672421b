/*
 * Contract for thumbnail views: readiness, drawing a crop of a frame, clearing, exposing the
 * Android View and releasing resources.
 */
package app.abr;

import android.graphics.Rect;
import android.view.View;

/**
 * A view that shows one thumbnail region of the main video frame.
 */
public interface ThumbnailSink {
    boolean isReady();

    /** Draws the sourceRect part of the frame; destRect is the whole frame. */
    void renderFrame(Object frame, Rect sourceRect, Rect destRect);

    void clear();

    View getView();

    void release();
}
