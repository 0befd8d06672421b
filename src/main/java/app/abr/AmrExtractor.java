// Stand-in for the AMR extractor: only sniff() is done, by the narrow or wide band magic.
package app.abr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class AmrExtractor implements Extractor {

    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new AmrExtractor()};

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        byte[] header = new byte[9];
        // Nine bytes is the length of the wide band magic, so any input shorter than that is
        // rejected, even a narrow band one.
        if (!input.peekFullyOrEnd(header, 0, 9, true)) {
            return false;
        }
        // ISO_8859_1 maps each byte to one char, so the string matches the header byte for byte.
        String magic = new String(header, StandardCharsets.ISO_8859_1);
        return magic.startsWith("#!AMR\n") || magic.startsWith("#!AMR-WB\n");
    }
}
