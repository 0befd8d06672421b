/*
 * Singleton parser source whose one bundle maps AudioProcessor.UnhandledFormatException, with the
 * values shown, to this class's tag. getBundles returns the same shared array to every caller.
 */
package app.abr;

/**
 * Error codes of audio processing: an audio format no processor handles gives -1010
 * (unsupported).
 */
public final class AudioErrorSource implements ExceptionParser.ParserSource {

    private static final String TAG = "AudioErrorSource";

    /**
     * A generic array can't be created directly, so a raw array is built and the unchecked warning
     * is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static final ExceptionParser.ExceptionBundle<? extends Throwable>[] BUNDLES =
            new ExceptionParser.ExceptionBundle[] {
                    new ExceptionParser.ExceptionBundle<>(AudioProcessor.UnhandledFormatException.class, 2, -1010,
                            TAG),
            };

    private static final AudioErrorSource INSTANCE = new AudioErrorSource();

    public static AudioErrorSource getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ExceptionBundle<? extends Throwable>[] getBundles() {
        return BUNDLES;
    }
}
