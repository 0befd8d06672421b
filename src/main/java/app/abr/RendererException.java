/*
 * Carries one playback failure together with the renderer details that explain it. create is the
 * only way in. It builds the message from the same values it stores in the public final fields, so
 * the text and the fields always agree.
 */
package app.abr;

/**
 * A playback error; for a renderer error it names the renderer, the format it handled and how far
 * that format was supported.
 */
public class RendererException extends Exception {

    public final String rendererName;
    public final int rendererIndex;
    public final Format rendererFormat;
    public final int rendererFormatSupport;
    public final boolean isRecoverable;

    /**
     * Private, so every instance gets its message from create.
     */
    private RendererException(String message, Throwable cause, String rendererName, int rendererIndex,
                           Format rendererFormat, int rendererFormatSupport, boolean isRecoverable) {
        super(message, cause);
        this.rendererName = rendererName;
        this.rendererIndex = rendererIndex;
        this.rendererFormat = rendererFormat;
        this.rendererFormatSupport = rendererFormatSupport;
        this.isRecoverable = isRecoverable;
    }

    public static RendererException create(Throwable cause, String rendererName, int rendererIndex,
                                        Format rendererFormat, int rendererFormatSupport, boolean isRecoverable) {
        // Name "AudioR", index 0 and support 4 give "AudioR error, index=0, format=" followed by
        // the format's toString, then ", format_supported=4".
        String message = rendererName + " error, index=" + rendererIndex + ", format=" + rendererFormat
                + ", format_supported=" + rendererFormatSupport;
        return new RendererException(message, cause, rendererName, rendererIndex, rendererFormat,
                rendererFormatSupport, isRecoverable);
    }
}
