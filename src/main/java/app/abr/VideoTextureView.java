/*
 * Acts as a thumbnail sink by drawing bitmaps straight onto its own surface through lockCanvas.
 * Each frame is scaled from the source rectangle to cover the whole view, and clear paints the
 * surface black. The view returns itself as its View and reports itself ready at all times.
 */
package app.abr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class VideoTextureView extends TextureView implements ThumbnailSink {
    /**
     * Kept at the view's current size and reset when the width or height changes.
     */
    private final Rect surfaceRect = new Rect();

    public VideoTextureView(Context context) {
        this(context, null);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void renderFrame(Object frame, Rect sourceRect, Rect destRect) {
        // lockCanvas returns null while the surface is unavailable, so the frame is not drawn.
        Canvas canvas = lockCanvas();
        // Match the target rect to the view size
        if (surfaceRect.width() != getWidth() || surfaceRect.height() != getHeight()) {
            surfaceRect.set(0,0,getWidth(),getHeight());
        }
        if (canvas != null) {
            // The frame must be a Bitmap; the cast fails for any other type.
            canvas.drawBitmap((Bitmap) frame, sourceRect, surfaceRect, null);
            unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void clear() {
        Canvas canvas = lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void release() {
        // Nothing to do
    }
}
