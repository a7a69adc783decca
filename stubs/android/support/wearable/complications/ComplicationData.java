package android.support.wearable.complications;

import android.graphics.drawable.Icon;
import android.os.Bundle;

/**
 * Stand-in for the Wear OS support library's complication data, which no registry serves: a type
 * and its fields. Types: 1 not configured, 2 empty, 3 short text, 5 ranged value, 6 icon,
 * 7 small image, 10 no data. Fields: VALUE (float), SHORT_TEXT and SHORT_TITLE (CharSequence),
 * ICON and SMALL_IMAGE (Icon), TAP_ACTION (PendingIntent).
 */
public class ComplicationData
{
    public final int type;
    public final Bundle fields;

    public ComplicationData(final int type, final Bundle fields) {
        this.type = type;
        this.fields = fields;
    }

    // Throws when data of the type carries no such field: VALUE only comes with types 3 and 5.
    public static void checkFieldValidForType(final String field, final int type) {
        if ("VALUE".equals(field) && type != 3 && type != 5) {
            throw new IllegalStateException("Field " + field + " is not supported for type " + type);
        }
    }

    public Icon getIcon() {
        return this.fields.getParcelable("ICON");
    }

    public ComplicationText getShortText() {
        return this.text("SHORT_TEXT");
    }

    public ComplicationText getShortTitle() {
        return this.text("SHORT_TITLE");
    }

    public Icon getSmallImage() {
        return this.fields.getParcelable("SMALL_IMAGE");
    }

    private ComplicationText text(final String field) {
        final CharSequence text = this.fields.getCharSequence(field);
        return text == null ? null : new ComplicationText(text);
    }
}
