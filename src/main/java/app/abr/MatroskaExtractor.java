// Stand-in for the Matroska/WebM extractor: only sniff() is done, by the EBML header signature.
package app.abr;

import java.io.IOException;

public final class MatroskaExtractor implements Extractor {

    /**
     * Each call makes a new extractor inside a one-element array.
     */
    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new MatroskaExtractor()};

    private static final long ID_EBML = 0x1A45DFA3L;

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        byte[] scratch = new byte[4];
        // When four bytes cannot be peeked, the input is not taken as Matroska.
        if (!input.peekFullyOrEnd(scratch, 0, 4, true)) {
            return false;
        }
        return readUnsignedInt(scratch, 0) == ID_EBML;
    }

    /**
     * Reads four bytes big-endian. Masking with 0xFFL stops sign extension, so bytes 0x80 0x00
     * 0x00 0x01 give 0x80000001 as a positive long.
     */
    static long readUnsignedInt(byte[] data, int offset) {
        return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFFL) << 16)
                | ((data[offset + 2] & 0xFFL) << 8) | (data[offset + 3] & 0xFFL);
    }
}
