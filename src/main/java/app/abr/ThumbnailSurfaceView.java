/*
 * Shows video through a GL SurfaceRenderer that is given the full video size plus two normalized
 * viewports: the primary crop and the union of all thumbnail regions. setVideoSize,
 * setPrimaryViewPosition and addThumbnail each run updateRects. That method derives the primary
 * pixel size, maps each thumbnail's source rect into the union, and queues the viewports onto the
 * GL thread. The renderer calls back through frameListener. onFrame cuts each thumbnail from the
 * returned frame, onFpsTick logs rates and refreshes the statistics overlay, and onMessage stores
 * the crop value. onMeasure keeps the view at the primary crop's aspect ratio.
 */
package app.abr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.util.Locale;

public class ThumbnailSurfaceView extends GLSurfaceView implements PrimaryVideoView {
    /**
     * The text colour for fps below 25; fpsBadColor is used below 20.
     */
    private static final int fpsWarnColor = Color.rgb(0xcc, 0xcc, 0x33);
    private static final int fpsBadColor = Color.rgb(0xee, 0x55, 0x33);
    private final boolean showStatistics;
    /**
     * The thumbnail pixel limit handed to the renderer and shown in the statistics.
     */
    private final int maxPixels;
    /**
     * Requests count onFpsTick calls and responses count onFrame calls; they are reported as main
     * and thumbnail fps.
     */
    private final ThroughputTracker fpsCounter;
    private int fullWidth;
    private int fullHeight;
    /**
     * The primary crop as fractions of the full frame; the default covers the whole frame.
     */
    private RectF primaryViewport = new RectF(0, 0, 1, 1);
    /**
     * The union of all thumbnail source rects, in the same normalized units.
     */
    private final RectF thumbnailBounds = new RectF(0, 0, 1, 1);
    private final Paint textPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    /**
     * Reused across frames and recreated only when the frame size changes.
     */
    private Bitmap mainFrameBitmap;
    /**
     * Replaced with a longer copy on each add instead of being modified, so a loop that has
     * already read the array keeps a stable set.
     */
    private ThumbnailSlot[] thumbnails = new ThumbnailSlot[0];
    private static class ThumbnailSlot {
        private final ThumbnailSink view;
        /**
         * Position of this thumbnail within the full video, as fractions from 0 to 1.
         */
        private final RectF sourceRect;
        /**
         * The same region expressed as fractions of thumbnailBounds; updateRects recomputes it.
         */
        private final RectF destRect;

        public ThumbnailSlot(ThumbnailSink view, RectF sourceRect) {
            this.view = view;
            this.sourceRect = sourceRect;
            this.destRect = new RectF();
        }
    }
    /**
     * Updated only by renderer message 1 and shown only in the statistics overlay.
     */
    int thumbnailCrop = 0;

    private final SurfaceRenderer renderer;
    private final FrameListener frameListener = new FrameListener() {
        @Override
        public void onFpsTick() {
            fpsCounter.recordRequest();
            if (fpsCounter.isIdle()) {
                DebugUtil.log("MainSurfaceVideoView",
                        String.format(Locale.US, "average fps: main=%.1f thumbs=%.1f",
                                fpsCounter.getRequestRate(), fpsCounter.getResponseRate()));

                if (showStatistics) {
                    // The overlay is rebuilt at the view's current size only when statistics
                    // display is enabled.
                    renderer.setStatisticsBitmap(createStatisticsBitmap(getWidth(), getHeight()));
                }
                fpsCounter.touch();
            }
        }

        @Override
        public void onMessage(int what, Object message) {
            // message 1 carries the current thumbnail crop
            if (what == 1) {
                // The cast unboxes an Integer, so any other payload type for message 1 throws
                // ClassCastException.
                thumbnailCrop = (int) message;
            }
        }

        @Override
        public void onFrame(ByteBuffer data, int width, int height) {
            fpsCounter.recordResponse();
            ThumbnailSurfaceView.this.onFrame(data, width, height);
        }
    };

    SurfaceCallbacks.SurfaceTextureListener mainSurfaceTextureListener;

