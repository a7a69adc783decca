/*
 * Drives ComplicationConfigActivity, the settings screen, through Robolectric. It reads two
 * switches from shared preferences, shows the provider chosen for each of its two complication
 * slots, starts the provider chooser for a tapped slot and applies the result, asks for fine
 * location before the automatic theme can be switched on, and opens the colour picker. Provider
 * lookups run on the activity's executor and reach the views on the main thread, so tests that
 * need them stop the executor and idle the main looper. Slot icons live in a static array that
 * each test starts by clearing.
 */
package watch.geometric.dynamicsunrisewatchface;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.os.Looper;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.util.SparseArray;
import android.view.View;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import providers.ProviderInfoService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComplicationConfigActivityTest {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private Application app;
    private SharedPreferences prefs;
    private ComplicationConfigActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.complication_preference_file_key), 0);
        // complicationIcons is static and outlives each activity, so without this an icon left by
        // one test would show up in the next.
        ComplicationConfigActivity.complicationIcons[0] = null;
        ComplicationConfigActivity.complicationIcons[1] = null;
    }

    private ComplicationConfigActivity open() {
        // Keeps the activity in the field; setup() lays out its views and starts the provider
        // lookups.
        return activity = Robolectric.buildActivity(ComplicationConfigActivity.class).setup().get();
    }

    private static int iconOf(final Switch view) {
        // Resource id of the switch's first compound drawable, the left one, which shows check or
        // close.
        return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static int imageOf(final android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static Icon providerIcon(final int resId) {
        return Icon.createWithResource(RuntimeEnvironment.getApplication(), resId);
    }

    @Test
    public void opensWithStoredSwitchesAndEmptySlots() {
        // With nothing stored, the theme switch opens off and the third-screen switch on, each
        // with the icon of its state.
        open();
        assertFalse(activity.themeSwitch.isChecked());
        assertEquals(R.drawable.close, iconOf(activity.themeSwitch));
        assertTrue(activity.tertiaryDisplaySwitch.isChecked());
        assertEquals(R.drawable.check, iconOf(activity.tertiaryDisplaySwitch));
        assertEquals(R.drawable.add_complication, imageOf(activity.leftComplicationButton));
        assertEquals(R.drawable.add_complication, imageOf(activity.rightComplicationButton));
        assertEquals(View.INVISIBLE, activity.leftComplicationBackground.getVisibility());

        // commit() writes synchronously, so the second activity reads the flipped values.
        prefs.edit().putBoolean(app.getString(R.string.auto_color_theme), true)
                .putBoolean(app.getString(R.string.display_third_screen), false).commit();
        open();
        assertTrue(activity.themeSwitch.isChecked());
        assertEquals(R.drawable.check, iconOf(activity.themeSwitch));
        assertFalse(activity.tertiaryDisplaySwitch.isChecked());
        assertEquals(R.drawable.close, iconOf(activity.tertiaryDisplaySwitch));
    }

    @Test
    public void showsTheHostsChosenProvidersOnOpen() throws Exception {
        final ComponentName watchFace = new ComponentName(app, DynamicSunriseWatchApp.class);
        final SparseArray<ComplicationProviderInfo> chosen = new SparseArray<>();
        chosen.put(0, new ComplicationProviderInfo(providerIcon(R.drawable.sunrise50)));
        final Intent intent = new Intent("android.support.wearable.complications.ACTION_GET_COMPLICATION_CONFIG");
        intent.setPackage("com.google.android.wearable.app");
        // Binding the host's ACTION_GET_COMPLICATION_CONFIG intent in the wearable app package now
        // reaches ProviderInfoService.Host, which answers from chosen: a provider for slot 0 only.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.google.android.wearable.app", "ProviderInfoService"), new ProviderInfoService.Host(watchFace, chosen));
        open();
        final ExecutorService executor = (ExecutorService) activity.complicationFetcher.executor;
        // shutdown lets the queued lookups run to the end and awaitTermination waits up to 5 s for
        // them; idling the main looper then delivers each result to the views.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.leftComplicationBackground.getVisibility());
        // assertSame: the slot keeps the very Icon the host returned.
        assertSame(chosen.get(0).providerIcon, ComplicationConfigActivity.complicationIcons[0]);
        assertEquals(View.INVISIBLE, activity.rightComplicationBackground.getVisibility());
        // Slot 1 had no provider, so it stays empty, with the add image.
        assertEquals(R.drawable.add_complication, imageOf(activity.rightComplicationButton));
    }

    @Test
    public void tapOnASlotStartsTheProviderChooser() {
        open();
        activity.rightComplicationButton.performClick();
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The right button asks for complication id 1 and the left for id 0. Request code 1001
        // marks the chooser, and the intent carries that slot's supported types and the watch face
        // component.
        assertEquals(1001, started.requestCode);
        assertEquals(ComplicationHelperActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("android.support.wearable.complications.EXTRA_COMPLICATION_ID", -1));
        assertArrayEquals(DynamicSunriseWatchApp.complicationTypes[1], started.intent.getIntArrayExtra("android.support.wearable.complications.EXTRA_SUPPORTED_TYPES"));
        assertEquals(new ComponentName(app, DynamicSunriseWatchApp.class), started.intent.getParcelableExtra("android.support.wearable.complications.EXTRA_WATCH_FACE_COMPONENT_NAME"));

        final ComplicationProviderInfo info = new ComplicationProviderInfo(providerIcon(R.drawable.sunset50));
        // An OK result with provider info fills the slot: the background is shown and the icon is
        // stored at index 1.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("android.support.wearable.complications.EXTRA_PROVIDER_INFO", info));
        assertEquals(View.VISIBLE, activity.rightComplicationBackground.getVisibility());
        assertEquals(info.providerIcon, ComplicationConfigActivity.complicationIcons[1]);

        activity.leftComplicationButton.performClick();
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("android.support.wearable.complications.EXTRA_COMPLICATION_ID", -1));
    }

    @Test
    public void chooserRulesForSlotsAndEmptyResults() {
        open();
        // A location the face has no slot for starts nothing; location 0 is rejected.
        activity.startComplicationChooser(3);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        try {
            // The call must throw NullPointerException; reaching the next line fails the test.
            activity.startComplicationChooser(0);
            throw new AssertionError("location 0 accepted");
        }
        catch (NullPointerException expected) {
        }
        // A result without a chosen provider empties the slot again.
        activity.updateComplication(0, new ComplicationProviderInfo(providerIcon(R.drawable.sunrise50)));
        // The slot is filled first, so that its clearing can be seen.
        activity.leftComplicationButton.performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // OK with an empty intent: no provider info comes back.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(View.INVISIBLE, activity.leftComplicationBackground.getVisibility());
        assertEquals(R.drawable.add_complication, imageOf(activity.leftComplicationButton));
        // A canceled chooser changes nothing.
        activity.updateComplication(0, new ComplicationProviderInfo(providerIcon(R.drawable.sunrise50)));
        // The data intent is null here and must be accepted without error.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.leftComplicationBackground.getVisibility());
    }

    @Test
    public void thirdScreenSwitchTogglesAndStores() {
        open();
        // Each click flips the switch, its icon and the stored value. The default passed to
        // getBoolean is the opposite of the expected value, so a missing key would fail the check.
        activity.tertiaryDisplaySwitch.performClick();
        assertFalse(activity.tertiaryDisplaySwitch.isChecked());
        assertEquals(R.drawable.close, iconOf(activity.tertiaryDisplaySwitch));
        assertFalse(prefs.getBoolean(app.getString(R.string.display_third_screen), true));
        activity.tertiaryDisplaySwitch.performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.display_third_screen), false));
    }

    @Test
    public void autoThemeSwitchWithPermissionTogglesAndStores() {
        // With the permission already granted, a click toggles at once and no permission request
        // is made.
        shadowOf(app).grantPermissions(FINE);
        open();
        activity.themeSwitch.performClick();
        assertTrue(activity.themeSwitch.isChecked());
        assertEquals(R.drawable.check, iconOf(activity.themeSwitch));
        assertTrue(prefs.getBoolean(app.getString(R.string.auto_color_theme), false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void autoThemeSwitchAsksForThePermissionFirst() {
        final LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With both location providers off and no permission granted, the click requests fine
        // location with code 200 and stores nothing yet.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open();
        activity.themeSwitch.performClick();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {FINE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(prefs.getBoolean(app.getString(R.string.auto_color_theme), false));
        // Clears started activities so that the checks below see only what the permission results
        // start.
        shadowOf(activity).clearNextStartedActivities();

        // Granted with no provider on: toast, location settings, toggle.
        activity.onRequestPermissionsResult(200, new String[] {FINE}, new int[] {0});
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // The grant toggles the stored value: false before, true now.
        assertTrue(prefs.getBoolean(app.getString(R.string.auto_color_theme), false));
        assertEquals(R.drawable.check, iconOf(activity.themeSwitch));

        // Granted with a provider on: no settings screen.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity.onRequestPermissionsResult(200, new String[] {FINE}, new int[] {0});
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A second grant toggles it back to false, and with the network provider on, no settings
        // screen opens.
        assertFalse(prefs.getBoolean(app.getString(R.string.auto_color_theme), true));

        // Denied: the switch is unchecked, the stored value stays.
        activity.themeSwitch.setChecked(true);
        activity.onRequestPermissionsResult(200, new String[] {FINE}, new int[] {-1});
        assertFalse(activity.themeSwitch.isChecked());
        assertEquals("Permission denied. Go to Settings -> App Permissions, to change.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean(app.getString(R.string.auto_color_theme), true));

        // Interrupted or cancelled: empty arrays count as denied.
        activity.themeSwitch.setChecked(true);
        activity.onRequestPermissionsResult(200, new String[0], new int[0]);
        assertFalse(activity.themeSwitch.isChecked());
    }

    @Test
    public void colourButtonOpensThePickerWithTheKey() {
        open();
        activity.colorPickerButton.performClick();
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1002 marks the colour picker; the preference key goes in the extra that
        // ColorSelectionActivity reads.
        assertEquals(1002, started.requestCode);
        assertEquals(ColorSelectionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.saved_color_theme), started.intent.getStringExtra("watchface.config.SAVED_COLOR_THEME_PREF_NAME"));
    }

    @Test
    public void switchIconFollowsTheCheckedState() {
        open();
        // Both switches: check when on, close when off.
        activity.updateSwitch(app, true, activity.themeSwitch, false, R.drawable.close, R.drawable.check);
        assertEquals(R.drawable.check, iconOf(activity.themeSwitch));
        activity.updateSwitch(app, false, activity.themeSwitch, false, R.drawable.close, R.drawable.check);
        assertEquals(R.drawable.close, iconOf(activity.themeSwitch));
        activity.updateSwitch(app, true, activity.tertiaryDisplaySwitch, true, R.drawable.check, R.drawable.close);
        assertEquals(R.drawable.check, iconOf(activity.tertiaryDisplaySwitch));
        activity.updateSwitch(app, false, activity.tertiaryDisplaySwitch, true, R.drawable.check, R.drawable.close);
        assertEquals(R.drawable.close, iconOf(activity.tertiaryDisplaySwitch));
    }
}
