package app.wear;

import android.animation.Animator;

import androidx.wear.widget.drawer.PageIndicatorView;
import androidx.wear.widget.drawer.PageIndicatorView$a;

/**
 * Once an animation ends without being canceled, fades the page indicator out using that
 * indicator's delay and duration.
 */
public class FadeOutListener implements Animator.AnimatorListener
{
    public boolean canceled;

    public final void onAnimationCancel(final Animator animator) {
        this.canceled = true;
    }

    public final void onAnimationEnd(final Animator animator) {
        if (!this.canceled) {
            // This only works when the instance is a PageIndicatorView$a.
            final PageIndicatorView indicator = ((PageIndicatorView$a)this).this$0;
            indicator.u = false;
            indicator.animate().alpha(0.0f).setListener(null).setStartDelay(((PageIndicatorView$a)this).this$0.k).setDuration(((PageIndicatorView$a)this).this$0.l).start();
        }
    }

    public final void onAnimationRepeat(final Animator animator) {
    }

    public final void onAnimationStart(final Animator animator) {
        // Cleared on each start so an earlier cancel does not block the next fade.
        this.canceled = false;
    }
}
