package android.support.wearable.watchface;

import android.content.ComponentName;

/**
 * Stand-in for the Wear OS support library's watch-face style, which no registry serves: what a
 * face tells the host about itself.
 */
public class WatchFaceStyle
{
    public final ComponentName component;
    public final int flags;
    public final boolean acceptsTapEvents;

    public WatchFaceStyle(final ComponentName component, final int flags, final boolean acceptsTapEvents) {
        this.component = component;
        this.flags = flags;
        this.acceptsTapEvents = acceptsTapEvents;
    }
}
