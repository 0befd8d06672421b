// Stand-in for the ADTS (AAC) extractor: only sniff() is done, by consecutive ADTS frame headers.
package app.abr;

import java.io.IOException;

public final class AdtsExtractor implements Extractor {

    private static final int SNIFF_LIMIT = 8192;
    private static final int MIN_FRAMES = 4;

    public AdtsExtractor(int flags) {
    }

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        int id3Size = Mp3Extractor.peekId3Size(input);
        long length = input.getLength();
        // The window is the input after the ID3 tag, capped at 8192 bytes, or the cap itself when
        // the length is unknown: a length of 3000 with a 10-byte tag gives 2990.
        int size = (int) (length == -1 ? SNIFF_LIMIT : Math.min(length - id3Size, SNIFF_LIMIT));
        // Fewer than seven bytes can't hold one header.
        if (size < 7) {
            return false;
        }
        byte[] data = new byte[size];
        input.peekFully(data, 0, size);
        int position = 0;
        for (int frames = 0; frames < MIN_FRAMES; frames++) {
            if (position + 7 > size) {
                // A header that would run past the window counts as a match if at least one frame
                // was already checked.
                return frames > 0;
            }
            // 12-bit sync 0xFFF and layer 0.
            if ((data[position] & 0xFF) != 0xFF || (data[position + 1] & 0xF6) != 0xF0) {
                return false;
            }
            // The 13-bit frame length spans bytes 3 to 5, header included.
            int frameLength = ((data[position + 3] & 0x03) << 11) | ((data[position + 4] & 0xFF) << 3)
                    | ((data[position + 5] & 0xE0) >> 5);
            // A length under 7 can't cover its own header and would not move position past it.
            if (frameLength <= 6) {
                return false;
            }
            position += frameLength;
        }
        return true;
    }
}
