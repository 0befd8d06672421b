// Stand-in for the MP4 extractor: only sniff() is done, by walking the top-level boxes.
package app.abr;

import java.io.IOException;

public final class Mp4Extractor implements Extractor {

    private static final int SNIFF_LIMIT = 4096;

    public Mp4Extractor(int flags) {
    }

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        // Accepts only files in whose first bytes no moof or mvex box shows up.
        return sniffBoxes(input, false);
    }

    /**
     * Walks the boxes in the first bytes. The first box must be ftyp, styp, moov or moof; the file is
     * fragmented if a moof box, or an mvex box inside moov, shows up.
     */
    static boolean sniffBoxes(PeekableInput input, boolean fragmented) throws IOException {
        byte[] data = new byte[SNIFF_LIMIT];
        long length = input.getLength();
        // Peeks at most 4096 bytes; an input shorter than 8 bytes cannot hold one box header and
        // is rejected.
        int size = (int) (length == -1 ? SNIFF_LIMIT : Math.min(length, SNIFF_LIMIT));
        if (size < 8 || !input.peekFullyOrEnd(data, 0, size, true)) {
            return false;
        }
        boolean isFragmented = false;
        int position = 0;
        int end = size;
        boolean first = true;
        while (position + 8 <= end) {
            long boxSize = MatroskaExtractor.readUnsignedInt(data, position);
            String type = new String(data, position + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            int headerSize = 8;
            // A size of 1 means a 64-bit size follows the type; if those 8 bytes lie past the
            // peeked data, the size stays 1, which is below the header size and ends the walk.
            if (boxSize == 1 && position + 16 <= end) {
                boxSize = (MatroskaExtractor.readUnsignedInt(data, position + 8) << 32)
                        | MatroskaExtractor.readUnsignedInt(data, position + 12);
                headerSize = 16;
            }
            if (first) {
                if (!type.equals("ftyp") && !type.equals("styp") && !type.equals("moov") && !type.equals("moof")) {
                    return false;
                }
                first = false;
            }
            if (boxSize < headerSize) {
                // 0 means "to the end of the file"; anything else is not a box.
                break;
            }
            if (type.equals("moof") || type.equals("mvex")) {
                isFragmented = true;
                break;
            }
            if (type.equals("moov")) {
                // Look inside moov for mvex.
                end = (int) Math.min(end, position + boxSize);
                position += headerSize;
                continue;
            }
            position += boxSize;
        }
        // Compares the fragmentation seen with what the caller asked for; a walk that stops early
        // without meeting moof or mvex counts as not fragmented.
        return !first && isFragmented == fragmented;
    }
}
