package android.support.wearable.complications;

import android.app.Activity;

/**
 * Stand-in for the Wear OS host's complication provider chooser, which only a watch has. Started
 * for a result; the caller playing the host answers it with the chosen ComplicationProviderInfo.
 */
public class ComplicationHelperActivity extends Activity
{
}
