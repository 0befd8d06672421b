/*
 * Reads H.264 syntax from a byte range one bit at a time. Every read and skip goes through
 * advance, which steps over an emulation prevention byte at each byte boundary, so callers see
 * only payload bits. readUnsignedExpGolomb is built from readFlag and readBits. hasMoreRbspData
 * scans backwards from the end for the stop bit without moving the position.
 */
package app.abr;

/**
 * Reads bits, most significant first, from the NAL unit bytes in [start, endExclusive). An
 * emulation prevention byte (03 after 00 00) is skipped. Reading past the end throws
 * IllegalStateException.
 */
public final class BitReader {

    private final byte[] data;
    private final int start;
    private final int end;
    private int byteOffset;
    private int bitOffset;

    public BitReader(byte[] data, int start, int endExclusive) {
        this.data = data;
        this.start = start;
        this.end = endExclusive;
        this.byteOffset = start;
    }

    public boolean readFlag() {
        return readBits(1) == 1;
    }

    public int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            if (byteOffset >= end) {
                throw new IllegalStateException("read past the end at " + byteOffset);
            }
            // Takes the bit at bitOffset, counting from the most significant, and shifts it into
            // value.
            value = (value << 1) | ((data[byteOffset] >> (7 - bitOffset)) & 1);
            advance(1);
        }
        return value;
    }

    public void skipBits(int count) {
        advance(count);
        // The check comes after advancing, so a skip that ends exactly at end on a byte boundary
        // is allowed.
        if (byteOffset > end || (byteOffset == end && bitOffset > 0)) {
            throw new IllegalStateException("skip past the end at " + byteOffset);
        }
    }

    /** ue(v): leading zero bits n, then n more bits; the value is 2^n - 1 + those bits. */
    public int readUnsignedExpGolomb() {
        int leadingZeros = 0;
        while (!readFlag()) {
            leadingZeros++;
        }
        // Bits 0 0 1 0 1 give two zeros, then the 1, then the bits 01, so the value is (1 << 2) -
        // 1 + 1 = 4.
        return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
    }

    /**
     * more_rbsp_data(): whether any bit is left before the rbsp stop bit, the last 1 bit of the
     * data.
     */
    public boolean hasMoreRbspData() {
        int last = end - 1;
        // Trailing zero bytes after the stop bit are passed over.
        while (last >= byteOffset && data[last] == 0) {
            last--;
        }
        if (last < byteOffset) {
            return false;
        }
        // The stop bit is the lowest set bit of the last nonzero byte, counted from the top: 0x80
        // gives bit 0 and 0x01 gives bit 7.
        int stopBit = 7 - Integer.numberOfTrailingZeros(data[last] & 0xFF);
        // Data remains when the stop bit is in a later byte, or later in this byte than the read
        // position.
        return last > byteOffset || bitOffset < stopBit;
    }

    private void advance(int bits) {
        for (int i = 0; i < bits; i++) {
            if (++bitOffset == 8) {
                bitOffset = 0;
                byteOffset++;
                // The check runs only when a new byte is entered, so a skipped 03 is never read as
                // data.
                if (byteOffset < end && isEmulationPrevention(byteOffset)) {
                    byteOffset++;
                }
            }
        }
    }

    private boolean isEmulationPrevention(int offset) {
        // The offset - 2 >= start test keeps the check from looking before the range.
        return offset - 2 >= start && data[offset] == 3 && data[offset - 1] == 0
                && data[offset - 2] == 0;
    }
}
