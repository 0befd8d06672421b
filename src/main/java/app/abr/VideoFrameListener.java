/*
 * Size reports also carry the rotation not yet applied and the pixel height-to-width ratio.
 */
package app.abr;

/** Told of the video output: its size and the first rendered frame. */
public interface VideoFrameListener {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelHeightToWidthRatio);

    void onRenderedFirstFrame();
}
