/*
 * Checks that FadeOutListener fades a PageIndicatorView out, using the indicator's own fade-out
 * delay and duration, only when an animation ends without being cancelled.
 */
package app.wear;

import android.animation.ValueAnimator;
import android.os.Looper;

import androidx.wear.widget.drawer.PageIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FadeOutListenerTest {
    @Test
    public void fadesTheIndicatorOutWhenAnAnimationEndsUncancelled() {
        final PageIndicatorView indicator = new PageIndicatorView(RuntimeEnvironment.getApplication());
        // Shown, with the fade of its own construction stopped.
        indicator.animate().cancel();
        indicator.setAlpha(1f);
        // A 400 ms delay plus a 300 ms duration is 700 ms, so idling the main looper for one
        // second lets a started fade finish.
        indicator.setDotFadeOutDelay(400);
        indicator.setDotFadeOutDuration(300, TimeUnit.MILLISECONDS);
        final FadeOutListener listener = new FadeOutListener(indicator);
        final ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);

        listener.onAnimationStart(animation);
        listener.onAnimationCancel(animation);
        // A cancel between start and end must leave the alpha at 1.
        listener.onAnimationEnd(animation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, indicator.getAlpha(), 0f);

        // After a fresh start, an end with no cancel schedules the fade with the configured delay
        // and duration, and the alpha reaches 0.
        listener.onAnimationStart(animation);
        listener.onAnimationEnd(animation);
        assertEquals(400L, indicator.animate().getStartDelay());
        assertEquals(300L, indicator.animate().getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, indicator.getAlpha(), 0f);
    }
}
