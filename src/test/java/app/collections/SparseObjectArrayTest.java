/*
 * Tests SparseObjectArray, a map from int keys to objects kept in key order: lookups with a
 * default, replacement, removal that leaves a slot to reuse or compact later, append with keys out
 * of order, growth past the first capacity, cloning and toString. The of helper builds a map by
 * put, mapping each key k to "vk".
 */
package app.collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SparseObjectArrayTest {
    private static SparseObjectArray<String> of(final int... keys) {
        final SparseObjectArray<String> map = new SparseObjectArray<>();
        for (int key : keys) {
            map.put(key, "v" + key);
        }
        return map;
    }

    @Test
    public void mapsIntKeysToValues() {
        // Keys 5, 1 and 3 are put out of order and 9 is appended past the last; after 3 is
        // replaced and 1 removed, index 0 holds key 3, the smallest left.
        final SparseObjectArray<String> map = of(5, 1, 3);
        map.append(9, "v9");
        assertEquals("v3", map.get(3, null));
        assertEquals("none", map.get(4, "none"));
        map.put(3, "three");
        map.remove(1);
        assertEquals(3, map.size());
        assertEquals(3, map.keyAt(0));
        assertEquals("three", map.valueAt(0));
        assertEquals("{3=three, 5=v5, 9=v9}", map.toString());
    }

    @Test
    public void removedSlotsAreReusedAndCompactedInKeyOrder() {
        final SparseObjectArray<String> map = of(1, 3, 5, 7);
        map.remove(3);
        // A second remove of the same key must change nothing.
        map.remove(3);
        assertNull(map.get(3, null));
        // 2 falls between 1 and 5, so it takes the removed slot of 3 without a shift.
        map.put(2, "v2");
        // The size field is read directly rather than through size(), so it shows that 2 reused
        // the freed slot: four live entries and no gap.
        assertEquals(4, map.size);
        map.remove(5);
        assertEquals(3, map.size());
        assertEquals("{1=v1, 2=v2, 7=v7}", map.toString());
        assertEquals(7, map.keyAt(2));
        assertEquals("v7", map.valueAt(2));
    }

    @Test
    public void appendBelowTheLastKeyKeepsOrderAndArraysGrow() {
        final SparseObjectArray<String> map = new SparseObjectArray<>(0);
        // Keys 40, 38, ... 2 are appended, each below the last, so append must still place them in
        // order; keyAt(i) is then 2(i + 1), e.g. index 19 holds 40.
        for (int key = 40; key > 0; key -= 2) {
            map.append(key, "v" + key);
        }
        map.append(41, "v41");
        assertEquals(21, map.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(2 * (i + 1), map.keyAt(i));
        }
        assertEquals(41, map.keyAt(20));
        // With a removal pending, a full array is compacted before it grows.
        final SparseObjectArray<String> full = of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        full.remove(2);
        full.append(20, "v20");
        full.put(0, "v0");
        // Sixteen keys minus 2, plus 20 and 0, make 17, with 0 first and 20 last.
        assertEquals(17, full.size());
        assertEquals(0, full.keyAt(0));
        assertEquals(20, full.keyAt(16));
    }

    @Test
    public void cloneIsIndependentAndToStringHandlesEmptyAndSelf() {
        final SparseObjectArray<String> map = of(1, 2);
        final SparseObjectArray<String> copy = map.clone();
        copy.put(1, "changed");
        copy.remove(2);
        assertEquals("{1=v1, 2=v2}", map.toString());
        assertEquals("{1=changed}", copy.toString());

        assertEquals("{}", new SparseObjectArray<String>().toString());
        final SparseObjectArray<Object> self = new SparseObjectArray<>();
        self.put(1, self);
        // A map that holds itself prints a placeholder instead of recursing into its own toString.
        assertEquals("{1=(this Map)}", self.toString());
    }
}
