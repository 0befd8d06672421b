/*
 * Reads from position 0 upward, and each read or skip calls require before touching the array.
 * Multi-byte values are built from unsigned bytes, most significant first.
 */
package app.abr;

/**
 * Reads big-endian unsigned values from a byte array up to a limit. Reading or skipping past the
 * limit throws ArrayIndexOutOfBoundsException.
 */
public final class ByteReader {

    private final byte[] data;
    private final int limit;
    private int position;

    public ByteReader(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public byte[] getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    public void skipBytes(int bytes) {
        require(bytes);
        position += bytes;
    }

    public int readUnsignedByte() {
        require(1);
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        require(2);
        // The bytes 0x01 0x02 give 0x0102, which is 258.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public long readUnsignedInt() {
        require(4);
        // A long keeps values up to 2^32 - 1 positive.
        return ((long) readUnsignedShort() << 16) | readUnsignedShort();
    }

    private void require(int bytes) {
        // A negative count is refused as well, so the position never moves back.
        if (bytes < 0 || position + bytes > limit) {
            throw new ArrayIndexOutOfBoundsException(
                    "read of " + bytes + " at " + position + " past limit " + limit);
        }
    }
}
