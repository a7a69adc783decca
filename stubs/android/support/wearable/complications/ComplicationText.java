package android.support.wearable.complications;

import android.content.Context;

/**
 * Stand-in for the Wear OS support library's complication text, which no registry serves: plain
 * text, the same at any time.
 */
public class ComplicationText
{
    private final CharSequence text;

    public ComplicationText(final CharSequence text) {
        this.text = text;
    }

    // The text as shown at the given time.
    public CharSequence getText(final Context context, final long time) {
        return this.text;
    }
}
