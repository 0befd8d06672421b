package app.abr;

import java.util.Arrays;

/** A first-in-first-out queue of values with timestamps, which grows as needed. */
public final class TimedQueue<V> {
    /**
     * Circular buffer where head is the oldest entry's index. Because add clears the queue on a
     * non-increasing timestamp, timestamps rise from head to tail.
     */
    private long[] timestamps;
    private V[] values;
    private int head;
    private int size;

    /** Creates a queue with a default initial capacity. */
    public TimedQueue() {
        this(10);
    }

    /**
     * Creates a queue with the given initial capacity.
     */
    public TimedQueue(int initialCapacity) {
        timestamps = new long[initialCapacity];
        values = newValueArray(initialCapacity);
    }

    /**
     * Adds a value with the given timestamp. The queue is cleared first if the timestamp is not
     * after the newest one.
     */
    public synchronized void add(long timestampUs, V value) {
        // Clear the queue if the timestamp is not after the newest entry.
        clearOnTimeDiscontinuity(timestampUs);
        ensureCapacity();
        append(timestampUs, value);
    }

    /**
     * Removes all values with timestamps at or before the given one and returns the newest of them.
     */
    public synchronized V pollAtOrBefore(long atOrBeforeUs) {
        // Returns null when no entry is at or before the target.
        return popUntil(atOrBeforeUs, true);
    }

    /**
     * Get the next item, regardless of timestamp.
     */
    public synchronized V poll() {
        return size == 0 ? null : pollHead();
    }

    /**
     * Gets the number of items remaining in the queue.
     */
    public synchronized int size() {
        return size;
    }

    /**
     * Doubles the capacity when the queue is full, moving the elements so that the head is at
     * index 0.
     */
    private void ensureCapacity() {
        int capacity = values.length;
        if (size < capacity) {
            return;
        }

        // Example: capacity 4 with head 2 copies slots 2-3 to 0-1, then slots 0-1 to 2-3.
        int newCapacity = capacity * 2;
        long[] newTimestamps = new long[newCapacity];
        V[] newValues = newValueArray(newCapacity);
        int oldHead = head;  // index of the oldest element
        // Move elements from head to end to the start of the new array.
        int count = capacity - oldHead;
        System.arraycopy(timestamps, oldHead, newTimestamps, 0, count);
        System.arraycopy(values, oldHead, newValues, 0, count);
        if (oldHead > 0) {
            // Move elements from 0 to head, if any.
            System.arraycopy(timestamps, 0, newTimestamps, count, oldHead);
            System.arraycopy(values, 0, newValues, count, oldHead);
        }
        timestamps = newTimestamps;
        values = newValues;
        head = 0;
    }

    /** Clears the queue */
    public synchronized void clear() {
        head = 0;
        size = 0;
        // Timestamps are left in place; with size 0 they are never read.
        Arrays.fill(values, null);
    }

    @SuppressWarnings("unchecked") // Value arrays are always of type <V>.
    private static <V> V[] newValueArray(int capacity) {
        // The array is really an Object[], so it must never be handed out as V[].
        return (V[]) new Object[capacity];
    }

    private V pollHead() {
        Assertions.checkState(size > 0);
        int headidx = head;
        V value = values[headidx];
        // Nulling the slot lets the value be garbage collected.
        values[headidx] = null;
        head = (headidx + 1) % values.length;
        size--;
        return value;
    }

    /**
     * Removes the values with timestamps at or before the target and returns the last one removed.
     * Unless inclusive, a later value is also taken while it is closer to the target than the
     * previous one.
     */
    private V popUntil(long targetUs, boolean inclusive) {
        V result = null;
        long prevDelta = Long.MAX_VALUE;
        while (size > 0) {
            long delta = targetUs - timestamps[head];
            // Example when not inclusive: target 100 with entries at 90 and 105 gives deltas 10
            // and -5. Since 5 < 10, the entry at 105 is also taken.
            if (delta < 0 && (inclusive || -delta >= prevDelta)) {
                // Return the previous item since this record's trigger time is later in the future.
                return result;
            }
            prevDelta = delta;
            result = pollHead();
        }
        return result;
    }

    /** Clears the queue if the given timestamp is not after the newest one. */
    private void clearOnTimeDiscontinuity(long timestampUs) {
        if (size > 0) {
            // Example: head 3, size 2 and capacity 4 put the newest entry at slot 0.
            int prevIndex = (head + size - 1) % values.length;
            long latest = timestamps[prevIndex];
            if (timestampUs <= latest) {
                clear();
            }
        }
    }

    /**
     * Appends a value at the tail. The caller ensures that there is capacity for it.
     */
    private void append(long timestamp, V value) {
        int start = head;
        int index = start + size;
        int capacity = values.length;
        index = index % capacity;

        timestamps[index] = timestamp;
        values[index] = value;
        size++;
    }
}
