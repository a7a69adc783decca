/*
 * Runs one scripted session against the watch face and its settings screens and saves what each
 * step looks like. It prepares the device first, then turns the automatic theme on in settings and
 * starts the engine through WatchFaceTest.startAsWearOs. The engine gets complication data and a
 * location and is tapped through its display modes and ambient mode. Finally it is hidden while
 * settings turn the automatic theme off and the colour picker chooses Night. frame draws the
 * engine onto a 450-pixel square, screen draws an activity's window, and write saves either one as
 * a PNG.
 */
package watch.geometric.dynamicsunrisewatchface;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.util.SparseArray;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import providers.ProviderInfoService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does what Wear OS does for this watch face and nothing else, then writes each frame
 * and screen as a PNG under target/watchface/. Run with
 * mvn -B -ntp test -Dtest=WatchFaceHost [-Dwatchface.latitude=48.85 -Dwatchface.longitude=2.35]
 * NATIVE graphics draws real pixels; Robolectric's native runtime for it is x86 only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {
    /**
     * Indexed both by the engine's themeIndex and by the picker's row position, where row 2 is
     * Night.
     */
    private static final String[] THEMES = {"Morning", "Afternoon", "Night"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final File out = new File("target/watchface");
    private DynamicSunriseWatchApp.SunriseEngine engine;

    @Test
    public void run() throws Exception {
        out.mkdirs();
        final ComponentName watchFace = new ComponentName(app, DynamicSunriseWatchApp.class);

        // The device: location permission granted, a provider on, the host's provider-info service.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        final LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final SparseArray<ComplicationProviderInfo> chosen = new SparseArray<>();
        chosen.put(0, new ComplicationProviderInfo(Icon.createWithResource(app, R.drawable.sunrise50)));
        final Intent providerInfo = new Intent("android.support.wearable.complications.ACTION_GET_COMPLICATION_CONFIG");
        providerInfo.setPackage("com.google.android.wearable.app");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(providerInfo, new ComponentName("com.google.android.wearable.app", "ProviderInfoService"), new ProviderInfoService.Host(watchFace, chosen));

        // Settings screen: the automatic theme is switched on.
        ComplicationConfigActivity settings = openSettings();
        // The permission is already granted, so this click turns the automatic theme on directly
        // instead of asking for it.
        settings.themeSwitch.performClick();
        screen(settings, "settings.png");

        // The watch face, started and shown as Wear OS does.
        engine = WatchFaceTest.startAsWearOs();

        final Bundle bottom = new Bundle();
        bottom.putCharSequence("SHORT_TEXT", "8204");
        bottom.putParcelable("ICON", Icon.createWithResource(app, R.drawable.check));
        // Slot 0 gets type 3 data with text and an icon; slot 1 gets type 3 data with text only.
        engine.onComplicationDataUpdate(0, new ComplicationData(3, bottom));
        final Bundle right = new Bundle();
        right.putCharSequence("SHORT_TEXT", "72 bpm");
        engine.onComplicationDataUpdate(1, new ComplicationData(3, right));

        final Location location = new Location(LocationManager.GPS_PROVIDER);
        // The coordinates come from system properties and default to 48.85 and 2.35. Idling the
        // main looper afterwards runs any work the location update posted before the first frame
        // is drawn.
        location.setLatitude(Double.parseDouble(System.getProperty("watchface.latitude", "48.85")));
        location.setLongitude(Double.parseDouble(System.getProperty("watchface.longitude", "2.35")));
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        frame("mode1.png");
        // The same tap at (225, 200), the middle column of the 450-pixel frame, comes before each
        // of the next frames; the printed display mode shows its effect.
        engine.onTapCommand(2, 225, 200);
        frame("mode2.png");
        engine.onTapCommand(2, 225, 200);
        frame("mode3-sunrise-sunset.png");
        // Ambient is drawn once and switched off again before the next tap.
        engine.onAmbientModeChanged(true);
        frame("ambient.png");
        engine.onAmbientModeChanged(false);
        engine.onTapCommand(2, 225, 200);

        // Settings again: the automatic theme off, the Night theme picked in the colour picker.
        engine.onVisibilityChanged(false);
        // The engine stays hidden while settings are open and is shown again once the colour is
        // picked.
        settings = openSettings();
        // The preferences persist within the run, so the automatic theme is still on from the
        // first visit and this click turns it off.
        settings.themeSwitch.performClick();
        settings.colorPickerButton.performClick();
        // ColorSelectionActivity is built from the exact intent the settings screen started, so it
        // stores under the same preference key.
        final Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        final ColorSelectionActivity colours = Robolectric.buildActivity(ColorSelectionActivity.class, picker).setup().get();
        screen(colours, "color-picker.png");
        colours.recyclerView.getChildAt(2).performClick();
        // RESULT_OK means the key came through and the colour was stored.
        System.out.println("picked " + THEMES[2] + ": result " + (shadowOf(colours).getResultCode() == Activity.RESULT_OK ? "OK" : "canceled"));
        engine.onVisibilityChanged(true);
        frame("night-theme.png");
    }

    /**
     * Builds the settings screen and waits for its provider lookups: shutdown lets queued lookups
     * finish, awaitTermination waits up to 5 s, and idling delivers their results to the views
     * before anything is drawn.
     */
    private ComplicationConfigActivity openSettings() throws InterruptedException {
        final ComplicationConfigActivity settings = Robolectric.buildActivity(ComplicationConfigActivity.class).setup().get();
        final ExecutorService lookups = (ExecutorService) settings.complicationFetcher.executor;
        lookups.shutdown();
        lookups.awaitTermination(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private void frame(final String name) throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(bitmap));
        write(bitmap, name);
        // themeIndex must be 0 to 2 to index THEMES.
        System.out.println(name + ": display mode " + WatchFaceTest.field(engine, "displayMode") + ", theme " + THEMES[(Integer) WatchFaceTest.field(engine, "themeIndex")]
                + ", sunrise " + engine.sunriseTime + ", sunset " + engine.sunsetTime);
    }

    private void screen(final Activity activity, final String name) throws IOException {
        // Idling first runs posted work, so the window is drawn settled; setup() has already given
        // the decor view its size.
        shadowOf(Looper.getMainLooper()).idle();
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        write(bitmap, name);
        System.out.println(name + ": " + activity.getClass().getSimpleName());
    }

    private void write(final Bitmap bitmap, final String name) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            // PNG is lossless and ignores the quality of 100; try-with-resources closes the stream
            // even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
