package app.abr;

/**
 * Reads big-endian values from a byte array. Reading past the end of the array throws
 * ArrayIndexOutOfBoundsException.
 */
public final class ByteReader {

    private final byte[] data;
    private int position;

    public ByteReader(byte[] data, int limit) {
        this.data = data;
    }

    public long readUnsignedInt() {
        return (data[position++] & 0xFFL) << 24
                | (data[position++] & 0xFFL) << 16
                | (data[position++] & 0xFFL) << 8
                | (data[position++] & 0xFFL);
    }
}
