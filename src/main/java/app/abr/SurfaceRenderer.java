// Stand-in for the GL renderer of the primary video view: it draws nothing and hands the video texture on.
package app.abr;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread. On surface creation it makes the video texture and hands it to the
 * listener; each frame latches the newest video image and ticks the frame listener. Sizes,
 * viewports and the statistics bitmap only steer drawing, which this stand-in leaves out.
 */
public class SurfaceRenderer implements GLSurfaceView.Renderer {
    /**
     * Receives the video SurfaceTexture once the GL surface exists.
     */
    private final SurfaceCallbacks.SurfaceTextureListener surfaceTextureListener;
    private final FrameListener frameListener;
    private final VideoRect videoRect = new VideoRect();

    public SurfaceRenderer(SurfaceCallbacks.SurfaceTextureListener surfaceTextureListener,
            FrameListener frameListener, int maxPixels) {
        this.surfaceTextureListener = surfaceTextureListener;
        this.frameListener = frameListener;
    }

    public void setVideoSize(int width, int height) {
    }

    public void setViewports(RectF main, RectF thumbnails) {
    }

    public void setStatisticsBitmap(Bitmap bitmap) {
    }

    /**
     * VideoRect's program and texture are made first so the listener is handed that texture on
     * this GL thread; when GLSurfaceView recreates the surface, both steps run again.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        videoRect.createProgram();
        surfaceTextureListener.onSurfaceTextureAvailable(videoRect.getSurfaceTexture());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The null check lets frames drawn before the texture exists still tick the frame listener
        // instead of throwing.
        SurfaceTexture surfaceTexture = videoRect.getSurfaceTexture();
        if (surfaceTexture != null) {
            // updateTexImage needs the GL context current on the calling thread, which onDrawFrame
            // provides.
            surfaceTexture.updateTexImage();
        }
        // Ticks once per drawn GL frame whether or not an image was latched, so the count follows
        // GL frames rather than video frames.
        frameListener.onFpsTick();
    }
}
