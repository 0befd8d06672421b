// Stand-in for the Ogg extractor: only sniff() is done, by the page capture pattern.
package app.abr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class OggExtractor implements Extractor {

    /**
     * Every call builds a new array holding one new extractor.
     */
    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new OggExtractor()};

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        byte[] header = new byte[5];
        // Peeking leaves the read position unchanged. Input shorter than five bytes gives false
        // instead of EOFException because allowEnd is true.
        if (!input.peekFullyOrEnd(header, 0, 5, true)) {
            return false;
        }
        // "OggS" then stream structure version 0.
        return new String(header, 0, 4, StandardCharsets.ISO_8859_1).equals("OggS") && header[4] == 0;
    }
}
