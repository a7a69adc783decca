/*
 * Runs the watch face's engine under Robolectric and checks what it draws through the shadow
 * canvas's recorded description and text history, not through pixels. Each test gets a fresh
 * engine from startAsWearOs, which calls the host hooks in the order a watch would. The test then
 * feeds in taps, complication data, ambient changes or location fixes and draws a frame with
 * frame(). Private engine state such as displayMode, themeIndex and handler is read by reflection
 * through field(). setUp clears the two static complication icons, and tearDown restores the
 * default time zone that some tests change.
 */
package watch.geometric.dynamicsunrisewatchface;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.luckycatlabs.sunrisesunset.Zenith;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceTest {
    /**
     * Captured when the test instance is built, before any test moves the default zone, so
     * tearDown can put it back.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by start(); frame, tapTime, displayMode and themeIndex all read it, so start() must run
     * before them.
     */
    private DynamicSunriseWatchApp.SunriseEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Opens the preferences file the face reads, named by a resource string, so tests can
        // store settings that a later start() picks up.
        prefs = app.getSharedPreferences(app.getString(R.string.complication_preference_file_key), 0);
        // The array is static and outlives a test, so without this reset one test's icons would
        // carry into the next.
        ComplicationConfigActivity.complicationIcons[0] = null;
        ComplicationConfigActivity.complicationIcons[1] = null;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    // Runs the face as Wear OS does: engine created, surface, insets, properties, shown.
    static DynamicSunriseWatchApp.SunriseEngine startAsWearOs() {
        // Robolectric creates the service and runs its onCreate, but the engine's own lifecycle is
        // then driven by hand.
        final DynamicSunriseWatchApp service = Robolectric.buildService(DynamicSunriseWatchApp.class).create().get();
        final DynamicSunriseWatchApp.SunriseEngine engine = service.onCreateEngine();
        final SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        // 450 by 450 matches the bitmap frame() draws on, so (225, 200) in tapTime is just above
        // the centre of the same square.
        engine.onSurfaceChanged(holder, 0, 450, 450);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        // An empty bundle carries no low-bit ambient and no burn-in protection flag.
        engine.onPropertiesChanged(new Bundle());
        // Shown last; afterwards the tick handler holds a pending message, and
        // tapOnTheTimeCyclesDisplayModes calls this again to make the engine re-read a changed
        // preference.
        engine.onVisibilityChanged(true);
        return engine;
    }

    private DynamicSunriseWatchApp.SunriseEngine start() {
        return engine = startAsWearOs();
    }

    private ShadowCanvas frame() {
        // A fresh bitmap for each frame, so the shadow's description and text history hold only
        // this frame's drawing.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888));
        engine.onDraw(canvas);
        return shadowOf(canvas);
    }

    private static List<String> texts(final ShadowCanvas canvas) {
        final List<String> texts = new ArrayList<>();
        // Collects the strings of every drawText call, in drawing order.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /**
     * Returns the paint of the first matching text, and throws AssertionError so that a missing
     * text fails the test by name.
     */
    private static Paint paintOf(final ShadowCanvas canvas, final String text) {
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            if (canvas.getDrawnTextEvent(i).text.equals(text)) {
                return canvas.getDrawnTextEvent(i).paint;
            }
        }
        throw new AssertionError(text + " not drawn");
    }

    private static int count(final String haystack, final String needle) {
        // The limit of -1 keeps trailing empty pieces, so a needle at the very end still counts.
        // For example, "a texture1 b texture1" splits into three pieces, giving 2. The needle is a
        // regular expression, plain in every use here.
        return haystack.split(needle, -1).length - 1;
    }

    static Object field(final Object object, final String name) throws Exception {
        // getDeclaredField looks only at the engine's runtime class, so a field inherited from a
        // superclass would throw NoSuchFieldException.
        final Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private int displayMode() throws Exception {
        return (Integer) field(engine, "displayMode");
    }

    private int themeIndex() throws Exception {
        return (Integer) field(engine, "themeIndex");
    }

    private void tapTime() {
        // Tap type 2 is the watch-face tap type for a completed tap.
        engine.onTapCommand(2, 225, 200);
    }

    private static ComplicationData data(final int type, final String text, final Icon icon) {
        // Puts text, a VALUE of 42 and an icon into one bundle for any type. Type 7 stores the
        // icon as SMALL_IMAGE and every other type stores it as ICON.
        final Bundle fields = new Bundle();
        fields.putCharSequence("SHORT_TEXT", text);
        fields.putFloat("VALUE", 42f);
        fields.putParcelable(type == 7 ? "SMALL_IMAGE" : "ICON", icon);
        return new ComplicationData(type, fields);
    }

    private Icon icon(final int resId) {
        return Icon.createWithResource(app, resId);
    }

    private void storeLocation(final double latitude, final double longitude) {
        // Stores a location the way the face would after a fix, with the current default zone id.
        // commit writes synchronously, so the next start() reads it.
        prefs.edit().putBoolean(app.getString(R.string.auto_color_theme), true)
                .putString(app.getString(R.string.stored_latitude), String.valueOf(latitude))
                .putString(app.getString(R.string.stored_longitude), String.valueOf(longitude))
                .putString(app.getString(R.string.stored_timezoneId), TimeZone.getDefault().getID()).commit();
    }

    @Test
    public void drawsTheFace() {
        start();
        final ShadowCanvas canvas = frame();
        final String drawn = canvas.getDescription();
        // The trailing space in the check stops a name from also matching a longer one, such as
        // index_minutes0 inside index_minutes0_ambient. The final digit is the theme index, 0 when
        // no colour is saved.
        for (String part : new String[] {"background0", "index_seconds0", "index_minutes0", "hour_hand0", "minute_hand0", "second_hand0", "nut"}) {
            assertTrue(part, drawn.contains("drawable/" + part + " "));
        }
        // Four textured digits, each the texture masked by a glyph.
        assertEquals(4, count(drawn, "texture1"));
        // The engine's clock as of this frame; hour and minute are expected as two digits, the
        // month as its short name and the day unpadded.
        final Calendar now = engine.calendar;
        final List<String> texts = texts(canvas);
        assertTrue(texts.contains(String.format("%02d", now.get(Calendar.HOUR_OF_DAY))));
        assertTrue(texts.contains(String.format("%02d", now.get(Calendar.MINUTE))));
        assertTrue(texts.contains(new SimpleDateFormat("MMM", Locale.getDefault()).format(now.getTime())));
        assertTrue(texts.contains(String.valueOf(now.get(Calendar.DAY_OF_MONTH))));
    }

    @Test
    public void tapOnTheTimeCyclesDisplayModes() throws Exception {
        start();
        final String modeOne = frame().getDescription();
        // In the first mode the textured digits are drawn before the hands, so the hands lie on
        // top; mode two reverses the order.
        assertTrue(modeOne.indexOf("texture1") < modeOne.indexOf("hour_hand0"));
        tapTime();
        // Each tap on the time steps the mode 1, 2, 3 and back to 1.
        assertEquals(2, displayMode());
        final String modeTwo = frame().getDescription();
        assertTrue(modeTwo.indexOf("hour_hand0") < modeTwo.indexOf("texture1"));
        tapTime();
        assertEquals(3, displayMode());
        tapTime();
        assertEquals(1, displayMode());
        // A tap outside the time leaves the mode.
        engine.onTapCommand(2, 20, 20);
        assertEquals(1, displayMode());

        // With the third screen off and the preferences re-read through visibility, two taps from
        // mode 1 land on 1 again, so the cycle becomes 1, 2, 1.
        prefs.edit().putBoolean(app.getString(R.string.display_third_screen), false).commit();
        engine.onVisibilityChanged(true);
        tapTime();
        tapTime();
        assertEquals(1, displayMode());
    }

    @Test
    public void sunriseScreenShowsTheLocationsSunTimes() {
        start();
        tapTime();
        tapTime();
        List<String> texts = texts(frame());
        // Mode 3 without a stored location shows the fixed times 6:00 and 18:00.
        assertTrue(texts.contains("6:00"));
        assertTrue(texts.contains("18:00"));

        storeLocation(48.85, 2.35);
        // A new engine is needed for the stored location to be read. The expected strings come
        // from the same library calculator, with the official zenith at the engine's date.
        start();
        tapTime();
        tapTime();
        texts = texts(frame());
        final SolarEventCalculator calculator = new SolarEventCalculator(new com.luckycatlabs.sunrisesunset.dto.Location(48.85, 2.35), TimeZone.getDefault());
        assertTrue(texts.contains(calculator.computeSunriseTime(Zenith.OFFICIAL, engine.calendar)));
        assertTrue(texts.contains(calculator.computeSunsetTime(Zenith.OFFICIAL, engine.calendar)));
        assertFalse(texts.contains("6:00"));
    }

    @Test
    public void ambientModeDrawsOutlinesAndStopsTheTick() throws Exception {
        start();
        final Handler handler = (Handler) field(engine, "handler");
        // The message with what 0 is the tick that ambient mode cancels and interactive mode
        // queues again.
        assertTrue(handler.hasMessages(0));
        engine.onAmbientModeChanged(true);
        assertFalse(handler.hasMessages(0));
        String drawn = frame().getDescription();
        // Ambient frames use the _ambient outline drawables, drop the second hand and the textured
        // digits, and switch the hour paint to stroke.
        assertTrue(drawn.contains("index_minutes0_ambient"));
        assertFalse(drawn.contains("second_hand0"));
        assertEquals(0, count(drawn, "texture1"));
        assertEquals(Paint.Style.STROKE, engine.hourPaint.getStyle());

        final Bundle properties = new Bundle();
        properties.putBoolean("burn_in_protection", true);
        // Burn-in protection also removes the ambient index drawable from the frame.
        engine.onPropertiesChanged(properties);
        drawn = frame().getDescription();
        assertFalse(drawn.contains("index_minutes0_ambient"));

        engine.onAmbientModeChanged(false);
        assertTrue(handler.hasMessages(0));
        assertEquals(Paint.Style.FILL_AND_STROKE, engine.hourPaint.getStyle());
    }

    @Test
    public void complicationsFillBothSlots() {
        start();
        // Type 3 is short text: slot 0 gets text with an icon and slot 1 gets text only.
        engine.onComplicationDataUpdate(0, data(3, "Steps", icon(R.drawable.check)));
        engine.onComplicationDataUpdate(1, data(3, "72", null));
        ShadowCanvas canvas = frame();
        List<String> texts = texts(canvas);
        assertTrue(texts.contains("Steps"));
        assertTrue(texts.contains("72"));
        assertTrue(canvas.getDescription().contains("drawable/check"));
        // The bottom slot holds the complication, so no date is drawn.
        assertEquals(4, texts.size());

        // 150 'w' characters made by replacing the zero chars of a new array. The assertion shows
        // that text this wide is drawn with smallSunriseTextPaint.
        final String wide = new String(new char[150]).replace('\0', 'w');
        engine.onComplicationDataUpdate(1, data(5, wide, null));
        assertSame(engine.smallSunriseTextPaint, paintOf(frame(), wide));

        // Icon data (type 6) without text shows only its icon and replaces the text slot 0 held
        // before.
        engine.onComplicationDataUpdate(0, data(6, null, icon(R.drawable.sunrise50)));
        canvas = frame();
        assertTrue(canvas.getDescription().contains("drawable/sunrise50"));
        assertFalse(texts(canvas).contains("Steps"));
    }

    @Test
    public void complicationTypesClearFillOrHandOver() {
        start();
        // Types 1, 2 and 10 each clear a slot that held text. The text disappears and the stored
        // value falls back to -1.
        for (int type : new int[] {1, 2, 10}) {
            engine.onComplicationDataUpdate(1, data(3, "72", null));
            engine.onComplicationDataUpdate(1, data(type, "72", null));
            assertFalse(texts(frame()).contains("72"));
            assertEquals(-1f, engine.complicationValues[1], 0f);
        }
        // Ranged value data (type 5) keeps its VALUE of 42 for the slot.
        engine.onComplicationDataUpdate(0, data(5, "50%", null));
        assertTrue(texts(frame()).contains("50%"));
        assertEquals(42f, engine.complicationValues[0], 0f);

        // Small image data (type 7) is drawn through the slot's drawable, and no bitmap is kept in
        // complicationBitmaps for it.
        engine.onComplicationDataUpdate(0, data(7, null, icon(R.drawable.sunset50)));
        assertTrue(frame().getDescription().contains("drawable/sunset50"));
        assertNull(engine.complicationBitmaps[0]);
    }

    @Test
    public void onlyIconComplicationsTakeTapsInsideTheirBounds() throws Exception {
        start();
        // The activity serves only as a recognisable target for the tap action.
        final Intent target = new Intent(app, ColorSelectionActivity.class);
        final Bundle fields = new Bundle();
        fields.putParcelable("ICON", icon(R.drawable.sunrise50));
        // Recent Android versions require an explicit mutability flag on a PendingIntent.
        fields.putParcelable("TAP_ACTION", PendingIntent.getActivity(app, 0, target, PendingIntent.FLAG_IMMUTABLE));
        engine.onComplicationDataUpdate(0, new ComplicationData(6, fields));
        frame();
        // The tap at (225, 345) falls inside slot 0. It sends the tap action, which Robolectric
        // records as a started activity.
        engine.onTapCommand(2, 225, 345);
        assertEquals(ColorSelectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        engine.onTapCommand(2, 20, 20);
        // A tap far from the slot starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        fields.putCharSequence("SHORT_TEXT", "Steps");
        // The same bundle, tap action included, is sent again as short text. Because only icon
        // data takes taps, nothing starts, and the tap is not on the time either, so the mode
        // stays 1.
        engine.onComplicationDataUpdate(0, new ComplicationData(3, fields));
        frame();
        engine.onTapCommand(2, 225, 345);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, displayMode());
    }

    @Test
    public void savedColourPicksTheTheme() throws Exception {
        // The text colour of theme 2 as the saved colour gives themeIndex 2, the drawables ending
        // in 2 and a day number painted in that colour.
        final int night = app.getColor(R.color.primary_text_color2);
        prefs.edit().putInt(app.getString(R.string.saved_color_theme), night).commit();
        start();
        assertEquals(2, themeIndex());
        final ShadowCanvas canvas = frame();
        assertTrue(canvas.getDescription().contains("drawable/background2 "));
        assertTrue(canvas.getDescription().contains("drawable/hour_hand2 "));
        final String day = String.valueOf(engine.calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(night, paintOf(canvas, day).getColor());
    }

    @Test
    public void aSecondSurfaceChangeKeepsTheScaleForLaterThemes() {
        // backgrounds and bitmapScaled are static and shared by every engine, so they are cleared
        // both before and after the test.
        Arrays.fill(DynamicSunriseWatchApp.backgrounds, null);
        Arrays.fill(DynamicSunriseWatchApp.bitmapScaled, false);
        try {
            engine = Robolectric.buildService(DynamicSunriseWatchApp.class).create().get().onCreateEngine();
            final SurfaceHolder holder = engine.getSurfaceHolder();
            engine.onCreate(holder);
            engine.onSurfaceChanged(holder, 0, 390, 390);
            // A repeated surface change of the same size must leave the texture at 390, and a
            // theme loaded later is still scaled to 390.
            engine.onSurfaceChanged(holder, 0, 390, 390);
            assertEquals(390, engine.textureBitmap.getWidth());
            DynamicSunriseWatchApp.loadBitmaps(app.getColor(R.color.primary_text_color2), app);
            assertEquals(390, DynamicSunriseWatchApp.backgrounds[2].getWidth());
        } finally {
            Arrays.fill(DynamicSunriseWatchApp.backgrounds, null);
            Arrays.fill(DynamicSunriseWatchApp.bitmapScaled, false);
        }
    }

    // A zone in which the local hour is now the given one.
    private static TimeZone zoneAt(final int hour) {
        // The current hour in UTC.
        final int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is the wanted hour minus the UTC hour, wrapped into -12..11. For hour 20 at
        // UTC 9 this is floorMod(23, 24) - 12 = 11, giving "GMT+11:00" and a local time of 20:00.
        return TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", Math.floorMod(hour - utcHour + 12, 24) - 12));
    }

    @Test
    public void automaticThemeFollowsTheSunAtTheDevicesLocation() throws Exception {
        TimeZone.setDefault(zoneAt(20));
        final LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Permission is granted but both providers are off, so start requests no fix and nothing
        // is pending.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        prefs.edit().putBoolean(app.getString(R.string.auto_color_theme), true).commit();
        start();
        assertNull(engine.location);
        assertFalse(engine.locationPending);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Running the main looper lets the engine see GPS enabled and request a fix.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.locationPending);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.9);
        fix.setLongitude(18.4);
        shadowOf(locationManager).simulateLocation(fix);
        // The fix is stored as latitude and longitude strings and sun times are computed; the
        // theme index is then the sun phase minus one.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.locationPending);
        assertEquals("-33.9", prefs.getString(app.getString(R.string.stored_latitude), null));
        assertEquals("18.4", prefs.getString(app.getString(R.string.stored_longitude), null));
        assertNotNull(engine.sunriseCalendar);
        assertEquals((Integer) field(engine, "sunPhase") - 1, themeIndex());

        // A destroyed engine gets no more fixes.
        engine.onDestroy();
        fix.setLatitude(51.5);
        // Moving the fix 61 s later rules out its age as a reason to ignore it. The unchanged
        // latitude therefore shows that the destroyed engine no longer handles fixes.
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 61_000_000_000L);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-33.9", prefs.getString(app.getString(R.string.stored_latitude), null));

        final TimeZone zone = TimeZone.getTimeZone("Asia/Tokyo");
        TimeZone.setDefault(zone);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // The zone broadcast, delivered on the main looper, moves the engine's calendar to the new
        // default zone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zone, engine.calendar.getTimeZone());
    }

    @Test
    public void sunPhaseFollowsSunTimesOrFixedHours() throws Exception {
        start();
        engine.autoColorTheme = true;
        final Calendar sunrise = Calendar.getInstance();
        sunrise.set(Calendar.HOUR_OF_DAY, 9);
        final Calendar sunset = (Calendar) sunrise.clone();
        sunset.set(Calendar.HOUR_OF_DAY, 21);
        // hour of the day -> phase with sun times at 9 and 21, and with the fixed hours 6, 12, 18
        final int[][] cases = {{8, 3, 1}, {10, 1, 1}, {14, 2, 2}, {19, 2, 3}, {22, 3, 3}};
        for (int[] c : cases) {
            // Take the row {19, 2, 3}: with sun times 9 and 21 the hour 19 gives phase 2, while
            // with the fixed hours it gives phase 3.
            engine.calendar.set(Calendar.HOUR_OF_DAY, c[0]);
            engine.sunriseCalendar = sunrise;
            engine.sunsetCalendar = sunset;
            engine.updateSunPhase();
            engine.applyTheme(false);
            assertEquals("sun " + c[0], c[1] - 1, themeIndex());
            // With no sunrise calendar, updateSunPhase falls back to the fixed hours and sets the
            // shown times to 6:00 and 18:00.
            engine.sunriseCalendar = null;
            engine.updateSunPhase();
            engine.applyTheme(false);
            assertEquals("fixed " + c[0], c[2] - 1, themeIndex());
            assertEquals("6:00", engine.sunriseTime);
            assertEquals("18:00", engine.sunsetTime);
        }
        // Without the automatic theme the saved colour holds whatever the phase.
        engine.autoColorTheme = false;
        engine.applyTheme(false);
        assertEquals(0, themeIndex());
    }

    @Test
    public void doNotDisturbDimsHandsPropertiesReachComplicationsAndTicksRedraw() throws Exception {
        start();
        // A window lets the surface hand out a canvas; each frame sets the engine's clock to now.
        final Field drawingAllowed = android.service.wallpaper.WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        drawingAllowed.setAccessible(true);
        drawingAllowed.set(engine, true);
        engine.calendar.setTimeInMillis(0);
        engine.onTimeTick();
        assertTrue(engine.calendar.getTimeInMillis() > 0);

        // Filter 3 (none) dims the hand paint to alpha 100, and filter 1 (all) brings it back to
        // 255.
        engine.onInterruptionFilterChanged(3);
        assertEquals(100, engine.handPaint.getAlpha());
        engine.onInterruptionFilterChanged(1);
        assertEquals(255, engine.handPaint.getAlpha());

        engine.onComplicationDataUpdate(0, data(6, null, icon(R.drawable.sunrise50)));
        final android.support.wearable.complications.rendering.ComplicationDrawable drawable = engine.complicationDrawables.get(0);
        // Bounds are set by hand so the drawable paints into this 80 by 80 canvas.
        drawable.setBounds(0, 0, 80, 80);
        engine.onAmbientModeChanged(true);
        final Bundle properties = new Bundle();
        properties.putBoolean("burn_in_protection", true);
        // Ambient mode and burn-in protection pass from the engine to the drawable, which then
        // draws nothing; an empty bundle turns protection off and the icon returns.
        engine.onPropertiesChanged(properties);
        Canvas canvas = new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
        drawable.draw(canvas, 0);
        assertFalse(shadowOf(canvas).getDescription().contains("sunrise50"));
        engine.onPropertiesChanged(new Bundle());
        canvas = new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
        drawable.draw(canvas, 0);
        assertTrue(shadowOf(canvas).getDescription().contains("sunrise50"));
    }
}
