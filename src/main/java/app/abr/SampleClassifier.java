/*
 * Decides from a sample's bytes whether it is a sync frame.
 */
package app.abr;

import java.nio.ByteBuffer;

/**
 * Tells from a sample's bytes (and its subsample layout, when encrypted) how it is coded.
 */
public interface SampleClassifier {

    boolean isSyncFrame(ByteBuffer buffer, CryptoSampleHolder cryptoInfo, int position);
}
