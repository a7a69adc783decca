/*
 * Shows a fixed list of three color themes built from color resources. It hands the list, with the
 * preference key taken from the launching intent, to ThemeAdapter, which saves the tapped color
 * and finishes this activity.
 */
package watch.geometric.dynamicsunrisewatchface;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import java.util.ArrayList;

public class ColorSelectionActivity extends Activity
{
    public WearableRecyclerView recyclerView;
    public ThemeAdapter adapter;

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_color_selection_config);
        // Null when the extra is missing, in which case the adapter saves nothing.
        final String prefKey = this.getIntent().getStringExtra("watchface.config.SAVED_COLOR_THEME_PREF_NAME");
        final ArrayList<ColorOption> list = new ArrayList<ColorOption>();
        list.add(new ColorOption(ContextCompat.getColor(this.getApplicationContext(), R.color.primary_text_color0), "Morning Theme"));
        list.add(new ColorOption(ContextCompat.getColor(this.getApplicationContext(), R.color.primary_text_color1), "Afternoon Theme"));
        list.add(new ColorOption(ContextCompat.getColor(this.getApplicationContext(), R.color.primary_text_color2), "Night Theme"));
        this.adapter = new ThemeAdapter(prefKey, list);
        (this.recyclerView = this.findViewById(R.id.wearable_recycler_view)).setEdgeItemsCenteringEnabled(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.adapter);
    }

    public static final class ColorOption
    {
        public String label;
        public Integer color;

        /**
         * color holds a resolved color value, not a resource id.
         */
        public ColorOption(final Integer color, final String label) {
            super();
            this.label = label;
            this.color = color;
        }
    }
}
