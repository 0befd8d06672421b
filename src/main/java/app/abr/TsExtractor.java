// Stand-in for the MPEG transport stream extractor: only sniff() is done, by the packet sync bytes.
package app.abr;

import java.io.IOException;

public final class TsExtractor implements Extractor {

    /**
     * Both factories return a new TsExtractor on each call, so each extraction gets its own
     * instance.
     */
    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new TsExtractor()};
    /** For streams read through {@link DnpDataSource}. */
    public static final ExtractorFactory FACTORY_ALT = () -> new Extractor[] {new TsExtractor()};

    /**
     * The fixed MPEG transport stream packet length; with 5 packets, 940 bytes are peeked.
     */
    private static final int PACKET_SIZE = 188;
    private static final int SNIFF_PACKETS = 5;

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        byte[] data = new byte[PACKET_SIZE * SNIFF_PACKETS];
        // When the peek returns false, the input is not taken as a transport stream.
        if (!input.peekFullyOrEnd(data, 0, data.length, true)) {
            return false;
        }
        // Some start in the first packet must be followed by a sync byte every 188 bytes.
        for (int start = 0; start < PACKET_SIZE; start++) {
            boolean synced = true;
            for (int packet = 0; packet < SNIFF_PACKETS && synced; packet++) {
                // 0x47 is the transport stream sync byte; for start 4 the bytes checked are 4,
                // 192, 380, 568 and 756, and the highest index reachable is 939.
                synced = data[start + packet * PACKET_SIZE] == 0x47;
            }
            if (synced) {
                return true;
            }
        }
        return false;
    }
}
