package app.abr;

import java.util.Arrays;

/** A growable list of ints. */
public final class IntArrayList {

    private int size;
    private int[] values = new int[8];

    public void add(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return values[index];
    }

    public int size() {
        return size;
    }
}
