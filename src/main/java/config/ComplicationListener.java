package config;

import android.support.wearable.complications.ComplicationProviderInfo;

import watch.geometric.dynamicsunrisewatchface.ComplicationConfigActivity;

/**
 * Receives the provider lookups of ComplicationConfigTask on the main thread and shows each in
 * its slot. A null provider means the slot has none.
 */
public final class ComplicationListener
{
    public final ComplicationConfigActivity activity;

    public ComplicationListener(final ComplicationConfigActivity activity) {
        this.activity = activity;
    }

    public final void onProviderInfoReceived(final int complicationId, final ComplicationProviderInfo info) {
        this.activity.updateComplication(complicationId, info);
    }
}
