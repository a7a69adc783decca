/*
 * Checks ColorSelectionActivity, which lists three colour themes. When its intent carries a
 * preference key, a tap stores that theme's colour under the key and returns RESULT_OK. Without a
 * key it stores nothing and returns RESULT_CANCELED. It finishes in both cases.
 */
package watch.geometric.dynamicsunrisewatchface;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.wearable.view.CircledImageView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColorSelectionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file and key the settings screen passes to the picker, opened in mode 0;
     * JUnit builds these fields anew for each test.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.complication_preference_file_key), 0);
    private final String key = app.getString(R.string.saved_color_theme);

    private ColorSelectionActivity open(final String prefKey) {
        final Intent intent = new Intent(app, ColorSelectionActivity.class);
        if (prefKey != null) {
            // The activity reads the key to store under from this extra; leaving it out is the
            // case withoutAKeyNothingIsStored covers.
            intent.putExtra("watchface.config.SAVED_COLOR_THEME_PREF_NAME", prefKey);
        }
        // setup() takes the activity through create, start, resume and visible, so the list has
        // laid out its rows before they are read.
        return Robolectric.buildActivity(ColorSelectionActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheThreeThemesWithTheirSwatches() {
        final ColorSelectionActivity activity = open(key);
        final String[] names = {"Morning Theme", "Afternoon Theme", "Night Theme"};
        final int[] colors = {R.color.primary_text_color0, R.color.primary_text_color1, R.color.primary_text_color2};
        assertEquals(3, activity.recyclerView.getChildCount());
        for (int i = 0; i < 3; i++) {
            final View item = activity.recyclerView.getChildAt(i);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.themeName)).getText().toString());
            assertEquals(app.getColor(colors[i]), ((CircledImageView) item.findViewById(R.id.color)).getCircleColor());
        }
    }

    @Test
    public void tappingAThemeStoresItsColourAndCloses() {
        final ColorSelectionActivity activity = open(key);
        // Row 2 is the Night theme, so primary_text_color2 must be the stored value.
        activity.recyclerView.getChildAt(2).performClick();
        assertEquals(app.getColor(R.color.primary_text_color2), prefs.getInt(key, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAKeyNothingIsStored() {
        final ColorSelectionActivity activity = open(null);
        activity.recyclerView.getChildAt(1).performClick();
        assertFalse(prefs.contains(key));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
