// Stand-in for the MP3 extractor: only sniff() is done, by an ID3 tag and consecutive frame headers.
package app.abr;

import java.io.IOException;

public final class Mp3Extractor implements Extractor {

    /**
     * Each call creates a new array holding one fresh Mp3Extractor.
     */
    public static final ExtractorFactory FACTORY = () -> new Extractor[] {new Mp3Extractor()};

    private static final int SNIFF_LIMIT = 8192;
    private static final int MIN_FRAMES = 4;

    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    private static final int[] BITRATES_V1_L1 = {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448};
    private static final int[] BITRATES_V2_L1 = {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256};
    private static final int[] BITRATES_V1_L2 = {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384};
    private static final int[] BITRATES_V1_L3 = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    @Override
    public boolean sniff(PeekableInput input) throws IOException {
        // Unless the tag is longer than the known length, the peek position is left just after the
        // tag, or at the start when there is none, so the frame scan begins on the first audio
        // byte.
        int id3Size = peekId3Size(input);
        long length = input.getLength();
        if (length != -1 && id3Size + 4 > length) {
            // The tag runs past what can be seen: the ID3 tag alone marks the file.
            return id3Size > 0;
        }
        // With unknown length (-1) the full limit is peeked; otherwise only what remains after the
        // tag, e.g. a 3000-byte input with a 267-byte tag peeks 2733 bytes.
        int size = (int) (length == -1 ? SNIFF_LIMIT : Math.min(length - id3Size, SNIFF_LIMIT));
        byte[] data = new byte[size];
        input.peekFully(data, 0, size);
        // The frames must follow each other: each header where the previous frame ends.
        int position = 0;
        for (int frames = 0; frames < MIN_FRAMES; frames++) {
            if (position + 4 > size) {
                // The data ends first; what was seen was consistent.
                return frames > 0;
            }
            // Each header must sit where the previous frame ends; an MPEG-1 Layer III header at
            // 128 kbit/s and 44100 Hz without padding gives 417, so the next header is read 417
            // bytes later.
            int frameSize = getFrameSize((int) MatroskaExtractor.readUnsignedInt(data, position));
            if (frameSize == -1) {
                return false;
            }
            position += frameSize;
        }
        return true;
    }

    /**
     * Peeks past an ID3v2 tag at the peek position, if any, and returns its size (0 if none).
     */
    static int peekId3Size(PeekableInput input) throws IOException {
        byte[] header = new byte[10];
        if (!input.peekFullyOrEnd(header, 0, 10, true)) {
            return 0;
        }
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            input.resetPeekPosition();
            return 0;
        }
        // The size is syncsafe: 7 bits per byte.
        int tagSize = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14) | ((header[8] & 0x7F) << 7)
                | (header[9] & 0x7F);
        // Header bytes 6 to 9 of 0, 0, 2, 1 give 257, so the tag spans 267 bytes, or 277 when flag
        // bit 0x10 announces a footer.
        int size = 10 + tagSize + ((header[5] & 0x10) != 0 ? 10 : 0);
        long length = input.getLength();
        // The rest of the tag is skipped only when it fits the known length; otherwise the peek
        // position stays after the ten header bytes, and sniff then decides on the tag alone.
        if (length == -1 || size <= length) {
            input.skipPeekFully(size - 10);
        }
        return size;
    }

    /** Returns the size of the MPEG audio frame whose header this is, or -1 if it is not one. */
    static int getFrameSize(int header) {
        // The top eleven bits, the frame sync, must all be set.
        if ((header & 0xFFE00000) != 0xFFE00000) {
            return -1;
        }
        int version = (header >>> 19) & 3;
        int layer = (header >>> 17) & 3;
        int bitrateIndex = (header >>> 12) & 15;
        int sampleRateIndex = (header >>> 10) & 3;
        // These field values give no frame size and are rejected before any table lookup; that is
        // why bitrateIndex - 1 always falls within the 14-entry tables.
        if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
            return -1;
        }
        int sampleRate = SAMPLE_RATES[sampleRateIndex];
        if (version == 2) {
            sampleRate /= 2; // MPEG 2
        } else if (version == 0) {
            sampleRate /= 4; // MPEG 2.5
        }
        int padding = (header >>> 9) & 1;
        boolean mpeg1 = version == 3;
        if (layer == 3) {
            // Layer I.
            int bitrate = mpeg1 ? BITRATES_V1_L1[bitrateIndex - 1] : BITRATES_V2_L1[bitrateIndex - 1];
            return (12 * bitrate * 1000 / sampleRate + padding) * 4;
        }
        int bitrate = mpeg1
                ? (layer == 2 ? BITRATES_V1_L2[bitrateIndex - 1] : BITRATES_V1_L3[bitrateIndex - 1])
                : BITRATES_V2[bitrateIndex - 1];
        if (mpeg1) {
            return 144 * bitrate * 1000 / sampleRate + padding;
        }
        // Outside MPEG-1, Layer III (layer field 1) uses 72 instead of 144; MPEG-2 Layer III at 64
        // kbit/s and 22050 Hz gives 72 * 64000 / 22050 = 208.
        return (layer == 1 ? 72 : 144) * bitrate * 1000 / sampleRate + padding;
    }
}
