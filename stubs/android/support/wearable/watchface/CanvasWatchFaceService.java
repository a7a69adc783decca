package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.complications.ComplicationData;
import android.view.SurfaceHolder;

/**
 * Stand-in for the watch-face service base of the Wear OS support library, which no registry
 * serves. A WallpaperService whose engine receives the watch host's calls as the hooks below;
 * where Wear OS would call them, the caller (the start example, a test) does.
 */
public abstract class CanvasWatchFaceService extends WallpaperService
{
    @Override
    public abstract Engine onCreateEngine();

    public abstract class Engine extends WallpaperService.Engine
    {
        // Kept here: the engine has no window under Robolectric, so the framework never sets it.
        private boolean visible;
        // What the face last told the host: the complication ids it shows and its style.
        public int[] activeComplicationIds;
        public WatchFaceStyle watchFaceStyle;

        // The host's calls: ambient mode, complication data, interruption filter, device
        // properties, tap, time tick and drawing a frame.
        public void onAmbientModeChanged(final boolean inAmbientMode) {
        }

        public void onComplicationDataUpdate(final int complicationId, final ComplicationData data) {
        }

        public void onInterruptionFilterChanged(final int interruptionFilter) {
        }

        public void onPropertiesChanged(final Bundle properties) {
        }

        public void onTapCommand(final int tapType, final int x, final int y) {
        }

        public void onTimeTick() {
        }

        public void onDraw(final Canvas canvas) {
        }

        public final void setActiveComplications(final int[] complicationIds) {
            this.activeComplicationIds = complicationIds.clone();
        }

        public final void setWatchFaceStyle(final WatchFaceStyle style) {
            this.watchFaceStyle = style;
        }

        // Draws a frame through onDraw on the surface, when the holder hands out a canvas.
        public final void invalidate() {
            final SurfaceHolder holder = this.getSurfaceHolder();
            final Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    this.onDraw(canvas);
                }
                finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        @Override
        public void onVisibilityChanged(final boolean visible) {
            this.visible = visible;
            super.onVisibilityChanged(visible);
        }

        @Override
        public boolean isVisible() {
            return this.visible;
        }
    }
}
