/*
 * Callbacks from the video renderer: a tick per drawn frame, messages tagged with an int, and the
 * thumbnail area's pixels.
 */
package app.abr;

import java.nio.ByteBuffer;

/**
 * Hears from the GL renderer of the primary video view.
 */
public interface FrameListener {
    /** Called once per drawn frame. */
    void onFpsTick();

    void onMessage(int what, Object message);

    /** Hands on the pixels of the thumbnail area, width x height RGBA. */
    void onFrame(ByteBuffer data, int width, int height);
}
