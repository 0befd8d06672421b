/*
 * Declares byte access to an input through two cursors: read and skip calls advance the read
 * position, while peek calls advance only the peek position, so callers such as the extractors'
 * sniff methods can inspect bytes and leave them unconsumed. Each Fully method has an OrEnd twin
 * that reports the end of input as false when allowEnd is set. getPosition and getPeekPosition
 * expose the two cursors, and getLength gives the total size.
 */
package app.abr;

import java.io.IOException;

/**
 * An input with a read position and a peek position ahead of it: peeking returns data without
 * consuming it. The OrEnd methods return false at the end of the input when allowEnd is set,
 * instead of throwing EOFException.
 */
public interface PeekableInput {

    int read(byte[] target, int offset, int length) throws IOException;

    int skip(int bytes) throws IOException;

    /**
     * Unlike read, this moves only the peek position.
     */
    int peek(byte[] target, int offset, int length) throws IOException;

    void readFully(byte[] target, int offset, int length) throws IOException;

    boolean readFullyOrEnd(byte[] target, int offset, int length, boolean allowEnd) throws IOException;

    void skipFully(int bytes) throws IOException;

    boolean skipFullyOrEnd(int bytes, boolean allowEnd) throws IOException;

    void peekFully(byte[] target, int offset, int length) throws IOException;

    boolean peekFullyOrEnd(byte[] target, int offset, int length, boolean allowEnd) throws IOException;

    /**
     * Moves the peek position forward without copying any bytes.
     */
    void skipPeekFully(int bytes) throws IOException;

    boolean skipPeekFullyOrEnd(int bytes, boolean allowEnd) throws IOException;

    long getPosition();

    long getPeekPosition();

    /** The length of the input, or -1 if unknown. */
    long getLength();

    void resetPeekPosition();
}
