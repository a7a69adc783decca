/*
 * Maps int keys to objects through two parallel arrays whose first size slots hold keys in
 * ascending order, located by binary search. remove only stores the shared DELETED sentinel and
 * sets gcPending, and gc later squeezes the dead slots out. keyAt, valueAt, size() and any insert
 * that needs more room compact first. So the size field may count dead entries, but size() never
 * does.
 */
package app.collections;

import util.ArrayUtils;

public final class SparseObjectArray<E> implements Cloneable {
    /**
     * Sentinel compared by identity; being static, it is the same object in every instance and
     * every clone.
     */
    public static final Object DELETED;
    public boolean gcPending = false;
    public int[] keys;
    public int size;
    public Object[] values;

    static {
        DELETED = new Object();
    }

    public SparseObjectArray() {
        this(10);
    }

    /**
     * A capacity of 0 shares the empty arrays from ArrayUtils, and the first insert then grows
     * them.
     */
    public SparseObjectArray(final int initialCapacity) {
        if (initialCapacity == 0) {
            this.keys = ArrayUtils.EMPTY_INTS;
            this.values = ArrayUtils.EMPTY_OBJECTS;
        }
        else {
            final int capacityNeeded = ArrayUtils.idealSize(initialCapacity);
            this.keys = new int[capacityNeeded];
            this.values = new Object[capacityNeeded];
        }
    }

    public final void append(final int key, final E value) {
        // A key not above the current last key would break the ordering if placed at the end, so
        // put finds its slot instead; an equal key is overwritten there.
        if (this.size != 0 && key <= this.keys[this.size - 1]) {
            this.put(key, value);
            return;
        }
        // Compacting before growing may free enough slots to avoid a new allocation.
        if (this.gcPending && this.size >= this.keys.length) {
            this.gc();
        }
        final int pos = this.size;
        if (pos >= this.keys.length) {
            final int n = ArrayUtils.idealSize(pos + 1);
            final int[] nkeys = new int[n];
            final Object[] nvalues = new Object[n];
            System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
            this.keys = nkeys;
            this.values = nvalues;
        }
        this.keys[pos] = key;
        this.values[pos] = value;
        this.size = pos + 1;
    }

    @Override
    public final SparseObjectArray<E> clone() {
        SparseObjectArray<E> clone = null;
        try {
            clone = (SparseObjectArray<E>) super.clone();
            // Only the arrays are copied; the clone shares the stored value objects with this
            // instance.
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        }
        catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    // Compacts the arrays by dropping entries marked as deleted.
    public final void gc() {
        final int n = this.size;
        int o = 0;
        final int[] keys = this.keys;
        final Object[] values = this.values;
        // o is the next write slot and never passes i, so live entries keep their order. Example:
        // values [A, DELETED, B] end with o=2, B moved to slot 1 and slot 2 nulled.
        for (int i = 0; i < n; ++i) {
            final Object val = values[i];
            if (val != SparseObjectArray.DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                ++o;
            }
        }
        this.gcPending = false;
        this.size = o;
    }

    public final E get(final int key, final E valueIfKeyNotFound) {
        // A deleted slot still holds its key, so the search can hit it and it must be told apart
        // from a live value. A stored null is returned as null, not as the default.
        final int i = ArrayUtils.binarySearch(this.keys, this.size, key);
        if (i >= 0 && this.values[i] != SparseObjectArray.DELETED) {
            return (E)this.values[i];
        }
        return valueIfKeyNotFound;
    }

    /**
     * index must be in 0..size()-1, counted after compaction since gc runs first.
     */
    public final int keyAt(final int index) {
        if (this.gcPending) {
            this.gc();
        }
        return this.keys[index];
    }

    public final void put(int key, final E value) {
        int i = ArrayUtils.binarySearch(this.keys, this.size, key);
        // An existing key, live or deleted, is overwritten in place and counts as live again.
        if (i >= 0) {
            this.values[i] = value;
        }
        else {
            // The negated result is the insertion index, the first slot whose key is above key.
            // Example: keys [2, 5, 9] and key 7 give 2.
            i = ~i;
            // If that slot is dead, overwriting its key keeps the order because its neighbours
            // still bracket the new key, and no shift is needed.
            if (i < this.size && this.values[i] == SparseObjectArray.DELETED) {
                this.keys[i] = key;
                this.values[i] = value;
                return;
            }
            if (this.gcPending && this.size >= this.keys.length) {
                this.gc();
                // gc moves entries, so the insertion index is searched again.
                i = ~ArrayUtils.binarySearch(this.keys, this.size, key);
            }
            if (this.size >= this.keys.length) {
                final int n = ArrayUtils.idealSize(this.size + 1);
                final int[] nkeys = new int[n];
                final Object[] nvalues = new Object[n];
                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                this.keys = nkeys;
                this.values = nvalues;
            }
            // Entries from i up shift one place right; with keys [2, 5, 9] and i=2, 9 moves to
            // slot 3 and 7 goes into slot 2.
            if (this.size - i != 0) {
                System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
            }
            this.keys[i] = key;
            this.values[i] = value;
            ++this.size;
        }
    }

    public final void remove(final int key) {
        final int index = ArrayUtils.binarySearch(this.keys, this.size, key);
        if (index >= 0 && this.values[index] != SparseObjectArray.DELETED) {
            this.values[index] = SparseObjectArray.DELETED;
            this.gcPending = true;
        }
    }

    public final int size() {
        if (this.gcPending) {
            this.gc();
        }
        return this.size;
    }

    @Override
    public final String toString() {
        // Calling size() compacts first, so the loop sees only live entries and keyAt and valueAt
        // do not compact again mid-loop.
        final int size = this.size();
        if (size <= 0) {
            return "{}";
        }
        final StringBuilder appendable = new StringBuilder(this.size * 28);
        appendable.append('{');
        for (int i = 0; i < this.size; ++i) {
            if (i > 0) {
                appendable.append(", ");
            }
            appendable.append(this.keyAt(i));
            appendable.append('=');
            final E value = this.valueAt(i);
            // A map holding itself prints a placeholder instead of recursing into its own
            // toString.
            if (value != this) {
                appendable.append(value);
            }
            else {
                appendable.append("(this Map)");
            }
        }
        appendable.append('}');
        return appendable.toString();
    }

    public final E valueAt(final int index) {
        if (this.gcPending) {
            this.gc();
        }
        return (E)this.values[index];
    }
}
