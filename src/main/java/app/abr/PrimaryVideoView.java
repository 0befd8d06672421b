/*
 * Declares a view that reports the primary video's size, takes a surface texture listener, and
 * places the primary region and each thumbnail sink through RectF regions.
 */
package app.abr;

import android.graphics.RectF;

/**
 * A view that shows the primary region of a multi-angle video and feeds its thumbnails.
 */
public interface PrimaryVideoView {
    int getPrimaryVideoWidth();

    int getPrimaryVideoHeight();

    void setMainSurfaceTextureListener(SurfaceCallbacks.SurfaceTextureListener listener);

    /** The primary region, normalized to the full video (0..1 on each axis). */
    void setPrimaryViewPosition(RectF rect);

    void addThumbnail(ThumbnailSink view, RectF videoRect);

    void setVideoSize(int width, int height);
}
