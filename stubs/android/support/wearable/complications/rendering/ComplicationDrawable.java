/*
 * Draws only the icon of type 6 or small image of type 7 data into its bounds; text data draws
 * nothing here, whereas the library's renderer also draws short text, titles and ranged values.
 */
package android.support.wearable.complications.rendering;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;

/**
 * Stand-in for the Wear OS support library's complication renderer, which no registry serves.
 * It draws the icon of icon (6) and small image (7) data into its bounds, none in ambient mode
 * with burn-in protection, and sends the data's tap action for a tap inside its bounds.
 */
public class ComplicationDrawable extends Drawable
{
    private Context context;
    private ComplicationData data;
    private Drawable image;
    private boolean inAmbientMode;
    private boolean lowBitAmbient;
    private boolean burnInProtection;

    public void setContext(final Context context) {
        this.context = context;
    }

    public void setInAmbientMode(final boolean inAmbientMode) {
        this.inAmbientMode = inAmbientMode;
    }

    public void setLowBitAmbient(final boolean lowBitAmbient) {
        this.lowBitAmbient = lowBitAmbient;
    }

    public void setBurnInProtection(final boolean burnInProtection) {
        this.burnInProtection = burnInProtection;
    }

    public void setComplicationData(final ComplicationData data) {
        this.data = data;
        Icon icon = null;
        if (data != null && data.type == 6) {
            icon = data.getIcon();
        }
        else if (data != null && data.type == 7) {
            icon = data.getSmallImage();
        }
        this.image = icon == null ? null : icon.loadDrawable(this.context);
    }

    public boolean onTap(final int x, final int y) {
        if (this.data == null || !this.getBounds().contains(x, y)) {
            return false;
        }
        final PendingIntent tapAction = this.data.fields.getParcelable("TAP_ACTION");
        if (tapAction == null) {
            return false;
        }
        try {
            tapAction.send();
        }
        catch (PendingIntent.CanceledException e) {
            return false;
        }
        return true;
    }

    public void draw(final Canvas canvas, final long currentTimeMillis) {
        this.draw(canvas);
    }

    @Override
    public void draw(final Canvas canvas) {
        if (this.image == null || (this.inAmbientMode && this.burnInProtection)) {
            return;
        }
        this.image.setFilterBitmap(!(this.inAmbientMode && this.lowBitAmbient));
        this.image.setBounds(this.getBounds());
        this.image.draw(canvas);
    }

    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
