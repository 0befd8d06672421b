// Stand-in for the MPEG program stream extractor: only sniff() is done, by the pack header.
package app.abr;

import java.io.IOException;

public final class PsExtractor implements Extractor {

    /**
     * Every call builds a new array holding one new extractor.
     */
    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new PsExtractor()};

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        // Fourteen bytes cover the start code and the fixed part of an MPEG-2 pack header that the
        // checks below read.
        byte[] header = new byte[14];
        // Peeking keeps the read position. Input shorter than the header gives false rather than
        // EOFException.
        if (!input.peekFullyOrEnd(header, 0, 14, true)) {
            return false;
        }
        // Pack start code 00 00 01 BA, then the MPEG-2 marker bits of the system clock reference.
        return MatroskaExtractor.readUnsignedInt(header, 0) == 0x000001BAL
                && (header[4] & 0xC4) == 0x44
                && (header[6] & 0x04) == 0x04
                && (header[8] & 0x04) == 0x04
                && (header[9] & 0x01) == 0x01
                && (header[12] & 0x03) == 0x03;
    }
}
