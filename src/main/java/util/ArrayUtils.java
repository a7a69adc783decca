package util;

/**
 * Array helpers for the sparse collections: shared empty arrays, growth sizes and a binary search
 * over the sorted part of a key array.
 */
public final class ArrayUtils
{
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayUtils() {
    }

    // A capacity of at least need: the next power of two, so repeated growth stays cheap.
    public static int idealSize(final int need) {
        int size = 4;
        while (size < need) {
            size <<= 1;
        }
        return size;
    }

    /**
     * Searches the first size keys, which must be sorted. Returns the key's index, or the bitwise
     * complement of the index where it would be inserted.
     */
    public static int binarySearch(final int[] keys, final int size, final int key) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final int midKey = keys[mid];
            if (midKey < key) {
                lo = mid + 1;
            }
            else if (midKey > key) {
                hi = mid - 1;
            }
            else {
                return mid;
            }
        }
        return ~lo;
    }
}
