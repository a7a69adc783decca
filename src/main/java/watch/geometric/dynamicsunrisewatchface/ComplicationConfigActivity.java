/*
 * Configuration screen for the watch face. It offers left and right complication slots that open
 * the system provider chooser, a location-gated switch for the automatic color theme, a switch for
 * the tertiary display, and a button that opens ColorSelectionActivity. Both switch states are
 * committed to the preference file that ThemeAdapter also writes. onCreate binds the complication
 * config service through ComplicationDataFetcher and queues a ComplicationConfigTask. onDestroy
 * unbinds it, clears the fetcher's service under its lock and releases its latch.
 */
package watch.geometric.dynamicsunrisewatchface;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import config.ComplicationListener;
import config.ComplicationTypes;
import providers.ComplicationConfigTask;
import providers.ComplicationDataFetcher;

import java.util.concurrent.Executors;

public class ComplicationConfigActivity extends Activity implements View.OnClickListener {
    /**
     * Provider icons kept across instances, indexed by complication id and filled in by
     * updateComplication.
     */
    public static Icon[] complicationIcons;
    static {
        ComplicationConfigActivity.complicationIcons = new Icon[ComplicationTypes.values(2).length];
    }

    public SharedPreferences preferences;
    public ComponentName watchFaceComponent;

    public Switch tertiaryDisplaySwitch;
    public int leftComplicationId;
    public int rightComplicationId;
    public Switch themeSwitch;
    public Drawable addComplicationDrawable;
    public ImageButton leftComplicationButton;
    public ImageView leftComplicationBackground;
    public ImageButton rightComplicationButton;
    public ImageView rightComplicationBackground;
    public Button colorPickerButton;
    /**
     * Complication id awaiting a chooser result; -1 until a chooser is first requested, and
     * negative after a request for a slot the watch face lacks.
     */
    public int pendingComplicationId;
    public ComplicationDataFetcher complicationFetcher;
    public boolean displayTertiary;
    public String displayTertiaryKey;
    public String autoColorThemeKey;
    public boolean autoColorTheme;


    /**
     * Location 1 is the left slot and 2 the right. A negative id from getComplicationId means the
     * watch face has no such slot. The id is kept so onActivityResult knows which slot was chosen.
     */
    public final void startComplicationChooser(final int location) {
        if ((this.pendingComplicationId = DynamicSunriseWatchApp.getComplicationId(location)) >= 0) {
            if (location == 0) {
                throw null;
            }
            final int index = location - 1;
            final int[] supportedTypes;
            // Index 0 (left) and 1 (right) select that slot's supported types, so location 2 gives
            // index 1; any other index sends an empty array.
            switch (index) {
                case 1 : {
                    supportedTypes = DynamicSunriseWatchApp.complicationTypes[1];
                    break;
                }
                case 0 : {
                    supportedTypes = DynamicSunriseWatchApp.complicationTypes[0];
                    break;
                }
                default : {
                    supportedTypes = new int[0];
                    break;
                }
            }
            final Intent intent = new Intent(this.getApplicationContext(), ComplicationHelperActivity.class);
            intent.setAction("android.support.wearable.complications.ACTION_START_PROVIDER_CHOOSER");
            intent.putExtra("android.support.wearable.complications.EXTRA_WATCH_FACE_COMPONENT_NAME", this.watchFaceComponent);
            intent.putExtra("android.support.wearable.complications.EXTRA_COMPLICATION_ID", this.pendingComplicationId);
            intent.putExtra("android.support.wearable.complications.EXTRA_SUPPORTED_TYPES", supportedTypes);
            // Request code 1001 is what onActivityResult checks before applying the result.
            this.startActivityForResult(intent, 1001);
        }
        else {
            Log.d("ConfigActivity", "Complication not supported by watch face.");
        }
    }

