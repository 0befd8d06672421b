/*
 * Provides an in-memory PeekableInput over a byte array with a read cursor and a separate peek
 * cursor. Reads and skips move the read cursor and then pull the peek cursor back to it. Peeks
 * advance only the peek cursor until resetPeekPosition. Two optional test behaviours are built in:
 * a first request can be cut short to one byte, and a simulated IOException is thrown once per
 * position. Every cursor move passes through checkAvailable, which decides between reporting end
 * of input and throwing EOFException.
 */
package app.abr;

import android.util.SparseBooleanArray;

import java.io.EOFException;
import java.io.IOException;

public final class ByteArrayInput implements PeekableInput {
	private final byte[] data;

	private final boolean lengthUnknown;
	private final boolean allowPartialReads;
	private final boolean simulateErrors;

	private int peekPosition;
	private int readPosition;

	/**
	 * These maps remember positions that were already handled, so each partial read or simulated
	 * error happens once per position and a retry then goes through. Partial reads are keyed by
	 * the position the request would end at; errors are keyed by the start position.
	 */
	private final SparseBooleanArray readPartialPositions;
	private final SparseBooleanArray peekPartialPositions;
	private final SparseBooleanArray readErrorPositions;
	private final SparseBooleanArray peekErrorPositions;

	private ByteArrayInput(byte[] data, boolean lengthUnknown,
	                       boolean allowPartialReads, boolean simulateErrors) {
		this.data = data;
		this.lengthUnknown = lengthUnknown;
		this.allowPartialReads = allowPartialReads;
		this.simulateErrors = simulateErrors;
		readPartialPositions = new SparseBooleanArray();
		peekPartialPositions = new SparseBooleanArray();
		readErrorPositions = new SparseBooleanArray();
		peekErrorPositions = new SparseBooleanArray();
	}

	@Override
	public int read(byte[] target, int offset, int length) throws IOException {
		// The simulated error is checked before the length is clamped, so a thrown error leaves
		// the read cursor unchanged.
		injectSimulatedError(readPosition, readErrorPositions);
		length = limitReadLength(readPosition, length, readPartialPositions);
		return readInternal(target, offset, length, true) ? length : -1;
	}

	@Override
	public int skip(int bytes) throws IOException {
		injectSimulatedError(readPosition, readErrorPositions);
		bytes = limitReadLength(readPosition, bytes, readPartialPositions);
		return skipInternal(bytes, true) ? bytes : -1;
	}

	@Override
	public int peek(byte[] target, int offset, int length) throws IOException {
		injectSimulatedError(peekPosition, peekErrorPositions);
		length = limitReadLength(peekPosition, length, peekPartialPositions);
		return peekInternal(target, offset, length, true) ? length : -1;
	}

	@Override
	public void readFully(byte[] target, int offset, int length) throws IOException {
		// Passing false for allowEnd makes a read at the very end throw EOFException instead of
		// returning false.
		readFullyOrEnd(target, offset, length, false);
	}

	@Override
	public boolean readFullyOrEnd(byte[] target, int offset, int length, boolean allowEnd) throws IOException {
		injectSimulatedError(readPosition, readErrorPositions);
		return readInternal(target, offset, length, allowEnd);
	}

	@Override
	public void skipFully(int bytes) throws IOException {
		skipFullyOrEnd(bytes, false);
	}

	@Override
	public boolean skipFullyOrEnd(int bytes, boolean allowEnd) throws IOException {
		injectSimulatedError(readPosition, readErrorPositions);
		return skipInternal(bytes, allowEnd);
	}

	@Override
	public void peekFully(byte[] target, int offset, int length) throws IOException {
		peekFullyOrEnd(target, offset, length, false);
	}

	@Override
	public boolean peekFullyOrEnd(byte[] target, int offset, int length,
	                              boolean allowEnd) throws IOException {
		injectSimulatedError(peekPosition, peekErrorPositions);
		return peekInternal(target, offset, length, allowEnd);
	}

	@Override
	public void skipPeekFully(int bytes) throws IOException {
		skipPeekFullyOrEnd(bytes, false);
	}

