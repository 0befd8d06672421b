// Stand-in for the (E-)AC-3 extractor: only sniff() is done, by the sync word and stream id.
package app.abr;

import java.io.IOException;

public final class Ac3Extractor implements Extractor {

    /**
     * Each call builds a single new extractor in a one-element array.
     */
    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new Ac3Extractor()};

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        Mp3Extractor.peekId3Size(input);
        byte[] header = new byte[6];
        // When the six header bytes can't be peeked, the input is not taken as AC-3.
        if (!input.peekFullyOrEnd(header, 0, 6, true)) {
            return false;
        }
        // Sync word 0x0B77; the bit stream id is at most 16 for AC-3 and E-AC-3.
        int bsid = (header[5] & 0xFF) >> 3;
        // The id is the top five bits of byte 5: 0x50 gives 10 and passes, while 0x88 gives 17 and
        // fails.
        return (header[0] & 0xFF) == 0x0B && (header[1] & 0xFF) == 0x77 && bsid <= 16;
    }
}
