/*
 * Once an animation it listens to ends without being cancelled, fades the page indicator to fully
 * transparent using the indicator's own fade-out delay and duration.
 */
package app.wear;

import android.animation.Animator;

import androidx.wear.widget.drawer.PageIndicatorView;

public class FadeOutListener implements Animator.AnimatorListener
{
    public boolean canceled;
    public final PageIndicatorView indicator;

    public FadeOutListener(final PageIndicatorView indicator) {
        this.indicator = indicator;
    }

    public final void onAnimationCancel(final Animator animator) {
        this.canceled = true;
    }

    public final void onAnimationEnd(final Animator animator) {
        if (!this.canceled) {
            // The listener is cleared so that the fade's own end does not call back here and start
            // another fade.
            this.indicator.animate().alpha(0.0f).setListener(null).setStartDelay(this.indicator.getDotFadeOutDelay()).setDuration(this.indicator.getDotFadeOutDuration()).start();
        }
    }

    public final void onAnimationRepeat(final Animator animator) {
    }

    public final void onAnimationStart(final Animator animator) {
        this.canceled = false;
    }
}
