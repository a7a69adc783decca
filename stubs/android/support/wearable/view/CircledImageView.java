package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the Wear OS support library's circled image view, which no registry serves: an
 * image view drawn over a filled circle of a colour.
 */
public class CircledImageView extends ImageView
{
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircledImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCircleColor() {
        return this.circlePaint.getColor();
    }

    public void setCircleColor(final int color) {
        this.circlePaint.setColor(color);
        this.invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawCircle(this.getWidth() / 2f, this.getHeight() / 2f, Math.min(this.getWidth(), this.getHeight()) / 2f, this.circlePaint);
        super.onDraw(canvas);
    }
}
