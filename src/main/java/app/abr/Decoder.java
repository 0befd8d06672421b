package app.abr;

/**
 * A decoder made by {@link DecoderFactory}.
 */
public interface Decoder {
}
