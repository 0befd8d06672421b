// Stand-in for the FLV extractor: only sniff() is done, by the file header.
package app.abr;

import java.io.IOException;

public final class FlvExtractor implements Extractor {

    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new FlvExtractor()};

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        // Nine bytes: the three signature letters, a version byte, the flags byte at offset 4,
        // then the header size in bytes 5 to 8.
        byte[] header = new byte[9];
        if (!input.peekFullyOrEnd(header, 0, 9, true)) {
            return false;
        }
        // "FLV", then the flags byte with its reserved bits clear and a header size of at least 9.
        return header[0] == 'F' && header[1] == 'L' && header[2] == 'V'
                && (header[4] & 0xFA) == 0
                && MatroskaExtractor.readUnsignedInt(header, 5) >= 9;
    }
}
