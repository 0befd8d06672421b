/*
 * An immutable value of four final fields, set once in the constructor and never changed.
 */
package app.abr;

/**
 * The size of decoded video: width and height in pixels, the rotation the renderer left to the
 * view, and the pixel aspect ratio.
 */
public final class FormatInfo {

    public final int width;
    public final int height;
    public final int unappliedRotationDegrees;
    /**
     * Width over height of one pixel, so 1 means square pixels and 2 means each pixel is twice as
     * wide as it is tall.
     */
    public final float pixelWidthHeightRatio;

    public FormatInfo(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = unappliedRotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }
}
