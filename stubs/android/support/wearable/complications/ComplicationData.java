package android.support.wearable.complications;

import android.graphics.drawable.Icon;
import android.os.Bundle;

/**
 * Stand-in for the Wear OS support library's complication data, which no registry serves: a type
 * (a) and its fields (b). Types: 1 not configured, 2 empty, 3 short text, 5 ranged value, 6 icon,
 * 7 small image, 10 no data. Fields: VALUE (float), SHORT_TEXT and SHORT_TITLE (CharSequence),
 * ICON and SMALL_IMAGE (Icon), TAP_ACTION (PendingIntent).
 */
public class ComplicationData
{
    public final int a;
    public final Bundle b;

    public ComplicationData(final int type, final Bundle fields) {
        this.a = type;
        this.b = fields;
    }

    // Throws when data of the type carries no such field: VALUE only comes with types 3 and 5.
    public static void d(final String field, final int type) {
        if ("VALUE".equals(field) && type != 3 && type != 5) {
            throw new IllegalStateException("Field " + field + " is not supported for type " + type);
        }
    }

    public Icon e() {
        return this.b.getParcelable("ICON");
    }

    public ComplicationText h() {
        return this.text("SHORT_TEXT");
    }

    public ComplicationText i() {
        return this.text("SHORT_TITLE");
    }

    public Icon j() {
        return this.b.getParcelable("SMALL_IMAGE");
    }

    private ComplicationText text(final String field) {
        final CharSequence text = this.b.getCharSequence(field);
        return text == null ? null : new ComplicationText(text);
    }
}
