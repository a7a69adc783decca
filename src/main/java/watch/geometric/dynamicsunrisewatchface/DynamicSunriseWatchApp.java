/*
 * Runs a Wear OS canvas watch face that layers themed background, index and hand bitmaps, an
 * outlined digital time with texture-filled digits, the date, two complication slots and a sunrise
 * and sunset view. Static arrays hold three colour themes and their bitmaps, decoded one theme at
 * a time by loadBitmaps and shrunk once by a shared scale that onSurfaceChanged derives from the
 * surface width. Each engine picks its theme from a saved colour or, with the automatic theme on,
 * from a sun phase computed from the device location through SolarEventCalculator, falling back to
 * fixed hours. Timed redraws come from an EngineHandler loop aligned to whole seconds in
 * interactive mode and from onTimeTick in ambient mode. The calendar, paints, positions and
 * preferences are created in onCreate and used by every later callback, so onCreate has to come
 * first.
 */
package watch.geometric.dynamicsunrisewatchface;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.complications.rendering.ComplicationDrawable;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import androidx.core.content.ContextCompat;

import com.luckycatlabs.sunrisesunset.Zenith;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import display.DisplayModes;
import util.ComplicationTypes;

/**
 * Static members belong to the class, so every engine this service creates shares the theme
 * colours, theme bitmaps, scale and surface centre; an engine that loads or rescales a theme
 * changes what the others draw.
 */
