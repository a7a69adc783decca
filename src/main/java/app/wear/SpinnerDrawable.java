/*
 * Draws an indeterminate progress ring as one stroked arc. The constructor configures an animator
 * but does not start it. That animator drives the drawable level from 0 to 10000 every 6 seconds,
 * repeating forever, through LevelProperty, whose setter also invalidates. draw turns the level
 * into a canvas rotation and an arc that grows and then shrinks five times per animator run.
 */
package app.wear;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.animation.LinearInterpolator;

public final class SpinnerDrawable extends Drawable
{
    public final static LevelProperty levelProperty;
    public static final SpinnerInterpolator interpolator;
    public final ObjectAnimator animator;
    public final RectF bounds;
    public int color;
    public final Paint paint;
    public float strokeWidth;

    static {
        levelProperty = new LevelProperty();
        interpolator = SpinnerInterpolator.INSTANCE;
    }

    public SpinnerDrawable() {
        super();
        this.bounds = new RectF();
        (this.paint = new Paint()).setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        (this.animator = ObjectAnimator.ofInt(this, SpinnerDrawable.levelProperty, new int[] { 0, 10000 })).setRepeatCount(ValueAnimator.INFINITE);
        this.animator.setRepeatMode(ValueAnimator.RESTART);
        this.animator.setDuration(6000L);
        this.animator.setInterpolator(new LinearInterpolator());
    }

    public void draw(final Canvas canvas) {
        canvas.save();
        this.bounds.set(this.getBounds());
        // Insetting by half the stroke width keeps the stroke's outer edge inside the drawable
        // bounds.
        this.bounds.inset(this.strokeWidth / 2.0f, this.strokeWidth / 2.0f);
        this.paint.setStrokeWidth(this.strokeWidth);
        this.paint.setColor(this.color);
        final int level = this.getLevel();
        final int cycle = level / 2000;
        // Position within the current 2000-level cycle, from 0 to 1.
        final float phase = (level - cycle * 2000) / 2000.0f;
        final boolean growing = phase < 0.5f;
        final float phaseRotation = phase * 54.0f;
        float eased;
        if (growing) {
            eased = SpinnerDrawable.interpolator.getInterpolation((phase - 0.0f) / 0.5f);
        }
        else {
            eased = 1.0f - SpinnerDrawable.interpolator.getInterpolation((phase - 0.5f) / 0.5f);
        }
        // The sweep never drops below 1 degree, so the arc does not vanish at cycle boundaries.
        final float sweep = Math.max(1.0f, eased * 306.0f);
        // Each run adds two full turns plus the in-cycle rotation; at level 3000 the phase is 0.5,
        // so the angle is 216 - 90 + 27 = 153 degrees.
        canvas.rotate(level * 0.0001f * 2.0f * 360.0f + -90.0f + phaseRotation, this.bounds.centerX(), this.bounds.centerY());
        float startAngle;
        if (growing) {
            startAngle = 0.0f;
        }
        else {
            // While shrinking, the arc's end stays at 306 degrees and its start advances toward
            // it.
            startAngle = 306.0f - sweep;
        }
        canvas.drawArc(this.bounds, startAngle, sweep, false, this.paint);
        // restore undoes the rotate so that later drawing on this canvas is not turned.
        canvas.restore();
    }

    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public boolean onLevelChange(final int level) {
        return true;
    }

    public void setAlpha(final int alpha) {
    }

    public void setColorFilter(final ColorFilter colorFilter) {
    }

    private static final class LevelProperty extends Property<SpinnerDrawable, Integer>
    {
        public LevelProperty() {
            super(Integer.class, "level");
        }

        public final Integer get(final SpinnerDrawable spinnerDrawable) {
            return spinnerDrawable.getLevel();
        }

        public final void set(final SpinnerDrawable spinnerDrawable, final Integer level) {
            spinnerDrawable.setLevel(level);
            spinnerDrawable.invalidateSelf();
        }
    }
}