    @Override
    public void onClick(final View view) {
        // The checks are separate ifs, so the clicked view is compared against every control.
        if (view.equals(this.leftComplicationButton)) {
            this.startComplicationChooser(1);
        }
        if (view.equals(this.rightComplicationButton)) {
            this.startComplicationChooser(2);
        }
        if (view.equals(this.tertiaryDisplaySwitch)) {
            // The flag flips first, then the switch icon is redrawn and the new value is stored
            // under displayTertiaryKey.
            this.displayTertiary = !this.displayTertiary;
            this.updateSwitch(this.tertiaryDisplaySwitch.getContext(), this.displayTertiary, this.tertiaryDisplaySwitch, true, R.drawable.check, R.drawable.close);
            final SharedPreferences.Editor edit = this.preferences.edit();
            edit.putBoolean(this.displayTertiaryKey, this.displayTertiary);
            // commit writes synchronously, and its boolean result is ignored.
            edit.commit();
        }
        if (view.equals(this.colorPickerButton)) {
            final Intent intent = new Intent(view.getContext(), ColorSelectionActivity.class);
            // The extra carries the preference key under which ThemeAdapter stores the picked
            // color.
            intent.putExtra("watchface.config.SAVED_COLOR_THEME_PREF_NAME", view.getContext().getString(R.string.saved_color_theme));
            ((Activity)view.getContext()).startActivityForResult(intent, 1002);
        }
        if (view.equals(this.themeSwitch)) {
            // Without the permission, a request is made with code 200, and the toggle then
            // happens in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                this.toggleAutoColorTheme();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 200);
        }
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_config);
        // ThemeAdapter writes to the same file.
        this.preferences = this.getApplicationContext().getSharedPreferences(this.getApplicationContext().getString(R.string.complication_preference_file_key), Context.MODE_PRIVATE);
        this.addComplicationDrawable = this.getDrawable(R.drawable.add_complication);
        // No chooser is pending yet, so onActivityResult ignores stray results.
        this.pendingComplicationId = -1;
        // Slot ids are looked up once here and later matched by updateComplication.
        this.leftComplicationId = DynamicSunriseWatchApp.getComplicationId(1);
        this.rightComplicationId = DynamicSunriseWatchApp.getComplicationId(2);
        // Names the watch face service; both the chooser and the config task receive it.
        this.watchFaceComponent = new ComponentName(this.getApplicationContext(), DynamicSunriseWatchApp.class);
        this.leftComplicationBackground = this.findViewById(R.id.left_complication_background);
        this.leftComplicationButton = this.findViewById(R.id.left_complication);
        this.leftComplicationButton.setOnClickListener(this);
        this.leftComplicationButton.setImageDrawable(this.addComplicationDrawable);
        // The background is hidden while the slot shows the add icon.
        this.leftComplicationBackground.setVisibility(View.INVISIBLE);
        this.rightComplicationBackground = this.findViewById(R.id.right_complication_background);
        this.rightComplicationButton = this.findViewById(R.id.right_complication);
        this.rightComplicationButton.setOnClickListener(this);
        (this.colorPickerButton = this.findViewById(R.id.color_picker_button)).setOnClickListener(this);
        (this.themeSwitch = this.findViewById(R.id.theme_switch)).setOnClickListener(this);
        (this.tertiaryDisplaySwitch = this.findViewById(R.id.display_tertiary_display)).setOnClickListener(this);
        this.autoColorThemeKey = this.getApplicationContext().getString(R.string.auto_color_theme);
        this.autoColorTheme = this.preferences.getBoolean(this.autoColorThemeKey, false);
        // With reference false, close shows when the theme is off and check when it is on; the
        // tertiary switch below uses reference true with the icons swapped, giving the same
        // mapping.
        this.updateSwitch(this.getApplicationContext(), this.autoColorTheme, this.themeSwitch, false, R.drawable.close, R.drawable.check);
        this.displayTertiaryKey = this.getApplicationContext().getString(R.string.display_third_screen);
        // The tertiary display defaults to on and the automatic theme to off when nothing is
        // stored.
        this.displayTertiary = this.preferences.getBoolean(this.displayTertiaryKey, true);
        this.updateSwitch(this.getApplicationContext(), this.displayTertiary, this.tertiaryDisplaySwitch, true, R.drawable.check, R.drawable.close);
        this.rightComplicationButton.setImageDrawable(this.addComplicationDrawable);
        this.rightComplicationBackground.setVisibility(View.INVISIBLE);
        // A cached thread pool runs the config task off the main thread.
        this.complicationFetcher = new ComplicationDataFetcher(this.getApplicationContext(), Executors.newCachedThreadPool());
        final Intent intent = new Intent("android.support.wearable.complications.ACTION_GET_COMPLICATION_CONFIG");
        intent.setPackage("com.google.android.wearable.app");
        // The service is created if needed. The binding is released in onDestroy.
        this.complicationFetcher.context.bindService(intent, this.complicationFetcher.connection, Context.BIND_AUTO_CREATE);
        // The task gets every complication id and a ComplicationListener wrapping this activity.
        this.complicationFetcher.executor.execute(new ComplicationConfigTask(this.complicationFetcher, this.watchFaceComponent, DynamicSunriseWatchApp.complicationIds, new ComplicationListener(this)));
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted or cancelled request delivers empty arrays and counts as denied.
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission granted", Toast.LENGTH_LONG).show();
            // Only a location grant toggles the theme, though the toast above shows for any grant.
            if (permissions[0].equals("android.permission.ACCESS_COARSE_LOCATION") || permissions[0].equals("android.permission.ACCESS_FINE_LOCATION")) {
                // getSystemService may return null, in which case the provider check is skipped.
                final LocationManager locationManager = (LocationManager) this.getApplicationContext().getSystemService("location");
                if (locationManager != null) {
                    final boolean gpsEnabled = locationManager.isProviderEnabled("gps");
                    final boolean networkEnabled = locationManager.isProviderEnabled("network");
                    // With both GPS and network providers off, the location settings screen opens;
                    // the theme still toggles afterwards.
                    if (!gpsEnabled && !networkEnabled) {
                        this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                    }
                }
                this.toggleAutoColorTheme();
            }
            // Returning here keeps the denial toast below from also showing.
            return;
        }
        // On denial, or with empty arrays, the switch is set back to unchecked; autoColorTheme
        // itself is not changed here.
        if (permissions.length == 0 || permissions[0].equals("android.permission.ACCESS_COARSE_LOCATION") || permissions[0].equals("android.permission.ACCESS_FINE_LOCATION")) {
            this.themeSwitch.setChecked(false);
        }
        Toast.makeText(this, "Permission denied. Go to Settings -> App Permissions, to change.", Toast.LENGTH_LONG).show();
    }

    public final void toggleAutoColorTheme() {
        // Flips the flag, redraws the switch with the same icon rule as onCreate and commits the
        // value under autoColorThemeKey.
        this.autoColorTheme = !this.autoColorTheme;
        this.updateSwitch(this.themeSwitch.getContext(), this.autoColorTheme, this.themeSwitch, false, R.drawable.close, R.drawable.check);
        final SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean(this.autoColorThemeKey, this.autoColorTheme);
        edit.commit();
    }

    public final void updateComplication(final int complicationId, final ComplicationProviderInfo complicationProviderInfo) {
        // Left and right are checked independently; an id matching neither slot changes nothing.
        if (complicationId == this.leftComplicationId) {
            if (complicationProviderInfo != null) {
                // The provider icon is cached in complicationIcons before it is shown.
                this.leftComplicationButton.setImageIcon(complicationIcons[this.leftComplicationId] = complicationProviderInfo.providerIcon);
                // The background shows behind the provider icon.
                this.leftComplicationBackground.setVisibility(View.VISIBLE);
            }
            else {
                // A null provider means the slot is empty, so the add icon returns and the
                // background is hidden.
                this.leftComplicationButton.setImageDrawable(this.addComplicationDrawable);
                this.leftComplicationBackground.setVisibility(View.INVISIBLE);
            }
        }
        if (complicationId == this.rightComplicationId) {
            if (complicationProviderInfo != null) {
                this.rightComplicationButton.setImageIcon(complicationIcons[this.rightComplicationId] = complicationProviderInfo.providerIcon);
                this.rightComplicationBackground.setVisibility(View.VISIBLE);
                // Returning here only skips the empty-slot branch below.
                return;
            }
            this.rightComplicationButton.setImageDrawable(this.addComplicationDrawable);
            this.rightComplicationBackground.setVisibility(View.INVISIBLE);
        }
    }

    // Uses matchIcon when the checked state equals reference, otherIcon otherwise.
    public final void updateSwitch(final Context context, final Boolean checked, final Switch switchView, final boolean reference, final int matchIcon, final int otherIcon) {
        int icon;
        // checked is unboxed for this comparison, so it must not be null. Example: checked true
        // with reference false picks otherIcon.
        if (checked != reference) {
            icon = otherIcon;
        }
        else {
            icon = matchIcon;
        }
        switchView.setChecked(checked);
        switchView.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(icon), null, null, null);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only a successful result from the provider chooser started with 1001 is handled.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // A null provider info is shown by updateComplication as an empty slot.
            final ComplicationProviderInfo complicationProviderInfo = intent.getParcelableExtra("android.support.wearable.complications.EXTRA_PROVIDER_INFO");
            // A negative pending id means no valid slot was sent to the chooser.
            if (this.pendingComplicationId >= 0) {
                this.updateComplication(this.pendingComplicationId, complicationProviderInfo);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unbinding matches the bindService call in onCreate.
        this.complicationFetcher.context.unbindService(this.complicationFetcher.connection);
        synchronized (this.complicationFetcher.lock) {
            // Cleared while holding the fetcher's lock object, so code synchronizing on that lock
            // sees null after this.
            this.complicationFetcher.service = null;
        }
        // Counting the latch down releases any thread awaiting it instead of leaving it blocked.
        this.complicationFetcher.latch.countDown();
    }
}