public class DynamicSunriseWatchApp extends CanvasWatchFaceService {
    /**
     * Period of the interactive redraw loop; EngineHandler subtracts the current millisecond
     * remainder from it so each redraw lands on a whole second.
     */
    public static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);

    // Complication ids.
    public static final int[] complicationIds = {0, 1};

    // Supported complication types for each complication.
    public static final int[][] complicationTypes = {
            {5, 6, 3, 7},
            {5, 3}
    };

    /**
     * One flag per theme index 0 to 2, set by scaleAllBitmaps once that theme's bitmaps have been
     * resized; without it each later call would shrink the same bitmaps again by the scale factor.
     */
    public static boolean[] bitmapScaled = new boolean[3];
    /**
     * Theme colours, indexed like the bitmap arrays. Themes are identified by colour value:
     * loadBitmaps and applyTheme compare a colour against these slots to find the index, so the
     * three resource colours must differ for every theme to be reachable.
     */
    public static int[] primaryColors = new int[3];
    public static int[] secondaryColors = new int[3];
    /**
     * A null entry means that theme has not been decoded; loadBitmaps decodes a theme's seven
     * bitmaps only while its background is null, and scaleAllBitmaps skips themes whose background
     * is null.
     */
    public static Bitmap[] backgrounds = new Bitmap[3];
    public static Bitmap[] indexSecondsBitmaps = new Bitmap[3];
    public static Bitmap[] indexMinutesBitmaps = new Bitmap[3];
    public static Bitmap[] indexMinutesAmbientBitmaps = new Bitmap[3];
    public static Bitmap[] hourHandBitmaps = new Bitmap[3];
    public static Bitmap[] minuteHandBitmaps = new Bitmap[3];
    public static Bitmap[] secondHandBitmaps = new Bitmap[3];
    /**
     * Ratio of surface width to the unscaled texture width, set in onSurfaceChanged. While it is
     * still 0, scaleBitmap and scaleAllBitmaps leave bitmaps at their decoded size, so a theme
     * loaded before the first surface change is resized later by the scaleAllBitmaps call made
     * there.
     */
    public static float scale;
    /**
     * Half the surface width and height from onSurfaceChanged; most drawing and both hit
     * rectangles are placed at offsets from these, and they are 0 before the first surface change.
     */
    public static float centerX, centerY;

    /**
     * Fills the three primary and three secondary theme slots from colour resources. It has to run
     * before loadPreferences, whose saved theme default is primaryColors[0], and before any theme
     * lookup by colour.
     */
    public static void loadColors(final Context context) {
        primaryColors[0] = ContextCompat.getColor(context, R.color.primary_text_color0);
        primaryColors[1] = ContextCompat.getColor(context, R.color.primary_text_color1);
        primaryColors[2] = ContextCompat.getColor(context, R.color.primary_text_color2);
        secondaryColors[0] = ContextCompat.getColor(context, R.color.secondary_text_color0);
        secondaryColors[1] = ContextCompat.getColor(context, R.color.secondary_text_color1);
        secondaryColors[2] = ContextCompat.getColor(context, R.color.secondary_text_color2);
    }

    /**
     * The complication id of a slot location. 0 is rejected with an exception. 1 maps to 0, 2 maps
     * to 1, anything else maps to -1.
     */
    public static int getComplicationId(int location) {
        if (location == 0) {
            throw new NullPointerException();
        }
        switch (location) {
            case 1:
                return 0;
            case 2:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Decodes the seven bitmaps of the one theme whose primary colour equals color, unless that
     * theme is already loaded; a colour matching no slot decodes nothing. It then calls
     * scaleAllBitmaps, which resizes the new theme at once when the scale is already known.
     * Decoded bitmaps stay in the static arrays, so switching back to a loaded theme costs no
     * decoding.
     */
    public static void loadBitmaps(Integer color, final Context context) {
        // A zero first primary colour is taken to mean loadColors has not run yet, so the
        // comparisons below would otherwise be made against empty slots.
        if(primaryColors[0] == 0) {
            loadColors(context);
        }
        // color is unboxed for each comparison, and the else-if chain means at most one theme is
        // decoded per call.
        if (color == primaryColors[0] && backgrounds[0] == null) {
            backgrounds[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.background0);
            indexSecondsBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.index_seconds0);
            indexMinutesBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.index_minutes0);
            indexMinutesAmbientBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.index_minutes0_ambient);
            hourHandBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.hour_hand0);
            minuteHandBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.minute_hand0);
            secondHandBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.second_hand0);
        } else if (color == primaryColors[1] && backgrounds[1] == null) {
            backgrounds[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.background1);
            indexSecondsBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.index_seconds1);
            indexMinutesBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.index_minutes1);
            indexMinutesAmbientBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.index_minutes1_ambient);
            hourHandBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.hour_hand1);
            minuteHandBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.minute_hand1);
            secondHandBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.second_hand1);
        } else if (color == primaryColors[2] && backgrounds[2] == null) {
            backgrounds[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.background2);
            indexSecondsBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.index_seconds2);
            indexMinutesBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.index_minutes2);
            indexMinutesAmbientBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.index_minutes2_ambient);
            hourHandBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.hour_hand2);
            minuteHandBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.minute_hand2);
            secondHandBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.second_hand2);
        }
        scaleAllBitmaps();
    }

    /**
     * Replaces array[index] with a filtered copy resized by scale, truncating each side to whole
     * pixels; a 450 by 450 bitmap at scale 0.8667 becomes 390 by 390. Returns false and changes
     * nothing when the slot is empty or the scale is not yet positive.
     */
    public static boolean scaleBitmap(Bitmap[] array, int index) {
        if(array[index] != null && scale > 0) {
            array[index] = Bitmap.createScaledBitmap(array[index], (int)(array[index].getWidth() * scale), (int)(array[index].getHeight() * scale), true);
            return true;
        }
        return false;
    }

    /**
     * For each theme that is loaded, not yet flagged and with a known scale, resizes all seven
     * bitmaps once. The flag takes the result of the last call, the one for the second-hand
     * bitmap.
     */
    public static void scaleAllBitmaps() {
        for(int i=0; i < backgrounds.length; i++) {
            if(!bitmapScaled[i] && backgrounds[i] != null && scale > 0) {
                scaleBitmap(backgrounds, i);
                scaleBitmap(indexSecondsBitmaps, i);
                scaleBitmap(indexMinutesBitmaps, i);
                scaleBitmap(indexMinutesAmbientBitmaps, i);
                scaleBitmap(hourHandBitmaps, i);
                scaleBitmap(minuteHandBitmaps, i);
                bitmapScaled[i] = scaleBitmap(secondHandBitmaps, i);
            }
        }
    }

    /**
     * Called by the framework for each new engine; all engines share the static theme state above.
     */
    @Override
    public final SunriseEngine onCreateEngine() {
        return new SunriseEngine();
    }

    /**
     * Handler to update the time periodically in interactive mode.
     */
    public static final class EngineHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a destroyed engine in memory; once it has
         * been collected, handleMessage does nothing.
         */
        public final WeakReference<SunriseEngine> engineRef;

        public EngineHandler(SunriseEngine reference) {
            engineRef = new WeakReference<>(reference);
        }

        /**
         * Message 0 is the redraw tick: it redraws and, while the engine is visible and
         * interactive, queues the next tick. Once either condition fails the chain stops, and
         * scheduleRedraw restarts it.
         */
        @Override
        public final void handleMessage(Message msg) {
            SunriseEngine engine = engineRef.get();
            if (engine != null) {
                if (msg.what == 0) {
                    engine.invalidate();
                    if (engine.isVisible() && !engine.ambientMode) {
                        // Waits for the next whole second: at a time of 12,345,678 ms the
                        // remainder is 678, so the next tick comes 322 ms later, at 12,346,000.
                        long delay = ONE_SECOND_MILLIS - (System.currentTimeMillis() % ONE_SECOND_MILLIS);
                        engine.handler.sendEmptyMessageDelayed(0, delay);
                    }
                }
            }
        }
    }

    /**
     * Draws one watch face instance and receives location updates itself, which is why onDestroy
     * can remove them with removeUpdates(this).
     */
    public final class SunriseEngine extends CanvasWatchFaceService.Engine implements LocationListener {
        private final Typeface hourTypeface;
        private final Typeface minuteTypeface;
        private final Typeface dayTypeface;
        private final Typeface lightTypeface;

        /**
         * Minute of the last onDraw that ran the automatic theme checks; -1 makes the first such
         * draw run them, since minutes are 0 to 59.
         */
        private int lastMinute;
        /**
         * Digital line height and vertical offset from dimension resources, read in
         * onApplyWindowInsets and used by the hit rectangle and the tap fallback in onTapCommand.
         */
        private float digitalLineHeight;
        private float digitalYOffset;

        /**
         * False until the first onSurfaceChanged finishes; scalePoint and the texture, nut and
         * scale code check it so reference positions and those bitmaps are resized once per
         * engine.
         */
        private boolean scaled = false;

        Paint backgroundPaint;
        Paint handPaint, shadowPaint, strokePaint;
        Paint dateMonthPaint, dateDayPaint, hourTextPaint, minuteTextPaint;
        Rect hourRect, complicationRect;
        Paint hourPaint, minutePaint, sunriseTextPaint, sunsetTextPaint;
        Paint smallSunriseTextPaint, complicationPaint;
        Paint bitmapPaint;

        boolean timeZoneReceiverRegistered, locationPending, sunTimesEnabled, locationEnabled, autoColorTheme;
        boolean ambientMode, burnInProtection, lowBitAmbient, thirdScreenEnabled, dndActive;
        private SharedPreferences preferences;
        /**
         * savedColorTheme is a colour value, not an index; applyTheme converts it to themeIndex by
         * matching it against primaryColors.
         */
        private int savedColorTheme, backgroundColor, whiteColor;
        /**
         * sunPhase is 1, 2 or 3 once updateSunPhase has run and 0 before. displayMode starts at 1
         * in onCreate and is advanced on taps by DisplayModes.next; onDraw, updatePaints and
         * updateStrokes branch on ComplicationTypes.toIndex of it.
         */
        private int sunPhase, displayMode;
        /**
         * Index 0 to 2 into the static colour and bitmap arrays; only applyTheme sets it.
         */
        private int themeIndex;
        private final EngineHandler handler;
        private PointF hourPosition, minutePosition, locationIconPosition;
        private PointF sunsetBottomPosition, sunriseIconPosition, sunsetIconPosition;
        private PointF complicationTextPosition, complicationBottomPosition, dateMonthPosition;
        private PointF dateDayPosition, sunriseTextPosition;
        Bitmap textureBitmap, nutBitmap;
        Drawable locationIcon, sunriseIcon, sunsetIcon;
        Location location;
        String sunriseTime, sunsetTime, timeZoneId;
        SimpleDateFormat dateFormat;
        Date currentDate;
        Calendar calendar, sunriseCalendar, sunsetCalendar;
        SparseArray<ComplicationDrawable> complicationDrawables;
        SparseArray<ComplicationData> complicationData;

        /**
         * Ten textured digit images per field. Each is a full-surface bitmap with the digit
         * already drawn at its field position, built in onSurfaceChanged and drawn at the origin
         * by drawDigitalTime.
         */
        Bitmap[] hourDigitBitmaps = new Bitmap[10];
        Bitmap[] minuteDigitBitmaps = new Bitmap[10];

        /**
         * Registered only while the face is visible; on a zone change it moves the shared calendar
         * to the new default zone and redraws.
         */
        private final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        private boolean providerReceiverRegistered = false;

        /**
         * Listens for location provider changes from onCreate until onDestroy.
         */
        private final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checkLocationProviders returns true on any change in availability, and the
                // locationEnabled test narrows that to the change from no provider enabled to some
                // provider enabled, which is when a location is requested.
                if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    // Provider availability changed
                    if (checkLocationProviders() && locationEnabled) {
                        // provider availability is enabled
                        requestLocation();
                    }
                }
            }
        };

        /**
         * Both alarm fields are used only by the ambient path in onTimeTick; the pending intent
         * targets this same service class.
         */
        private final PendingIntent alarmIntent;
        private final AlarmManager alarmManager;
        private boolean wearOsBugFix;
        /**
         * Minute value, plus one, for which an alarm clock was last set; onTimeTick sets at most
         * one alarm per value.
         */
        private int lastAlarmMinute;
        /**
         * Day of the year when onDraw last computed sunrise and sunset; 0 never matches
         * Calendar.DAY_OF_YEAR, which starts at 1, so the first automatic-theme minute computes
         * them.
         */
        private int lastDayOfYear;

        /**
         * The complication arrays are sized by the number of ids and indexed by the id itself,
         * which works because the ids are 0 and 1. The light and day typefaces are both the bold
         * italic face, and the hour and minute typefaces both the bold face, of the same font.
         */
        public SunriseEngine() {
            this.handler = new EngineHandler(this);

            Typeface font = getResources().getFont(R.font.oswald);
            this.lightTypeface = Typeface.create(font, Typeface.BOLD_ITALIC);
            this.dayTypeface = Typeface.create(font, Typeface.BOLD_ITALIC);
            this.hourTypeface = Typeface.create(font, Typeface.BOLD);
            this.minuteTypeface = Typeface.create(font, Typeface.BOLD);

            this.lastMinute = -1;
            this.complicationValues = new float[DynamicSunriseWatchApp.complicationIds.length];
            this.complicationTexts = new String[DynamicSunriseWatchApp.complicationIds.length];
            this.complicationTitles = new String[DynamicSunriseWatchApp.complicationIds.length];
            this.complicationIcons = new Icon[DynamicSunriseWatchApp.complicationIds.length];
            this.complicationIconResIds = new int[DynamicSunriseWatchApp.complicationIds.length];
            this.complicationIconKeys = new String[DynamicSunriseWatchApp.complicationIds.length];
            this.complicationIconPrefKeys = new String[DynamicSunriseWatchApp.complicationIds.length];
            this.complicationBitmaps = new Bitmap[DynamicSunriseWatchApp.complicationIds.length];
            this.locationPending = false;
            this.sunTimesEnabled = true;

            // used to schedule ticks as a workaround for the january Wear OS 3.2 bug
            alarmIntent = PendingIntent.getService(DynamicSunriseWatchApp.this, 1, new Intent(DynamicSunriseWatchApp.this, DynamicSunriseWatchApp.class), PendingIntent.FLAG_IMMUTABLE);
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Evaluated once per engine. It requires Android 11 (R) or later and a security patch
            // string starting with the checked prefix. Only then does the ambient path in
            // onTimeTick set alarm clocks.
            wearOsBugFix = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SECURITY_PATCH.startsWith("2022");
        }

        @Override
        public void onDestroy() {
            // Pending ticks and location updates are removed so neither calls into this engine.
            // The provider receiver is unregistered at most once.
            handler.removeMessages(0);
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            if (providerReceiverRegistered) {
                providerReceiverRegistered = false;
                unregisterReceiver(providerReceiver);
            }
            super.onDestroy();
        }

        /**
         * Every paint made here gets anti-aliasing and a 6 px black shadow; stroke paints also use
         * FILL_AND_STROKE at width 3, which thickens the glyphs. updateStrokes later changes the
         * style and width of hourPaint and minutePaint.
         */
        public final Paint createPaint(int color, Typeface typeface, boolean isStroke) {
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setTypeface(typeface);
            paint.setAntiAlias(true);
            paint.setShadowLayer(6f, 0, 0, Color.BLACK);

            if (isStroke) {
                paint.setStrokeWidth(3);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }

            return paint;
        }

        /**
         * The order matters: calendar, colours and preferences must exist before applyTheme,
         * because updateSunPhase reads the calendar and the saved theme defaults to
         * primaryColors[0]; the theme index must be set before the paints below read
         * primaryColors[themeIndex].
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Sets locationEnabled before loadPreferences can reach requestLocation, which returns
            // early when no provider is enabled.
            checkLocationProviders();

            if (!providerReceiverRegistered) {
                providerReceiverRegistered = true;
                registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            }

            // Must be assigned before loadPreferences; onLocationChanged and updateComplication
            // write to the same preferences.
            preferences = getApplicationContext().getSharedPreferences(
                    getString(R.string.complication_preference_file_key),
                    Context.MODE_PRIVATE);

            DynamicSunriseWatchApp app = DynamicSunriseWatchApp.this;
            setWatchFaceStyle(new WatchFaceStyle(new ComponentName(app, app.getClass()), -1, true));

            calendar = Calendar.getInstance();

            loadColors(getApplicationContext());
            loadPreferences();

            // initializes the background and switches bitmaps based on the stored color theme
            applyTheme(true);

            //background paint color
            backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.BLACK);

            // Decoded at full size; onSurfaceChanged divides the surface width by its width to get
            // the shared scale, and only then resizes it.
            textureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture1);

            locationIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.location_unknown);
            sunriseIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.sunrise50);
            sunsetIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.sunset50);

            shadowPaint = new Paint();
            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setAlpha(150);
            shadowPaint.setAntiAlias(true);

            strokePaint = new Paint();
            strokePaint.setColor(primaryColors[themeIndex]);
            strokePaint.setAlpha(150);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3);
            strokePaint.setAntiAlias(true);

            whiteColor = Color.WHITE;
            backgroundColor = Color.parseColor("#000000");

            handPaint = new Paint();
            handPaint.setColor(whiteColor);
            handPaint.setAntiAlias(true);
            handPaint.setFilterBitmap(true);
            // Decoded unscaled here and resized by the shared scale in the first onSurfaceChanged.
            nutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nut);

            // Positions are offsets from the surface centre in a 450 px reference layout,
            // multiplied once by width / 450 and truncated in onSurfaceChanged; on a 390 px
            // surface hourPosition becomes (-170, 60). Both coordinates use the horizontal factor.
            hourPosition = new PointF(-196.5f, 69.5f);
            minutePosition = new PointF(40.5f, 69.5f);
            // Its y is measured from the top edge, not from centerY, when drawBackground places
            // the location icon; sunriseIconPosition.y is used the same way in onDraw.
            locationIconPosition = new PointF(0, 64f);
            complicationTextPosition = new PointF(116f, 81f);
            complicationBottomPosition = new PointF(0, 156f);
            dateMonthPosition = new PointF(-104f, 156f);
            dateDayPosition = new PointF(12f, 179f);
            sunriseTextPosition = new PointF(58f, -81f);
            sunsetBottomPosition = new PointF(0, 156f);
            sunriseIconPosition = new PointF(46f, 69.5f);
            sunsetIconPosition = new PointF(-116f, 116f);

            // hour_text_color feeds both the outlined time paints and the paints that build the
            // textured digits.
            int white = ContextCompat.getColor(getApplicationContext(), R.color.hour_text_color);
            int primary = primaryColors[themeIndex];

            hourPaint = createPaint(white, hourTypeface, true);
            minutePaint = createPaint(white, hourTypeface, true);
            dateMonthPaint = createPaint(primary, lightTypeface, false);
            dateDayPaint = createPaint(primary, dayTypeface, true);
            hourTextPaint = createPaint(white, hourTypeface, true);
            minuteTextPaint = createPaint(white, hourTypeface, true);
            currentDate = new Date();

            int secondary = secondaryColors[themeIndex];
            int primaryColor = primaryColors[themeIndex];
            sunriseTextPaint = createPaint(secondary, minuteTypeface, false);
            smallSunriseTextPaint = createPaint(secondary, minuteTypeface, false);

            complicationPaint = createPaint(primaryColor, minuteTypeface, false);
            // Starts in the third theme's primary colour; updatePaints switches it to the current
            // theme once the sunrise and sunset mode is selected.
            sunsetTextPaint = createPaint(primaryColors[2], minuteTypeface, false);

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);

            // Latest data per slot, filled by onComplicationDataUpdate and read by
            // updateComplication and onTapCommand.
            complicationData = new SparseArray<>(complicationIds.length);

            // Each slot gets its own drawable object inflated from the same style resource, with
            // the application context set on it.
            ComplicationDrawable leftComplicationDrawable =
                    (ComplicationDrawable) getDrawable(R.drawable.custom_complication_styles);
            leftComplicationDrawable.setContext(getApplicationContext());

            ComplicationDrawable rightComplicationDrawable =
                    (ComplicationDrawable) getDrawable(R.drawable.custom_complication_styles);
            rightComplicationDrawable.setContext(getApplicationContext());

            complicationDrawables = new SparseArray<>(complicationIds.length);

            // Keyed by complication id so the loops over complicationIds in onAmbientModeChanged,
            // onPropertiesChanged and onTapCommand find a drawable for each id.
            complicationDrawables.put(0, leftComplicationDrawable);
            complicationDrawables.put(1, rightComplicationDrawable);

            // Tells the framework which slot ids this face shows; data for them then arrives
            // through onComplicationDataUpdate.
            setActiveComplications(complicationIds);

            // Set after the paints are created; their mode-specific colours are applied later by
            // updateStrokes, which calls updatePaints.
            displayMode = 1;
        }

        /**
         * Chooses themeIndex and makes sure its bitmaps are loaded. With the automatic theme the
         * sun phase index decides: index 0 gives theme 0, index 2 gives theme 2 and anything else
         * theme 1. Otherwise the saved colour is matched against primaryColors, and a colour
         * matching none leaves the index unchanged. Paint colours are not touched, so callers
         * follow with updateStrokes.
         */
        public final void applyTheme(boolean includeSunPhaseUpdate) {
            if (includeSunPhaseUpdate) {
                this.updateSunPhase();
            }

            if (autoColorTheme) {
                switch (ComplicationTypes.toIndex(sunPhase)) {
                    case 0:
                        themeIndex = 0;
                        break;
                    case 2:
                        themeIndex = 2;
                        break;
                    default:
                        themeIndex = 1;
                        break;
                }
            } else {
                if (savedColorTheme == primaryColors[0]) {
                    themeIndex = 0;
                } else if (savedColorTheme == primaryColors[1]) {
                    themeIndex = 1;
                } else if (savedColorTheme == primaryColors[2]) {
                    themeIndex = 2;
                }
            }
            loadBitmaps(primaryColors[themeIndex], getApplicationContext());
        }

        /**
         * Removing pending ticks first keeps at most one tick chain running; a second chain would
         * redraw twice per second. The immediate message starts a chain that handleMessage then
         * keeps going.
         */
        public final void scheduleRedraw() {
            handler.removeMessages(0);
            if (isVisible() && !ambientMode) {
                handler.sendEmptyMessage(0);
            }
        }

        /**
         * Switches the hour and minute paints between outline and fill through updateStrokes,
         * passes the mode to both slot drawables, and starts or stops the tick loop.
         */
        @Override
        public final void onAmbientModeChanged(boolean inAmbientMode) {
            this.ambientMode = inAmbientMode;

            updateStrokes();

            for (int id : complicationIds) {
                ComplicationDrawable complicationDrawable = complicationDrawables.get(id);
                complicationDrawable.setInAmbientMode(ambientMode);
            }
            scheduleRedraw();
        }

        /**
         * Copies the screen flags that drawBackground checks and forwards them to each slot
         * drawable that exists; a missing drawable is skipped.
         */
        @Override
        public final void onPropertiesChanged(Bundle properties) {
            this.lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
            this.burnInProtection = properties.getBoolean("burn_in_protection", false);

            for (int id : complicationIds) {
                ComplicationDrawable complicationDrawable = complicationDrawables.get(id);
                if(complicationDrawable != null) {
                    complicationDrawable.setLowBitAmbient(lowBitAmbient);
                    complicationDrawable.setBurnInProtection(burnInProtection);
                }
            }
        }

        /**
         * Only tap type 2 is acted on; every other type just falls through to the redraw. A tap on
         * the digital time cycles the display mode, and any other tap is offered to the
         * complications.
         */
        @Override
        public final void onTapCommand(int tapType, int x, int y) {
            if (tapType == 2) {
                boolean hourClicked = false;
                // hourRect is normally built with top greater than bottom, so the test reads y
                // between bottom and top. When the rect has zero height, a box one line height
                // tall around the digital baseline and 80 px either side of centre is used; with
                // centerX 195, centerY 195, offset 20 and line height 40 that is x 115 to 275 and
                // y 175 to 215.
                if(hourRect.bottom != hourRect.top) {
                    hourClicked = (y >= hourRect.bottom && y <= hourRect.top && x >= hourRect.left && x <= hourRect.right);
                } else {
                    float basis = centerY + digitalYOffset;
                    float offset = digitalLineHeight / 2.0f;
                    int centerXInt = (int) centerX;
                    hourClicked = (y >= (int) (basis - offset) && y <= (int) (basis + offset) && x >= centerXInt - 80 && x <= centerXInt + 80);
                }

                if(hourClicked) {
                    // change display mode
                    displayMode = DisplayModes.next(displayMode);
                    // Raw mode 3 is skipped with one more step when the third screen is disabled
                    // in the preferences; loadPreferences does the same if it finds the face
                    // already in mode 3.
                    if(displayMode == 3 && !thirdScreenEnabled) {
                        displayMode = DisplayModes.next(displayMode);
                    }
                    // Recolours the paints for the new mode; stroke styles and widths stay as they
                    // are until updateStrokes runs.
                    updatePaints();
                } else {
                    // a complication could have been clicked
                    for (int i = complicationIds.length - 1; i >= 0; --i) {
                        int id = complicationIds[i];
                        ComplicationData complicationData = this.complicationData.get(id);
                        // Complications are checked from the last id down. Only data whose type
                        // is 6 or 7 gets the tap, and a consumed tap returns without a redraw.
                        if (complicationData != null && (complicationData.type == 6 || complicationData.type == 7)) {
                            // onTap reports whether the drawable took the tap; if it did, the
                            // method returns without redrawing.
                            if (complicationDrawables.get(id).onTap(x, y)) {
                                return;
                            }
                        }
                    }
                }
            }
            // Redraws after a mode change, an unconsumed tap or any other tap type.
            invalidate();
        }

        /**
         * Keeps the raw data for updateComplication, which turns it into text and icons on each
         * draw, and also hands it to the slot's drawable, which draws icon data itself.
         */
        @Override
        public final void onComplicationDataUpdate(int watchFaceComplicationId, ComplicationData data) {
            complicationData.put(watchFaceComplicationId, data);

            ComplicationDrawable complicationDrawable = complicationDrawables.get(watchFaceComplicationId);
            complicationDrawable.setComplicationData(data);

            invalidate();
        }

        @Override
        public final void onInterruptionFilterChanged(int interruptionFilter) {
            // Only INTERRUPTION_FILTER_NONE counts as do-not-disturb here. Hands drop to alpha
            // 100, and a redraw happens only when the state flips.
            boolean dndActive = interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE;

            if (this.dndActive != dndActive) {
                this.dndActive = dndActive;
                handPaint.setAlpha(dndActive ? 100 : 255);
                invalidate();
            }
        }

        @Override
        public final void onTimeTick() {
            // invalidate() runs before the alarm code, so the tick is handled even if scheduling
            // fails. Failures are only logged.
            invalidate();

            try {
                if(wearOsBugFix) {
                    if (ambientMode) {
                        // Example: at 10:15:42 minute becomes 16 and second 42, so an alarm clock
                        // is set 18,000 ms from now, about 10:16:00. minute reaches 60 at 59
                        // minutes past; it only marks which minute already has an alarm and is
                        // never used as a time.
                        LocalDateTime nowTime = LocalDateTime.now();
                        int second = nowTime.getSecond();
                        int minute = nowTime.getMinute() + 1;

                        if(lastAlarmMinute != minute) {
                            lastAlarmMinute = minute;
                            long nextTriggerTime = System.currentTimeMillis() + 1000L * (60 - second);
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextTriggerTime, alarmIntent), alarmIntent);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("DynamicSunriseWatchApp", "Error while handling january Wear OS 3.2 bug", e);
            }
        }

        /**
         * With the automatic theme on, once per minute it requests a location if none is known and
         * a provider is enabled, recomputes sunrise and sunset once per day and reapplies the
         * theme when the sun phase changed. It then draws the layers for the mode index. Indexes 0
         * and 1 end with the date unless complication 0 drew something in the same bottom area;
         * index 2 and any other index return without the date.
         */
        @Override
        public final void onDraw(Canvas canvas) {
            long currentTimeMillis = System.currentTimeMillis();
            calendar.setTimeInMillis(currentTimeMillis);

            if(autoColorTheme) {
                int minute = calendar.get(Calendar.MINUTE);
                if (lastMinute != minute) {
                    lastMinute = minute;

                    if(autoColorTheme && sunTimesEnabled && location == null && locationEnabled) {
                        requestLocation();
                    }

                    // Sun times depend on the date, so they are recomputed only when the day of
                    // the year changes.
                    int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                    if (lastDayOfYear != dayOfYear) {
                        lastDayOfYear = dayOfYear;
                        updateSunriseSunset();
                    }

                    // updateSunPhase returns true only when the phase changed and has already
                    // stored the new phase, so applyTheme is called without repeating it and
                    // updateStrokes recolours the paints for the new theme.
                    if(updateSunPhase()) {
                        applyTheme(false);
                        updateStrokes();
                    }
                }
            }

            switch (ComplicationTypes.toIndex(displayMode)) {
                case 0: // hands drawn over the digital time
                    drawBackground(canvas);
                    drawDigitalTime(canvas);
                    drawHands(canvas);
                    drawComplication1(canvas);
                    // drawComplication0 returns true when it drew an icon or text; returning here
                    // skips drawDate, whose text would sit in the same place.
                    if(drawComplication0(canvas, currentTimeMillis)) return;
                    break;
                case 1: // digital time drawn over the hands
                    drawBackground(canvas);
                    drawHands(canvas);
                    drawDigitalTime(canvas);
                    drawComplication1(canvas);
                    if(drawComplication0(canvas, currentTimeMillis)) return;
                    break;
                case 2: // sunrise sunset
                    drawBackground(canvas);
                    drawHands(canvas);
                    drawDigitalTime(canvas);
                    // The sunrise and sunset text and icons are drawn only in interactive mode;
                    // ambient shows only background, hands and time.
                    if(!ambientMode) {
                        currentDate.setTime(currentTimeMillis);

                        float leadingUp;
                        float textWidth;
                        float textX;
                        float textY;
                        Paint.FontMetrics fontMetrics;

                        // Padding is 5 percent of the scaled complication text x offset: 116 in
                        // the reference layout gives 5.8 px, and 100 on a 390 px surface gives 5
                        // px.
                        float padding = complicationTextPosition.x * 0.05f;
                        fontMetrics = sunriseTextPaint.getFontMetrics();
                        // fontMetrics.top is negative and bottom positive, so leading - (bottom +
                        // top) is the extent above the baseline minus the extent below it; with
                        // top -40, bottom 10 and leading 0 that is 30, and 25 after padding 5.
                        // drawTextBackground uses it as the box height above the baseline.
                        leadingUp = fontMetrics.leading - (fontMetrics.bottom + fontMetrics.top) - padding; // padding is just to avoid clipping
                        textWidth = sunriseTextPaint.measureText(sunriseTime);
                        textX = centerX + sunriseTextPosition.x;
                        textY = centerY + sunriseTextPosition.y;
                        drawTextBackground(canvas, textX, textX, textY, leadingUp, textWidth, padding, false);
                        canvas.drawText(sunriseTime, textX, textY, sunriseTextPaint);

                        // The sunrise icon is centred horizontally on centerX plus its x offset,
                        // while its y offset is taken from the top edge rather than from centerY.
                        int left = (int) centerX + (int) sunriseIconPosition.x - sunriseIcon.getIntrinsicWidth() / 2;
                        int top = (int) sunriseIconPosition.y - sunriseIcon.getIntrinsicHeight() / 2;
                        int right = (int) centerX + (int) sunriseIconPosition.x + sunriseIcon.getIntrinsicWidth() / 2;
                        int bottom = (int) sunriseIconPosition.y + sunriseIcon.getIntrinsicHeight() / 2;

                        float dw = sunriseIcon.getIntrinsicWidth();
                        float dh = sunriseIcon.getIntrinsicHeight();
                        // A theme-coloured ring and then a translucent black disc go down first so
                        // the icon drawn after them sits on top; the radius is half the icon
                        // height plus padding.
                        canvas.drawCircle(left + dw / 2, top + dh / 2, dh / 2 + padding, strokePaint);
                        canvas.drawCircle(left + dw / 2, top + dh / 2, dh / 2 + padding, shadowPaint);

                        sunriseIcon.setBounds(left, top, right, bottom);
                        sunriseIcon.setTint(secondaryColors[themeIndex]);
                        sunriseIcon.draw(canvas);

                        fontMetrics = sunsetTextPaint.getFontMetrics();
                        leadingUp = fontMetrics.leading - (fontMetrics.bottom + fontMetrics.top) - padding; // padding is just to avoid clipping
                        textWidth = sunsetTextPaint.measureText(sunsetTime);
                        // The sunset text is centred on centerX and nudged right by the padding,
                        // then drawn below the centre with its background extended to the right
                        // and downward.
                        textX = centerX + padding - textWidth / 2f;
                        textY = centerY + sunsetBottomPosition.y;
                        drawTextBackground(canvas, textX, textX, textY, leadingUp, textWidth, padding, true);
                        canvas.drawText(sunsetTime, textX, textY, sunsetTextPaint);

                        left = (int) centerX + (int) sunsetIconPosition.x - sunsetIcon.getIntrinsicWidth() / 2;
                        top = (int) centerY + (int) sunsetIconPosition.y - sunsetIcon.getIntrinsicHeight() / 2;
                        right = (int) centerX + (int) sunsetIconPosition.x + sunsetIcon.getIntrinsicWidth() / 2;
                        bottom = (int) centerY + (int) sunsetIconPosition.y + sunsetIcon.getIntrinsicHeight() / 2;

                        dw = sunsetIcon.getIntrinsicWidth();
                        dh = sunsetIcon.getIntrinsicHeight();
                        canvas.drawCircle(left + dw / 2f, top + dh / 2f, dh / 2f + padding * 1.5f, strokePaint);
                        canvas.drawCircle(left + dw / 2f, top + dh / 2f, dh / 2f + padding * 1.5f, shadowPaint);

                        sunsetIcon.setBounds(left, top, right, bottom);
                        sunsetIcon.setTint(primaryColors[themeIndex]);
                        sunsetIcon.draw(canvas);
                    }
                    // Returning here means drawDate is never reached in the sunrise and sunset
                    // mode.
                    return;
                default:
                    // Any other mode index draws nothing, not even the background.
                    return;
            }

            drawDate(canvas, currentTimeMillis);
        }

        /**
         * Ambient with low-bit or burn-in protection gets plain black; other ambient gets black
         * plus the ambient minute index; interactive layers background, seconds index and minutes
         * index, then the location icon while a location request is pending. The bitmaps are drawn
         * at the origin without further scaling.
         */
        public final void drawBackground(Canvas canvas) {
            if (ambientMode && (lowBitAmbient || burnInProtection)) {
                canvas.drawColor(Color.BLACK);
            } else if (ambientMode) {
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(indexMinutesAmbientBitmaps[themeIndex], 0, 0, backgroundPaint);
            } else {
                canvas.drawColor(backgroundColor);
                canvas.drawBitmap(backgrounds[themeIndex], 0, 0, backgroundPaint);
                canvas.drawBitmap(indexSecondsBitmaps[themeIndex], 0, 0, backgroundPaint);
                canvas.drawBitmap(indexMinutesBitmaps[themeIndex], 0, 0, backgroundPaint);

                if (locationPending) {
                    // draw location unknown icon
                    int left = (int) centerX - locationIcon.getIntrinsicWidth() / 2;
                    int top = (int) locationIconPosition.y - locationIcon.getIntrinsicHeight() / 2;
                    int right = (int) centerX + locationIcon.getIntrinsicWidth() / 2;
                    int bottom = (int) locationIconPosition.y + locationIcon.getIntrinsicHeight() / 2;
                    locationIcon.setBounds(left, top, right, bottom);
                    locationIcon.setTint(secondaryColors[themeIndex]);
                    locationIcon.draw(canvas);
                }
            }
        }

        /**
         * At 3:30:15.5 the second hand turns 15.5 * 6 = 93 degrees, the minute hand 30 * 6 = 180
         * and the hour hand 30 / 2 + 3 * 30 = 105. Calendar.HOUR runs 0 to 11, and the minute
         * angle ignores seconds, so that hand moves in whole-minute steps.
         */
        public final void drawHands(Canvas canvas) {
            /*
             * These calculations reflect the rotation in degrees per unit of time, e.g.,
             * 360 / 60 = 6 and 360 / 12 = 30.
             */
            float secondsRotation = calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND) / 1000f;
            float secondRot = secondsRotation * 6f;
            float minuteRot = calendar.get(Calendar.MINUTE) * 6f;
            float hourRot = calendar.get(Calendar.MINUTE) / 2f + calendar.get(Calendar.HOUR) * 30;

            /*
             * Save the canvas state before we can begin to rotate it.
             */
            canvas.save();

            canvas.rotate(hourRot, centerX, centerY);
            canvas.drawBitmap(hourHandBitmaps[themeIndex], 0, 0, handPaint);
            // Each rotation is relative to the previous one, so rotating by minuteRot - hourRot
            // leaves the canvas turned by minuteRot in total, and the second hand likewise ends at
            // secondRot. The nut is centred on the pivot, so the leftover rotation does not move
            // it.
            canvas.rotate(minuteRot - hourRot, centerX, centerY);
            canvas.drawBitmap(minuteHandBitmaps[themeIndex], 0, 0, handPaint);

            if (!ambientMode) {
                canvas.rotate(secondRot - minuteRot, centerX, centerY);
                canvas.drawBitmap(secondHandBitmaps[themeIndex], 0, 0, handPaint);
            }

            canvas.drawBitmap(nutBitmap, centerX - nutBitmap.getWidth() / 2, centerY - nutBitmap.getHeight() / 2, handPaint);

            /*
             * Restore the canvas' original orientation.
             */
            canvas.restore();
        }

        /**
         * Always draws the outlined hour and minute as two-digit 24-hour text from HOUR_OF_DAY. In
         * interactive mode it overlays the textured digit bitmaps: the tens digit at the origin
         * and the units digit shifted right by the measured width of the tens digit. At 14:07 the
         * hour uses digits 1 and 4 and the minute 0 and 7.
         */
        public final void drawDigitalTime(Canvas canvas) {
            String hourText = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
            String minuteText = String.format("%02d", calendar.get(Calendar.MINUTE));
            canvas.drawText(hourText, centerX + hourPosition.x, centerY + hourPosition.y, hourPaint);
            canvas.drawText(minuteText, centerX + minutePosition.x, centerY + minutePosition.y, minutePaint);

            if (!ambientMode) {
                // textured digits drawn on top of the outlined time
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int[] hourDigits = {hour / 10, hour % 10};
                int minute = calendar.get(Calendar.MINUTE);
                int[] minuteDigits = {minute / 10, minute % 10};

                canvas.drawBitmap(hourDigitBitmaps[hourDigits[0]], 0, 0, hourTextPaint);
                float hourOffset = hourTextPaint.measureText(String.valueOf(hourDigits[0]));
                canvas.drawBitmap(hourDigitBitmaps[hourDigits[1]], hourOffset, 0, hourTextPaint);

                canvas.drawBitmap(minuteDigitBitmaps[minuteDigits[0]], 0, 0, minuteTextPaint);
                float minuteOffset = minuteTextPaint.measureText(String.valueOf(minuteDigits[0]));
                canvas.drawBitmap(minuteDigitBitmaps[minuteDigits[1]], minuteOffset, 0, minuteTextPaint);
            }
        }

        /**
         * The pattern "MMM,d" gives text such as "Mar,5"; splitting on the comma puts the month
         * abbreviation at the month position and the day number at the day position. dateFormat is
         * created in onVisibilityChanged, so this relies on the face having become visible first.
         */
        public final void drawDate(Canvas canvas, long currentTimeMillis) {
            if (!ambientMode) {
                currentDate.setTime(currentTimeMillis);
                String[] splitted = dateFormat.format(currentDate).split(",");

                String text = splitted[0];
                canvas.drawText(text, centerX + dateMonthPosition.x, centerY + dateMonthPosition.y, dateMonthPaint);

                text = splitted[1];
                canvas.drawText(text, centerX + dateDayPosition.x, centerY + dateDayPosition.y, dateDayPaint);
            }
        }

        /**
         * Does nothing unless the automatic theme and sun times are on. A change of default time
         * zone since the last call forces a new fix; otherwise a known location only refreshes
         * sunrise and sunset. A fix also needs an enabled provider and the fine location
         * permission. locationPending stays true until onLocationChanged clears it, showing the
         * location icon meanwhile.
         */
        public final void requestLocation() {
            if(!autoColorTheme || !sunTimesEnabled) return;

            boolean forceResampling = false;

            // check if the timezone has changed
            String newTimeZoneId = TimeZone.getDefault().getID();
            if (!newTimeZoneId.equals(timeZoneId)) {
                timeZoneId = newTimeZoneId;
                forceResampling = true;
            }

            if(location != null && !forceResampling) {
                updateSunriseSunset();
                return;
            }

            if(!locationEnabled) return;

            if(ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
                return;
            }

            locationPending = true;

            try {
                LocationManager locationManager =
                        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (!gpsEnabled && !networkEnabled) {
                        // no location provider is enabled
                        Log.d("DynamicSunriseWatchApp", "no location provider is enabled.");
                    } else {
                        // Network is tried before GPS, each registering updates at least 60 s and
                        // 10 m apart and taking the provider's last known location as an immediate
                        // value. GPS is skipped when the network gave a location and no resample
                        // is forced; when forced, both providers register and the GPS last known
                        // location replaces the network one.
                        if (networkEnabled && (location == null || forceResampling)) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    60000,
                                    10, this);

                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }

                        if (gpsEnabled && (location == null || forceResampling)) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    60000,
                                    10, this);

                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Stores each fix as latitude, longitude and the time zone id of the request, which
         * loadPreferences reads back when the automatic theme is switched on without a location.
         * commit writes synchronously before sun times, the pending flag and the theme are
         * updated.
         */
        @Override
        public final void onLocationChanged(Location location) {
            this.location = location;

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(
                    DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.stored_latitude),
                    String.valueOf(location.getLatitude())
            );

            editor.putString(
                    DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.stored_longitude),
                    String.valueOf(location.getLongitude())
            );

            editor.putString(
                    DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.stored_timezoneId),
                    timeZoneId
            );

            editor.commit();

            updateSunriseSunset();

            locationPending = false;

            if(updateSunPhase()) {
                applyTheme(false);
                updateStrokes();
            }
        }

        /**
         * On becoming visible it rereads preferences, reapplies theme and paints, registers the
         * time zone receiver once, moves the calendar to the current zone and creates the date
         * format bound to it. On hiding it unregisters the receiver. In both cases scheduleRedraw
         * starts or stops the tick loop.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                loadPreferences();
                applyTheme(true);
                updateStrokes();

                if (!timeZoneReceiverRegistered) {
                    timeZoneReceiverRegistered = true;
                    IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                    DynamicSunriseWatchApp.this.registerReceiver(timeZoneReceiver, filter);
                }
                calendar.setTimeZone(TimeZone.getDefault());

                dateFormat = new SimpleDateFormat("MMM,d", Locale.getDefault());
                dateFormat.setCalendar(calendar);

                DateFormat.getDateFormat(DynamicSunriseWatchApp.this).setCalendar(calendar);

                invalidate();
            } else {
                if (timeZoneReceiverRegistered) {
                    timeZoneReceiverRegistered = false;
                    DynamicSunriseWatchApp.this.unregisterReceiver(timeZoneReceiver);
                }
            }

            /* Check and trigger whether or not timer should be running (only in active mode). */
            scheduleRedraw();
        }


        /**
         * Fills the text shape with the texture: the texture is drawn first, then DST_IN with the
         * text bitmap keeps texture pixels only where the text has alpha, weighted by that alpha.
         * The transfer mode is cleared afterwards because the same paint later draws the digit
         * bitmaps in drawDigitalTime and must draw normally there.
         */
        public final Bitmap applyMask(Bitmap textBitmap, Paint paint) {
            Bitmap destination = Bitmap.createBitmap(textBitmap.getWidth(), textBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(destination);
            canvas2.drawBitmap(textureBitmap, 0, 0, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas2.drawBitmap(textBitmap, 0, 0, paint);
            paint.setXfermode(null);
            return destination;
        }

        /**
         * Renders text onto a transparent bitmap of the given size at the centre plus the offset,
         * the same place drawDigitalTime draws the outlined digits, so the textured copy lines up
         * when drawn at the origin.
         */
        public final Bitmap createTextBitmap(int width, int height, String text, float x, float y, Paint paint) {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawText(text, centerX + x, centerY + y, paint);
            return b;
        }

        /**
         * Sets the text sizes of the outlined time, date and complication paints, then builds the
         * tap and bounds rectangles from the shared centre as it stands at this call.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Load resources that have alternate values for round watches.
            Resources resources = DynamicSunriseWatchApp.this.getResources();
            digitalLineHeight = resources.getDimension(R.dimen.digital_line_height);
            digitalYOffset = resources.getDimension(R.dimen.digital_y_offset);
            resources.getDimension(insets.isRound() ? R.dimen.digital_x_offset_round : R.dimen.digital_x_offset);

            dateMonthPaint.setTextSize(resources.getDimension(R.dimen.digital_date_month_text_size));
            dateDayPaint.setTextSize(resources.getDimension(R.dimen.digital_date_day_text_size));
            hourPaint.setTextSize(resources.getDimension(R.dimen.digital_hour_size));
            minutePaint.setTextSize(resources.getDimension(R.dimen.digital_minute_size));
            sunriseTextPaint.setTextSize(resources.getDimension(R.dimen.complication_text_size));
            smallSunriseTextPaint.setTextSize(resources.getDimension(R.dimen.complication_text_size_small));
            complicationPaint.setTextSize(resources.getDimension(R.dimen.complication_text_size_large));
            sunsetTextPaint.setTextSize(resources.getDimension(R.dimen.complication_text_size_large));

            // The rect is built upside down: top is one line height below the digital baseline and
            // bottom is two line heights above it, so top > bottom. The tap test in onTapCommand
            // compares y against bottom..top in that reversed order. Example: centerY 225, offset
            // 20, line height 40 gives top 285 and bottom 165.
            hourRect = new Rect((int) centerX - 100, (int) (centerY + digitalYOffset + digitalLineHeight), (int) centerX + 100, (int) (centerY + digitalYOffset - 2 * digitalLineHeight));
            // An 80 by 80 px box starting 80 px below the centre, used as the bounds of icon
            // complications in drawComplication0; with centre (195, 195) it spans left 155, top
            // 275, right 235, bottom 355.
            complicationRect = new Rect((int) centerX - 40, (int) (centerY + 80), (int) centerX + 40, (int) (centerY + 160));
        }

        @Override
        public void onSurfaceChanged(
                SurfaceHolder holder,
                int format,
                int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);

            centerX = width / 2f;
            centerY = height / 2f;

            // scale maps the unscaled texture width onto the surface width, so this must run
            // before textureBitmap is rescaled below. Example: a 450 px texture on a 390 px
            // surface gives 0.8667, and every themed bitmap shrinks by that factor.
            // Only the first surface change sees the unscaled texture; later ones keep the scale
            // and the already scaled nut and texture.
            boolean firstSurface = !scaled;
            if (firstSurface) {
                scale = ((float) width) / (float) textureBitmap.getWidth();
            }

            // Positions use their own factor against the 450 px reference width, separate from the
            // texture-based scale.
            float xScale = ((float) width) / (float) 450;

            hourPosition = scalePoint(hourPosition, xScale);
            minutePosition = scalePoint(minutePosition, xScale);
            locationIconPosition = scalePoint(locationIconPosition, xScale);
            complicationTextPosition = scalePoint(complicationTextPosition, xScale);
            complicationBottomPosition = scalePoint(complicationBottomPosition, xScale);
            dateMonthPosition = scalePoint(dateMonthPosition, xScale);
            dateDayPosition = scalePoint(dateDayPosition, xScale);
            sunriseTextPosition = scalePoint(sunriseTextPosition, xScale);
            sunsetBottomPosition = scalePoint(sunsetBottomPosition, xScale);
            sunriseIconPosition = scalePoint(sunriseIconPosition, xScale);
            sunsetIconPosition = scalePoint(sunsetIconPosition, xScale);

            // Set after the positions are scaled, because scalePoint returns points unchanged once
            // it is true.
            scaled = true;

            // With scale now known this resizes themes decoded in onCreate, which scaleAllBitmaps
            // skipped while scale was 0.
            scaleAllBitmaps();

            if (firstSurface) {
                nutBitmap = Bitmap.createScaledBitmap(nutBitmap, (int) (nutBitmap.getWidth() * scale), (int) (nutBitmap.getHeight() * scale), true);
                textureBitmap = Bitmap.createScaledBitmap(textureBitmap, (int) (textureBitmap.getWidth() * scale), (int) (textureBitmap.getHeight() * scale), true);
            }

            // The digit paints get their sizes here because the textured digits are rendered with
            // them immediately below.
            Resources resources = DynamicSunriseWatchApp.this.getResources();
            hourTextPaint.setTextSize(resources.getDimension(R.dimen.digital_hour_size));
            minuteTextPaint.setTextSize(resources.getDimension(R.dimen.digital_minute_size));

            // Digits are rendered only outside ambient mode and only into empty slots, so once
            // built they keep the size and positions of the surface change that built them.
            if (!ambientMode) {
                for (int i = 0; i < hourDigitBitmaps.length; ++i) {
                    if (hourDigitBitmaps[i] == null) {
                        hourDigitBitmaps[i] = applyMask(createTextBitmap(width, height, String.valueOf(i), hourPosition.x, hourPosition.y, hourTextPaint), hourTextPaint);
                    }
                }

                for (int i = 0; i < minuteDigitBitmaps.length; ++i) {
                    if (minuteDigitBitmaps[i] == null) {
                        minuteDigitBitmaps[i] = applyMask(createTextBitmap(width, height, String.valueOf(i), minutePosition.x, minutePosition.y, minuteTextPaint), minuteTextPaint);
                    }
                }
            }
        }

        /**
         * Before the first surface change returns a new point scaled and truncated toward zero, so
         * (40.5, 69.5) at 0.8667 becomes (35, 60); afterwards it returns the point unchanged, so
         * repeated surface changes do not compound the factor.
         */
        public final PointF scalePoint(PointF point, float scale) {
            if(!scaled) {
                return new PointF((int) (point.x * scale), (int) (point.y * scale));
            }
            return point;
        }

        /**
         * Sets colours and alphas for the mode index. Index 0 uses theme colours with partly
         * transparent textured digits and tinted icons; index 1 uses grey text, fully opaque
         * digits and untinted icons; index 2 also recolours the sunset text. Any other index only
         * updates the ring colour.
         */
        public final void updatePaints() {
            strokePaint.setColor(primaryColors[themeIndex]);
            strokePaint.setAlpha(150);

            switch (ComplicationTypes.toIndex(displayMode)) {
                case 0:
                    dateMonthPaint.setColor(primaryColors[themeIndex]);
                    dateDayPaint.setColor(primaryColors[themeIndex]);
                    hourTextPaint.setAlpha(150);
                    minuteTextPaint.setAlpha(150);
                    sunriseTextPaint.setColor(secondaryColors[themeIndex]);
                    smallSunriseTextPaint.setColor(secondaryColors[themeIndex]);
                    complicationPaint.setColor(primaryColors[themeIndex]);
                    // SRC_ATOP paints the secondary colour over the icon while keeping its alpha,
                    // so each opaque pixel of a complication icon takes the theme colour.
                    bitmapPaint.setColorFilter(new PorterDuffColorFilter(secondaryColors[themeIndex], PorterDuff.Mode.SRC_ATOP));
                    break;
                case 1:
                    int grey = Color.parseColor("#AFAFAF");
                    dateMonthPaint.setColor(grey);
                    dateDayPaint.setColor(grey);
                    hourTextPaint.setAlpha(255);
                    minuteTextPaint.setAlpha(255);
                    sunriseTextPaint.setColor(grey);
                    smallSunriseTextPaint.setColor(grey);
                    complicationPaint.setColor(grey);
                    bitmapPaint.setColorFilter(null);
                    break;
                case 2: // sunrise sunset
                    sunsetTextPaint.setColor(primaryColors[themeIndex]);
                    hourTextPaint.setAlpha(150);
                    minuteTextPaint.setAlpha(150);
                    sunriseTextPaint.setColor(secondaryColors[themeIndex]);
                    smallSunriseTextPaint.setColor(secondaryColors[themeIndex]);
                    complicationPaint.setColor(primaryColors[themeIndex]);
                    bitmapPaint.setColorFilter(new PorterDuffColorFilter(secondaryColors[themeIndex], PorterDuff.Mode.SRC_ATOP));
                    break;
            }
        }

        /**
         * Ambient mode draws the outlined time as outline only, 4 px wide for mode indexes 0 and 2
         * and 5 px for index 1; an unknown index returns after the style switch but before any
         * width change. Interactive mode fills and strokes both at 3 px. updatePaints runs first
         * so colours follow the same mode.
         */
        public final void updateStrokes() {
            updatePaints();

            float strokeWidth;
            if (ambientMode) {
                hourPaint.setStyle(Paint.Style.STROKE);
                minutePaint.setStyle(Paint.Style.STROKE);

                switch (ComplicationTypes.toIndex(displayMode)) {
                    case 0:
                        strokeWidth = 4;
                        break;
                    case 1:
                        strokeWidth = 5;
                        break;
                    case 2: // sunrise sunset
                        strokeWidth = 4;
                        break;
                    default:
                        return;
                }
                hourPaint.setStrokeWidth(strokeWidth);
            } else {
                hourPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                strokeWidth = 3;
                hourPaint.setStrokeWidth(3);
                minutePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            minutePaint.setStrokeWidth(strokeWidth);
        }

        /**
         * Rereads settings each time the face becomes visible. Missing keys default to no icon
         * keys, the first theme colour, the third screen on and the automatic theme off. Switching
         * the automatic theme on without a location restores the stored latitude, longitude and
         * zone id when all three exist and parse, then calls requestLocation; switching it off
         * only clears the flag.
         */
        public final void loadPreferences() {
            String key = DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.saved_complication_icon_0);
            complicationIconPrefKeys[0] = key;
            complicationIconKeys[0] = preferences.getString(key, null);

            key = DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.saved_complication_icon_1);
            complicationIconPrefKeys[1] = key;
            complicationIconKeys[1] = preferences.getString(key, null);

            key = DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.saved_color_theme);
            savedColorTheme = preferences.getInt(key, primaryColors[0]);

            key = DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.display_third_screen);
            thirdScreenEnabled = preferences.getBoolean(key, true);
            if(displayMode == 3 && !thirdScreenEnabled) {
                displayMode = DisplayModes.next(displayMode);
            }

            key = DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.auto_color_theme);
            boolean flag = preferences.getBoolean(key, false);

            if (autoColorTheme != flag) {
                autoColorTheme = flag;
                if (autoColorTheme) {
                    if (location == null) {
                        key = DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.stored_latitude);
                        String latitude = preferences.getString(key, null);

                        key = DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.stored_longitude);
                        String longitude = preferences.getString(key, null);

                        key = DynamicSunriseWatchApp.this.getApplicationContext().getString(R.string.stored_timezoneId);
                        String timezoneId = preferences.getString(key, null);

                        Location storedLocation = null;
                        if (latitude != null && longitude != null && timezoneId != null) {
                            Location parsedLocation = new Location("STORED_PROVIDER");
                            try {
                                parsedLocation.setLatitude(Double.parseDouble(latitude));
                                parsedLocation.setLongitude(Double.parseDouble(longitude));
                                // Restoring the stored zone id into timeZoneId lets
                                // requestLocation compare it with the device zone and force a
                                // fresh fix when they differ.
                                timeZoneId = TimeZone.getTimeZone(timezoneId).getID();
                                storedLocation = parsedLocation;
                            } catch (Exception ignored) {
                            }
                        }
                        location = storedLocation;
                    }
                    requestLocation();
                }
            }
        }

        /**
         * Recomputes the sunrise and sunset display strings and calendars for the date in calendar
         * at the current location, in the default time zone. Without a location nothing changes,
         * and an exception is only logged.
         */
        public final void updateSunriseSunset() {
            try {
                if (location != null) {
                    com.luckycatlabs.sunrisesunset.dto.Location geoLocation = new com.luckycatlabs.sunrisesunset.dto.Location(location.getLatitude(), location.getLongitude());
                    TimeZone timeZone = TimeZone.getDefault();

                    final SolarEventCalculator sunCalculator = new SolarEventCalculator(geoLocation, timeZone);
                    sunriseTime = sunCalculator.computeSunriseTime(Zenith.OFFICIAL, calendar);
                    sunsetTime = sunCalculator.computeSunsetTime(Zenith.OFFICIAL, calendar);

                    sunriseCalendar = sunCalculator.computeSunriseCalendar(Zenith.OFFICIAL, calendar);
                    sunsetCalendar = sunCalculator.computeSunsetCalendar(Zenith.OFFICIAL, calendar);
                }
            } catch (Exception e) {
                Log.e("DynamicSunriseWatchApp", "updateSunriseSunsetByLocation() error! :" + e);
            }
        }

        /**
         * Returns whether the phase changed, storing the new one. Without sun times it uses fixed
         * hours and sets the display strings to 6:00 and 18:00: hour 14 gives phase 2, hour 22 or
         * 3 gives phase 3. With sunrise 06:40 and sunset 19:10, 09:00 gives 1, 15:00 gives 2, and
         * 20:00 or 05:00 give 3. A time matching no branch keeps the previous phase.
         */
        public final boolean updateSunPhase() {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            int sunPhase = this.sunPhase;
            if (!sunTimesEnabled || sunriseCalendar == null || sunsetCalendar == null) {
                sunriseTime = "6:00";
                sunsetTime = "18:00";

                if(hour >= 6 && hour < 12) {
                    sunPhase = 1;
                } else if(hour >= 12 && hour < 18) {
                    sunPhase = 2;
                } else {
                    sunPhase = 3;
                }
            } else {
                if (calendar.after(sunriseCalendar) && hour < 12) {
                    sunPhase = 1;
                } else if (hour >= 12 && calendar.before(sunsetCalendar)) {
                    sunPhase = 2;
                } else if (calendar.after(sunsetCalendar) || calendar.before(sunriseCalendar)) {
                    sunPhase = 3;
                }
            }

            if(this.sunPhase != sunPhase) {
                this.sunPhase = sunPhase;
                return true;
            }

            return false;
        }

        /**
         * Per-slot derived values indexed by complication id, rewritten by updateComplication on
         * each draw.
         */
        int[] complicationIconResIds;
        float[] complicationValues;
        Icon[] complicationIcons;
        String[] complicationIconKeys, complicationIconPrefKeys, complicationTexts, complicationTitles;
        Bitmap[] complicationBitmaps;

        /**
         * Returns true when it drew something, which makes onDraw skip the date. Icon data, set
         * for types 6 and 7, is drawn by the slot drawable inside complicationRect; otherwise
         * non-empty text is centred at the bottom offset on a rounded background, with the cached
         * icon bitmap to its upper left. Ambient mode, or no icon and empty text, returns false so
         * the date shows.
         */
        public final boolean drawComplication0(Canvas canvas, long currentTimeMillis) {
            updateComplication(0);
            int complicationId = 0;
            if (!ambientMode) {
                if (complicationIcons[0] != null) {
                    ComplicationDrawable complicationDrawable = complicationDrawables.get(complicationId);
                    complicationDrawable.setBounds(complicationRect);
                    complicationDrawable.draw(canvas, currentTimeMillis);
                } else if (complicationTexts[complicationId] != null && !(complicationTexts[complicationId].equals(""))) {
                    float leadingUp;
                    float textWidth;
                    float textX;
                    float textY;
                    Paint.FontMetrics fontMetrics;

                    float padding = complicationTextPosition.x * 0.05f;
                    fontMetrics = complicationPaint.getFontMetrics();
                    leadingUp = fontMetrics.leading - (fontMetrics.bottom + fontMetrics.top) - padding; // padding is just to avoid clipping
                    textWidth = complicationPaint.measureText(complicationTexts[complicationId]);
                    textX = centerX - textWidth / 2;
                    textY = centerY + complicationBottomPosition.y;
                    drawTextBackground(canvas, textX, textX, textY, leadingUp, textWidth, padding, true);
                    canvas.drawText(complicationTexts[complicationId], textX, textY, complicationPaint);

                    if (complicationBitmaps[complicationId] != null) {
                        final Bitmap bitmap = complicationBitmaps[complicationId];

                        float dw = bitmap.getWidth();
                        float dh = bitmap.getHeight();

                        // The icon's top-left sits one and a half icon widths left of the text
                        // start and one and a half heights plus padding above the baseline; a 30
                        // px icon with text at (180, 350) and padding 5 lands at (135, 300).
                        float left = textX - dw * 1.5f;
                        float top = textY - dh * 1.5f - padding;

                        canvas.drawCircle(left + dw / 2, top + dh / 2, dh / 2 + padding * 1.5f, strokePaint);
                        canvas.drawCircle(left + dw / 2, top + dh / 2, dh / 2 + padding * 1.5f, shadowPaint);

                        canvas.drawBitmap(bitmap, left, top, bitmapPaint);
                    }
                } else {
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Types 1, 2 and 10 clear everything; types 3 and 5 take value, short text, title and an
         * icon bitmap; types 6 and 7 keep only an Icon for the drawable. Any other type, or no
         * data for the slot, leaves the previous values.
         */
        public final void updateComplication(int id) {
            ComplicationData cData = complicationData.get(id);

            if (cData != null) {
                // Set primary and secondary text & image from ComplicationData object's fields.
                switch (cData.type) {
                    case 1:
                    case 2:
                    case 10:
                        complicationValues[id] = -1;
                        complicationTexts[id] = "";
                        complicationTitles[id] = "";
                        complicationIcons[id] = null;
                        complicationIconResIds[id] = 0;
                        complicationBitmaps[id] = null;
                        break;
                    case 3:
                    case 5:
                        ComplicationData.checkFieldValidForType("VALUE", cData.type);
                        complicationValues[id] = cData.fields.getFloat("VALUE");
                        complicationTexts[id] = complicationTextToString(cData.getShortText());
                        complicationTitles[id] = complicationTextToString(cData.getShortTitle());
                        complicationIcons[id] = null;

                        Icon complicationIcon = null;
                        int icondId = 0;
                        String iconPackName = null;

                        // The icon comes from the data first, then from
                        // ComplicationConfigActivity's static array, which is also saved as a
                        // "package,resId" key, and last from the key saved earlier; for package p
                        // and resource 42 the key is "p,42".
                        if(cData.getIcon() != null) {
                            complicationIcon = cData.getIcon();
                            icondId = complicationIcon.getResId();
                            iconPackName = complicationIcon.getResPackage();
                        } else {
                            if (ComplicationConfigActivity.complicationIcons[id] != null) {
                                // we read it from the global map
                                complicationIcon = ComplicationConfigActivity.complicationIcons[id];
                                icondId = complicationIcon.getResId();
                                iconPackName = complicationIcon.getResPackage();

                                complicationIconKeys[id] = iconPackName + "," + icondId;

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(complicationIconPrefKeys[id], complicationIconKeys[id]);
                                editor.apply();
                            } else if (complicationIconKeys[id] != null) {
                                String[] splitted = complicationIconKeys[id].split(",");
                                iconPackName = splitted[0];
                                icondId = Integer.parseInt(splitted[1]);
                            }
                        }

                        // icon
                        if (iconPackName != null && icondId > 0 && complicationIconResIds[id] != icondId) {
                            complicationIconResIds[id] = icondId;

                            // cache the icon as a bitmap
                            Drawable iconDrawable = null;
                            Bitmap iconBitmap = null;

                            if (complicationIcon != null) {
                                iconDrawable = complicationIcon.loadDrawable(getApplicationContext());
                            } else {
                                PackageManager packageManager = DynamicSunriseWatchApp.this.getPackageManager();
                                Resources packageResources = null;

                                try {
                                    packageResources = packageManager.getResourcesForApplication(iconPackName);
                                    iconDrawable = packageResources.getDrawable(icondId, null);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Bitmap drawables are used at their own size and untinted; vector
                            // drawables are rendered in grey at 70 percent of intrinsic size, so a
                            // 48 px vector becomes a 33 px bitmap. Any other drawable kind, or a
                            // failed load, leaves the slot without a bitmap.
                            int tintColor = Color.parseColor("#AFAFAF");
                            if(iconDrawable != null) {
                                if(iconDrawable instanceof BitmapDrawable)
                                    iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                                if(iconDrawable instanceof VectorDrawable) {
                                    iconBitmap = Bitmap.createBitmap((int) (iconDrawable.getIntrinsicWidth() * 0.7f),
                                            (int) (iconDrawable.getIntrinsicHeight() * 0.7f), Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(iconBitmap);
                                    iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                    iconDrawable.setTint(tintColor);
                                    iconDrawable.draw(canvas);
                                }
                            }
                            complicationBitmaps[id] = iconBitmap;
                        }
                        break;
                    case 6:
                        // Icon types are drawn by the ComplicationDrawable, so the cached bitmap
                        // and saved key are cleared; resetting the resource id makes a later
                        // switch back to a text type reload its icon.
                        complicationIcons[id] = cData.getIcon();
                        complicationBitmaps[id] = null;
                        complicationIconResIds[id] = 0;
                        complicationIconKeys[id] = null;
                        break;
                    case 7:
                        complicationIcons[id] = cData.getSmallImage();
                        complicationBitmaps[id] = null;
                        complicationIconResIds[id] = 0;
                        complicationIconKeys[id] = null;
                        break;
                }
            }
        }

        /**
         * Records whether GPS or network location is enabled and returns whether that differs from
         * the previous value; with nothing enabled before and GPS now on, it stores true and
         * returns true.
         */
        public final boolean checkLocationProviders() {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            boolean isEnabled = gpsEnabled || networkEnabled;
            boolean changed = locationEnabled != isEnabled;
            locationEnabled = isEnabled;
            return changed;
        }

        /**
         * Places slot 1's text above the centre by the text y offset, choosing x by measured
         * width. With a scaled text x of 100, a width up to 100 starts at centerX + 60, up to 120
         * at centerX + 45, and wider text at centerX + 50 with the smaller paint. The background
         * width always comes from the normal paint's measurement. A cached icon sits left of the
         * text start, above the box.
         */
        public final void drawComplication1(Canvas canvas) {
            updateComplication(1);
            int complicationId = 1;

            float left = 0;
            float top = 0;
            float dw = 0;
            float dh = 0;
            float textX = 0;
            float textY;
            float textWidth;

            float leadingUp;
            Paint.FontMetrics fontMetrics;

            if (!ambientMode && complicationTexts[complicationId] != null && !complicationTexts[complicationId].equals("")) {
                String text = complicationTexts[complicationId];
                textWidth = sunriseTextPaint.measureText(text);

                boolean isSmall = false;
                if (textWidth <= complicationTextPosition.x) {
                    textX = centerX + complicationTextPosition.x * 0.6f;
                } else if(textWidth <= complicationTextPosition.x * 1.2f) {
                    textX = centerX + complicationTextPosition.x * 0.45f;
                } else {
                    isSmall = true;
                    textX = centerX + complicationTextPosition.x * 0.5f;
                }
                textY = centerY - complicationTextPosition.y;

                float padding = complicationTextPosition.x * 0.06f;

                fontMetrics = (isSmall ? smallSunriseTextPaint : sunriseTextPaint).getFontMetrics();
                leadingUp = fontMetrics.leading - (fontMetrics.bottom + fontMetrics.top) - complicationTextPosition.x * 0.05f; // padding is just to avoid clipping

                drawTextBackground(canvas, textX, textX, textY, leadingUp, textWidth, padding, false);
                canvas.drawText(text, textX, textY, isSmall ? smallSunriseTextPaint : sunriseTextPaint);

                if(complicationBitmaps[complicationId] != null) {
                    dw = complicationBitmaps[complicationId].getWidth();
                    dh = complicationBitmaps[complicationId].getHeight();

                    left = textX - dw;
                    top = textY - leadingUp - dh - padding;

                    canvas.drawCircle(left + dw / 2, top + dh / 2, dh / 2 + padding, strokePaint);
                    canvas.drawCircle(left + dw / 2, top + dh / 2, dh / 2 + padding, shadowPaint);

                    canvas.drawBitmap(complicationBitmaps[complicationId], left, top, bitmapPaint);
                }
            }
        }

        /**
         * Draws a rounded box of radius 15 behind text: first the theme-coloured outline, then a
         * translucent black fill. With above set, the right and bottom margins double. Left and
         * textX 200, baseline 300, leadingUp 25, width 60 and padding 5 give (195, 270, 265, 305),
         * or (195, 270, 270, 310) with above.
         */
        public final void drawTextBackground(Canvas canvas, float left, float textX, float baseline, float leadingUp, float textWidth, float padding, boolean above) {
            float extra = padding;
            if(above) extra *= 2;

            float rectLeft = left - padding;
            float rectTop = baseline - leadingUp - padding;
            float rectRight = textX + textWidth + extra;
            float rectBottom = baseline + extra;

            float rx = 15;
            float ry = 15;

            canvas.drawRoundRect(rectLeft, rectTop, rectRight, rectBottom, rx, ry, strokePaint);
            canvas.drawRoundRect(rectLeft, rectTop, rectRight, rectBottom, rx, ry, shadowPaint);
        }

        /**
         * Null text becomes empty; otherwise the text is resolved for the current time and
         * trimmed. An empty result makes both draw methods skip the text.
         */
        public final String complicationTextToString(ComplicationText complicationText) {
            if (complicationText == null) return "";
            return complicationText.getText(getApplicationContext(), System.currentTimeMillis()).toString().trim();
        }
    }
}
