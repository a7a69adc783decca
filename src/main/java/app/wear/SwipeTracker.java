/*
 * Holds per-gesture state for an angle-based swipe over a RecyclerView: the current angle and
 * angular velocity, drag and fling flags, the touch-down position and angle, and a velocity
 * tracker. Only its setup and its angle wrapping have code here.
 */
package app.wear;

import android.view.VelocityTracker;

import androidx.recyclerview.widget.RecyclerView;

public final class SwipeTracker
{
    public float angle;
    public float angularVelocity;
    public RecyclerView recyclerView;
    public boolean isDragging;
    public boolean isFling;
    public float flingVelocity;
    public float maxAngleDegrees;
    public float maxAngleRadians;
    public VelocityTracker velocityTracker;
    public float downX;
    public float downY;
    public float downAngle;

    public SwipeTracker() {
        super();
        this.angle = 0.0f;
        this.angularVelocity = 0.0f;
        this.maxAngleDegrees = 180.0f;
        this.maxAngleRadians = (float) Math.toRadians(180.0f);
    }

    // Wraps an angle in radians back into the range -PI..PI.
    public static float normalizeAngle(float value) {
        if (value < -Math.PI) {
            // Only one turn is added or removed, so only inputs between -3PI and 3PI are sure to
            // end in range.
            value = (float) (value + 2 * Math.PI);
        }
        if (value > Math.PI) {
            value = (float) (value - 2 * Math.PI);
        }
        return value;
    }
}
