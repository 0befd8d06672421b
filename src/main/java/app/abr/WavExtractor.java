// Stand-in for the WAV extractor: only sniff() is done, by the RIFF/WAVE header.
package app.abr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class WavExtractor implements Extractor {

    /**
     * Returns a new WavExtractor on each call.
     */
    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new WavExtractor()};

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        // A WAV file starts with RIFF, a 4-byte size and WAVE, so 12 bytes are enough.
        byte[] header = new byte[12];
        if (!input.peekFullyOrEnd(header, 0, 12, true)) {
            return false;
        }
        // ISO-8859-1 maps each byte to one char, which makes these byte comparisons; the size
        // field in bytes 4 to 7 is not checked.
        return new String(header, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(header, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE");
    }
}
