/*
 * Callbacks for audio decoder setup, input format changes and output underruns; the interface
 * holds no state and sets no order of calls.
 */
package app.abr;

/** Told of the audio decoder and output. */
public interface AudioEventListener {
    void onAudioDecoderInitialized(Format format, DecoderReuseEvaluation decoderReuseEvaluation);

    void onAudioInputFormatChanged(DecoderInfo decoderInfo);

    void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

    void onAudioInputFormatChanged2(DecoderInfo decoderInfo);
}
