/*
 * Checks SpinnerDrawable's looping animator against its level, and the arc it draws for a level.
 * arcAt sets the level, draws onto a 100 by 100 bitmap and returns the first arc the shadow canvas
 * recorded.
 */
package app.wear;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpinnerDrawableTest {
    private static ShadowCanvas.ArcPaintHistoryEvent arcAt(final SpinnerDrawable spinner, final int level) {
        spinner.setLevel(level);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        spinner.draw(canvas);
        return shadowOf(canvas).getDrawnArc(0);
    }

    @Test
    public void animatorLoopsTheLevelAndTheArcFollows() {
        final SpinnerDrawable spinner = new SpinnerDrawable();
        assertEquals(6000L, spinner.animator.getDuration());
        assertEquals(ValueAnimator.INFINITE, shadowOf(spinner.animator).getActualRepeatCount());
        assertEquals(ValueAnimator.RESTART, spinner.animator.getRepeatMode());
        // Both checks fit level = play time / 6000 × 10000 within a pass: 1500 of 6000 ms is a
        // quarter, level 2500; at 10500 ms the second pass is 4500 ms in, level 7500.
        spinner.animator.setCurrentPlayTime(1500);
        assertEquals(2500, spinner.getLevel());
        // The second pass starts again from 0.
        spinner.animator.setCurrentPlayTime(6000 + 4500);
        assertEquals(7500, spinner.getLevel());
    }

    @Test
    public void arcGrowsFromItsStartAndShrinksTowardItsEnd() {
        final SpinnerDrawable spinner = new SpinnerDrawable();
        spinner.setBounds(0, 0, 100, 100);
        spinner.strokeWidth = 10f;
        spinner.color = 0xFF00FF00;
        ShadowCanvas.ArcPaintHistoryEvent arc = arcAt(spinner, 0);
        // At level 0 the sweep is 1 degree, not 0, and the oval is inset by half the 10-pixel
        // stroke, 5 on each side, so the stroke stays inside the 100-pixel bounds.
        assertEquals(1f, arc.sweepAngle, 0f);
        assertEquals(5f, arc.oval.left, 0f);
        assertEquals(95f, arc.oval.right, 0f);
        assertEquals(0xFF00FF00, arc.paint.getColor());

        float last = 0f;
        for (int level = 200; level < 1000; level += 200) {
            arc = arcAt(spinner, level);
            assertEquals(0f, arc.startAngle, 0f);
            assertTrue(arc.sweepAngle > last);
            last = arc.sweepAngle;
        }
        // Full at the half cycle, then shrinking.
        last = 306f;
        for (int level = 1000; level < 2000; level += 200) {
            arc = arcAt(spinner, level);
            assertEquals(306f, arc.startAngle + arc.sweepAngle, 0.001f);
            assertTrue(arc.sweepAngle <= last);
            last = arc.sweepAngle;
        }
        // Each cycle of 2000 levels repeats the same arc.
        assertEquals(arcAt(spinner, 700).sweepAngle, arcAt(spinner, 4700).sweepAngle, 0.001f);
    }
}