	@Override
	public boolean skipPeekFullyOrEnd(int bytes, boolean allowEnd) throws IOException {
		injectSimulatedError(peekPosition, peekErrorPositions);
		// Only the peek cursor moves, so a later read still starts from the read cursor.
		if (!checkAvailable(allowEnd, peekPosition, bytes)) {
			return false;
		}
		peekPosition += bytes;
		return true;
	}

	@Override
	public long getPosition() {
		return readPosition;
	}

	@Override
	public long getPeekPosition() {
		return peekPosition;
	}

	private boolean peekInternal(byte[] target, int offset, int length, boolean allowEnd)
			throws EOFException {
		if (!checkAvailable(allowEnd, peekPosition, length)) {
			return false;
		}
		System.arraycopy(data, peekPosition, target, offset, length);
		peekPosition += length;
		return true;
	}

	private boolean readInternal(byte[] target, int offset, int length, boolean allowEnd) throws EOFException {
		if (!checkAvailable(allowEnd, readPosition, length)) {
			return false;
		}
		System.arraycopy(data, readPosition, target, offset, length);
		readPosition += length;
		// After a read, any peek-ahead is dropped by resyncing the peek cursor to the new read
		// position.
		peekPosition = readPosition;
		return true;
	}

	private boolean skipInternal(int bytes, boolean allowEnd) throws EOFException {
		if (!checkAvailable(allowEnd, readPosition, bytes)) {
			return false;
		}
		readPosition += bytes;
		peekPosition = readPosition;
		return true;
	}

	private boolean checkAvailable(boolean allowEnd, int fromPosition, int byteCount)
			throws EOFException {
		// A non-empty request that starts exactly at the end counts as end of input. A request
		// that starts earlier but runs past the end always throws, even when allowEnd is true:
		// with 10 bytes, position 8 and count 4 gives 12 > 10. A zero-length request at the end
		// passes.
		if (byteCount > 0 && fromPosition == data.length) {
			if (allowEnd) {
				return false;
			} else {
				throw new EOFException();
			}
		} else if (fromPosition + byteCount > data.length) {
			throw new EOFException("Attempted to move past end of data: " + "("
					+ fromPosition + " + " + byteCount + ") > " + data.length);
		}
		return true;
	}

	private int limitReadLength(int fromPosition, int maxReadLength, SparseBooleanArray partialReadPositions) {
		// At the end, a non-zero request becomes Integer.MAX_VALUE so that checkAvailable sees
		// byteCount > 0 and read, skip and peek return -1; a zero request stays 0.
		if (fromPosition == data.length) {
			return maxReadLength == 0 ? 0 : Integer.MAX_VALUE;
		} else if (allowPartialReads && maxReadLength > 1) {
			int afterPosition = fromPosition + maxReadLength;
			if (!partialReadPositions.get(afterPosition)) {
				partialReadPositions.put(afterPosition, true);
				return 1;
			}
		}
		// Near the end the count is clamped instead of throwing: with 10 bytes, position 7 and a
		// request for 5 returns 3.
		return Math.min(maxReadLength, data.length - fromPosition);
	}

	@Override
	public long getLength() {
		// -1 reports an unknown length to callers.
		return lengthUnknown ? -1L : data.length;
	}

	private void injectSimulatedError(int atPosition, SparseBooleanArray errorPositions) throws SimulatedIoException {
		// The first call at a position records it and throws, so repeating the same call at that
		// position succeeds.
		if (simulateErrors && !errorPositions.get(atPosition)) {
			errorPositions.put(atPosition, true);
			peekPosition = readPosition; // Undo any progress that peeks made
			throw new SimulatedIoException("Simulated IO error at position: " + atPosition);
		}
	}

	@Override
	public void resetPeekPosition() {
		peekPosition = readPosition;
	}

	public static final class ByteArrayInputBuilder {
		/**
		 * Without setData, the built input is empty and every non-empty read reports end.
		 */
		private byte[] data = Util.EMPTY_BYTES;
		private boolean lengthUnknown;
		private boolean allowPartialReads;
		private boolean simulateErrors;

		public ByteArrayInputBuilder setData(byte[] data) {
			this.data = data;
			return this;
		}

		public ByteArrayInput build() {
			return new ByteArrayInput(data, lengthUnknown,
					allowPartialReads, simulateErrors);
		}
	}

	public static final class SimulatedIoException extends IOException {
		public SimulatedIoException(String message) {
			super(message);
		}
	}
}
