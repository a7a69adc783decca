/*
 * Lists ColorOption entries as a colored circle plus a label. Tapping a row loads the watch face
 * bitmaps for that color through DynamicSunriseWatchApp. It then stores the color under prefKey in
 * the preference file ComplicationConfigActivity uses, sets RESULT_OK and finishes the hosting
 * activity. With a null or empty prefKey, nothing is stored and no result is set before finishing.
 */
package watch.geometric.dynamicsunrisewatchface;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public ArrayList<ColorSelectionActivity.ColorOption> themes;
    public String prefKey;
    public ThemeAdapter(final String prefKey, final ArrayList<ColorSelectionActivity.ColorOption> themes) {
        super();
        this.prefKey = prefKey;
        this.themes = themes;
    }

    @Override
    public final int getItemCount() {
        return this.themes.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new ThemeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.color_config_list_item, parent, false));
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
        final ColorSelectionActivity.ColorOption colorOption = this.themes.get(position);
        // color is an Integer and is unboxed here, so a null color would throw.
        themeViewHolder.swatch.setCircleColor(colorOption.color);
        themeViewHolder.nameView.setText(colorOption.label);
    }

    public final class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public CircledImageView swatch;
        public TextView nameView;

        @Override
        public final void onClick(final View view) {
            // The tapped row's current adapter position selects the option.
            final ColorSelectionActivity.ColorOption colorOption = ThemeAdapter.this.themes.get(this.getAdapterPosition());
            DynamicSunriseWatchApp.loadBitmaps(colorOption.color, view.getContext());
            // The row's context must be the hosting Activity for this cast to succeed.
            final Activity activity = (Activity)view.getContext();
            if (ThemeAdapter.this.prefKey != null && !ThemeAdapter.this.prefKey.isEmpty()) {
                final SharedPreferences.Editor edit = activity.getSharedPreferences(activity.getString(R.string.complication_preference_file_key), Context.MODE_PRIVATE).edit();
                edit.putInt(ThemeAdapter.this.prefKey, colorOption.color);
                // commit writes synchronously, before the activity finishes.
                edit.commit();
                activity.setResult(Activity.RESULT_OK);
            }
            activity.finish();
        }

        public ThemeViewHolder(final View view) {
            super(view);
            this.swatch = view.findViewById(R.id.color);
            this.nameView = view.findViewById(R.id.themeName);
            // The whole row is the click target.
            view.setOnClickListener(this);
        }
    }
}
