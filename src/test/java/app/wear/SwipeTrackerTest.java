/*
 * Checks that normalizeAngle leaves angles inside (-π, π) unchanged and shifts 4 and -4 by a full
 * turn, to about -2.283 and 2.283.
 */
package app.wear;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SwipeTrackerTest {
    @Test
    public void normalizeAngleWrapsIntoMinusPiToPi() {
        assertEquals(1.0f, SwipeTracker.normalizeAngle(1.0f), 0f);
        assertEquals(4.0f - 2 * Math.PI, SwipeTracker.normalizeAngle(4.0f), 1e-6);
        assertEquals(-4.0f + 2 * Math.PI, SwipeTracker.normalizeAngle(-4.0f), 1e-6);
        assertEquals(-3.0f, SwipeTracker.normalizeAngle(-3.0f), 0f);
    }
}
