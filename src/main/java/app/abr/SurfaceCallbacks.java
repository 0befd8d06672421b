/*
 * Builds a single ThumbnailSurfaceView from a MediaDescription's tile layout and keeps it under
 * its PrimaryVideoView type, then forwards video size and track events to it. The constructor adds
 * every sub-tile's VideoTextureView before placing the main tile, and onTrackSwitched repeats that
 * placement from the same stored description. Width and height queries are read back from the
 * view, not from the arguments of setVideoSize.
 */
package app.abr;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

/**
 * Glue between MediaPlayer and the multi-angle views: a primary view showing the description's
 * main tile, with one VideoTextureView per thumbnail tile. Sizes it reports are the main tile's.
 */
public class SurfaceCallbacks {
    private final MediaDescription description;
    private final PrimaryVideoView primaryView;

    /**
     * The listener goes only to the main surface; the thumbnail views get no listener here.
     */
    public SurfaceCallbacks(Context context, MediaDescription description, SurfaceTextureListener listener,
            LoaderOptions options) {
        this.description = description;
        ThumbnailSurfaceView view = new ThumbnailSurfaceView(context, options);
        view.setMainSurfaceTextureListener(listener);
        for (MediaDescription.TileLayout.Tile tile : description.layout.subTiles) {
            view.addThumbnail(new VideoTextureView(context), tile.region);
        }
        // Set after the thumbnails so their regions are mapped too.
        view.setPrimaryViewPosition(description.layout.main.region);
        primaryView = view;
    }

    /** The main tile's region, as fractions of the full video frame. */
    public RectF getVideoPosition() {
        return description.layout.main.region;
    }

    /**
     * Only logs the mapping; nothing is stored, so no other method depends on this call.
     */
    public void registerTrack(int videoTrackIndex, int trackIndex) {
        Logger.debug("SurfaceCallbacks", "video track " + videoTrackIndex + " is track " + trackIndex);
    }

    public void setVideoSize(int width, int height) {
        primaryView.setVideoSize(width, height);
    }

    public int getWidth() {
        return primaryView.getPrimaryVideoWidth();
    }

    public int getHeight() {
        return primaryView.getPrimaryVideoHeight();
    }

    /** A new video track may lay out its frame anew: the main tile is placed again. */
    public void onTrackSwitched() {
        primaryView.setPrimaryViewPosition(description.layout.main.region);
    }

    public interface SurfaceTextureListener {
        void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture);
    }
}
