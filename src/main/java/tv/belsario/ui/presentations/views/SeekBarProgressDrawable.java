package tv.belsario.ui.presentations.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;

/**
 * Progress layer of the seek bar: a band of the given height, centred vertically like
 * SeekBarBackgroundDrawable, that fills from the left as far as the level (10000 = full width).
 */
public class SeekBarProgressDrawable extends ClipDrawable {

    private Paint mPaint;
    private float dy;

    public SeekBarProgressDrawable(Drawable drawable, int color, int gravity, int orientation, float height) {
        super(drawable, gravity, orientation);
        mPaint = new Paint();
        mPaint.setColor(color);
        this.dy = height;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float right = bounds.left + bounds.width() * getLevel() / 10000f;
        canvas.drawRect(
                bounds.left,
                bounds.centerY() - this.dy / 2,
                right,
                bounds.centerY() + this.dy / 2,
                mPaint);
    }
}