    private final SurfaceCallbacks.SurfaceTextureListener surfaceListener = new SurfaceCallbacks.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
            // The field is read once into a local so a listener cleared between the check and the
            // call cannot cause a NullPointerException.
            SurfaceCallbacks.SurfaceTextureListener listener = mainSurfaceTextureListener;
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surfaceTexture);
            }
        }
    };
    private final Rect mainRect = new Rect();
    private final Rect thumbRect = new Rect();
    private final Matrix flipMatrix = createFlipMatrix();
    private int primaryWidth;
    private int primaryHeight;

    public ThumbnailSurfaceView(Context context, LoaderOptions options) {
        super(context);
        // This switches on DebugUtil logging for every user of that static flag, not just this
        // view.
        DebugUtil.enabled = true;
        this.showStatistics = options.showMultiAngleDebugInfo;
        fpsCounter = new ThroughputTracker();
        // When the option is -1, the limit defaults to 1920 * 1080 = 2073600 pixels.
        maxPixels = (options.multiAngleMaxThumbnailAreaSize == -1) ? (1920 * 1080) : options.multiAngleMaxThumbnailAreaSize;
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(3);
        renderer = new SurfaceRenderer(surfaceListener, frameListener, maxPixels);
        setRenderer(renderer);
        fullWidth = 0;
        fullHeight = 0;
        primaryWidth = 0;
        primaryHeight = 0;
    }

    private void updateRendererSize() {
        // The fields are copied into locals so the GL-thread lambda uses the size from the time of
        // this call.
        int w = fullWidth;
        int h = fullHeight;
        queueEvent(() -> renderer.setVideoSize(w, h));
    }

    @Override
    public int getPrimaryVideoWidth() {
        return primaryWidth;
    }

    @Override
    public int getPrimaryVideoHeight() {
        return primaryHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        DebugUtil.log("MainSurfaceVideoView", "onLayout: (" + l + ", " + t + ") ~ (" + r + ", " + b + ")" +
                " -> " + (r - l) + "x" + (b - t));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int outWidth, outHeight;
        // Without a known primary size, the view takes the full spec size. Otherwise it first
        // tries full height and then falls back to full width. Example: primary 1280x720 with spec
        // 1080x1920 gives a width of 1920*1280/720 = 3413, which is more than 1080, so the result
        // is 1080 x 1080*720/1280 = 607 (integer division truncates).
        if (this.primaryWidth != 0 && this.primaryHeight != 0) {
            outWidth = h * this.primaryWidth / this.primaryHeight;
            if (w < outWidth) {
                outWidth = w;
                outHeight = w * this.primaryHeight / this.primaryWidth;
            } else {
                outHeight = h;
            }
        } else {
            outWidth = w;
            outHeight = h;
        }
        DebugUtil.log("MainSurfaceVideoView", "onMeasure " + w + "(" + DebugUtil.describeMeasureMode(widthMode) + ")" +
                " x " + h + "(" + DebugUtil.describeMeasureMode(heightMode) + ")" +
                " -> " + outWidth + " x " + outHeight
                + " aspect ratio=" + ((float) outWidth / (float) outHeight));
        setMeasuredDimension(outWidth, outHeight);
    }

    @Override
    public void setMainSurfaceTextureListener(SurfaceCallbacks.SurfaceTextureListener listener) {
        this.mainSurfaceTextureListener = listener;
    }

    @Override
    public void setPrimaryViewPosition(RectF rect) {
        this.primaryViewport = rect;
        updateRects();
        // Layout is requested because the primary pixel size, and so the measured aspect ratio,
        // may have changed.
        requestLayout();
        invalidate();
    }

    private RectF unionThumbnailRect() {
        if (thumbnails.length == 0) {
            return new RectF(0, 0, 1, 1);
        }
        // The bounds start inverted so the first rect inside the unit square replaces them. For
        // example, (0,0.5,0.5,1) and (0.5,0.5,1,1) give (0,0.5,1,1); with no thumbnails the result
        // is the whole unit square.
        RectF bounds = new RectF(1, 1, 0, 0);
        for (ThumbnailSlot slot : thumbnails) {
            RectF r = slot.sourceRect;
            bounds.left = Math.min(bounds.left, r.left);
            bounds.top = Math.min(bounds.top, r.top);
            bounds.right = Math.max(bounds.right, r.right);
            bounds.bottom = Math.max(bounds.bottom, r.bottom);
        }
        return bounds;
    }

    private static Matrix createFlipMatrix() {
        final Matrix matrix = new Matrix();
        // A scale of (1, -1) mirrors rows top to bottom when used with Bitmap.createBitmap in
        // onFrame.
        matrix.setScale(1f, -1f);
        return matrix;
    }

    @Override
    public void addThumbnail(ThumbnailSink view, RectF videoRect) {
        // The slot is appended by copying into a new array one longer, then swapping the field.
        ThumbnailSlot[] slots = new ThumbnailSlot[this.thumbnails.length + 1];
        System.arraycopy(this.thumbnails, 0, slots, 0, this.thumbnails.length);
        slots[this.thumbnails.length] = new ThumbnailSlot(view, videoRect);
        this.thumbnails = slots;
        updateRects();
    }

    @Override
    public void setVideoSize(int width, int height) {
        this.fullWidth = width;
        this.fullHeight = height;
        updateRects();
        updateRendererSize();
        requestLayout();
        invalidate();
    }

    private Bitmap createStatisticsBitmap(int width, int height) {
        // The box spans from 1/6 to the full box dimension. Example: a 1920x1080 view gives a
        // 1440x720 box, a rect of (240,120,1440,720) and a font size of 60.
        int boxWidth = width * 3 / 4;
        int boxHeight = height * 2 / 3;
        RectF rect = new RectF(boxWidth * 2 / 12f, boxHeight * 2 / 12f, boxWidth, boxHeight);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // An alpha of 102 is about 40% opaque black behind the text.
        backgroundPaint.setColor(Color.argb(102, 0, 0, 0));
        canvas.drawRect(rect, backgroundPaint);
        float margin = 10, fontSize = boxHeight / 12f;
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        float fontHeight = textPaint.descent() - textPaint.ascent();
        float y = rect.top + fontHeight;
        float x = rect.left + margin;
        textPaint.setColor(Color.LTGRAY);
        canvas.drawText("[STATISTICS]", x, y, textPaint);
        y += fontHeight;
        float fps = fpsCounter.getRequestRate();
        // Fps below 20 is drawn in fpsBadColor, below 25 in fpsWarnColor, otherwise light grey.
        textPaint.setColor(fps < 20 ? fpsBadColor : fps < 25 ? fpsWarnColor : Color.LTGRAY);
        canvas.drawText(String.format(Locale.US, "fps: %.1f", fps), x, y, textPaint);
        y += fontHeight;
        textPaint.setColor(Color.LTGRAY);
        canvas.drawText(String.format(Locale.US, "video res: main=%dx%d  full=%dx%d",
                this.primaryWidth, this.primaryHeight,
                this.fullWidth, this.fullHeight), x, y, textPaint);
        y += fontHeight;
        textPaint.setColor(Color.LTGRAY);
        canvas.drawText(String.format(Locale.US, "screen size: %dx%d", getWidth(), getHeight()), x, y, textPaint);
        y += fontHeight;
        textPaint.setColor(Color.LTGRAY);
        canvas.drawText(String.format(Locale.US, "%d thumbnail(s)", this.thumbnails.length), x, y, textPaint);
        y += fontHeight;
        textPaint.setColor(Color.LTGRAY);
        canvas.drawText(String.format(Locale.US, "thumbnail crop: %d / %d", thumbnailCrop, maxPixels), x, y, textPaint);
        return bitmap;
    }

    private void updateRects() {
        // Example: a full size of 3840x2160 with viewport (0,0,0.5,0.5) gives a primary size of
        // 1920x1080.
        primaryWidth = Math.round(primaryViewport.width() * fullWidth);
        primaryHeight = Math.round(primaryViewport.height() * fullHeight);
        DebugUtil.log("MainSurfaceVideoView", "cropped size " + primaryWidth + " x " + primaryHeight);
        // Both rects handed to the GL-thread lambda are fresh objects, so later changes to
        // primaryViewport or the thumbnailBounds field cannot alter what the renderer receives.
        RectF mainRect = new RectF(this.primaryViewport);
        RectF thumbnailBounds = unionThumbnailRect();
        this.thumbnailBounds.set(thumbnailBounds);
        float totalWidth = this.thumbnailBounds.width();
        float totalHeight = this.thumbnailBounds.height();
        // Example: bounds (0,0.5,1,1) give scales 1 and 2, so source (0.5,0.5,1,1) maps to dest
        // (0.5,0,1,1).
        float widthScale = 1f / totalWidth;
        float heightScale = 1f / totalHeight;
        for (ThumbnailSlot thumbnail : this.thumbnails) {
            RectF sourceRect = thumbnail.sourceRect;
            RectF destRect = thumbnail.destRect;
            destRect.set(
                    (sourceRect.left - thumbnailBounds.left) * widthScale,
                    (sourceRect.top - thumbnailBounds.top) * heightScale,
                    (sourceRect.right - thumbnailBounds.left) * widthScale,
                    (sourceRect.bottom - thumbnailBounds.top) * heightScale);
        }
        queueEvent(() -> renderer.setViewports(mainRect, thumbnailBounds));
    }

    private void onFrame(ByteBuffer data, int width, int height) {
        boolean thumbnailsVisible = false;
        for (ThumbnailSlot slot : thumbnails) {
            // This is true when at least one sink's view is shown; it decides whether the flipped
            // bitmap is built.
            thumbnailsVisible |= slot.view.getView().isShown();
        }
        Bitmap transformedBitmap = null;
        ByteBuffer dataBuffer = null;
        // When the first thumbnail reports ready, sinks get a flipped bitmap; otherwise every sink
        // gets the raw buffer.
        if (thumbnails.length > 0 && thumbnails[0].view.isReady()) {
            if (mainFrameBitmap == null
                    || mainFrameBitmap.getWidth() != width || mainFrameBitmap.getHeight() != height) {
                // The old bitmap is recycled before being replaced so its pixel memory is released
                // at once.
                if (mainFrameBitmap != null) {
                    mainFrameBitmap.recycle();
                }
                mainFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // 여기서만 만들고 끝에서 recycle
            if (thumbnailsVisible) {
                // Bitmap -> Flip Bitmap
                mainFrameBitmap.copyPixelsFromBuffer(data);
                transformedBitmap = Bitmap.createBitmap(mainFrameBitmap, 0, 0, width, height,
                        flipMatrix, false);
            }
        } else {
            dataBuffer = data;
        }
        // The frame is treated as covering thumbnailBounds, so dest fractions are scaled directly
        // by the frame's width and height.
        mainRect.set(0, 0, width, height);
        for (ThumbnailSlot slot : thumbnails) {
            RectF destRect = slot.destRect;
            // Example: for a 1920x1080 frame, dest (0.5,0,1,1) becomes the pixel rect
            // (960,0,1920,1080).
            thumbRect.set(
                    Math.round(destRect.left * width),
                    Math.round(destRect.top * height),
                    Math.round(destRect.right * width),
                    Math.round(destRect.bottom * height));
            if (slot.view.getView().isShown() &&
                    (dataBuffer != null || transformedBitmap != null)) {
                // Each sink gets its own read-only view of the buffer, so one sink's position or
                // limit changes do not affect the next.
                slot.view.renderFrame((dataBuffer != null) ? dataBuffer.asReadOnlyBuffer() : transformedBitmap, thumbRect, mainRect);
            } else {
                // A hidden sink, or a frame with no data to offer, clears the thumbnail instead of
                // leaving a stale image.
                slot.view.clear();
            }
        }
        // The bitmap is recycled only after every sink has been called, so a sink must not keep it
        // after renderFrame returns.
        if (transformedBitmap != null) {
            transformedBitmap.recycle();
        }
    }
}
