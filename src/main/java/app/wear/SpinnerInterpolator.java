package app.wear;

import android.animation.TimeInterpolator;

/**
 * Easing curve for SpinnerDrawable's grow and shrink: from 0 to 1, slow at both ends and fastest
 * in the middle.
 */
public final class SpinnerInterpolator implements TimeInterpolator
{
    public static final SpinnerInterpolator INSTANCE = new SpinnerInterpolator();

    public float getInterpolation(final float t) {
        return t * t * (3.0f - 2.0f * t);
    }
}
