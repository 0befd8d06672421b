/*
 * Holds ints in a backing array with room for eight at first. get checks the index against size,
 * not the array's length.
 */
package app.abr;

/** A list of ints. */
public final class IntArrayList {

    private int size;
    private int[] values = new int[8];

    public int get(int index) {
        // With size 0, even get(0) throws.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return values[index];
    }

    public int size() {
        return size;
    }
}
