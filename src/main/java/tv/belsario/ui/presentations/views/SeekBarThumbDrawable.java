/*
 * Draws a solid rectangle of fixed width and height centred in the bounds, whatever size the
 * bounds are, so it can extend past bounds smaller than itself.
 */
package tv.belsario.ui.presentations.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SeekBarThumbDrawable extends Drawable {

    /**
     * Rectangle size in canvas pixels, set once in the constructor.
     */
    private float mWidth;
    private float mHeight;
    private Paint mPaint;

    public SeekBarThumbDrawable(int color, float height, float width) {
        super();
        mPaint = new Paint();
        mPaint.setColor(color);
        this.mHeight = height;
        this.mWidth = width;
    }

    @Override
    public void draw(Canvas canvas) {
        // For 40 by 40 bounds from the origin, width 6 and height 20 give x 17 to 23 and y 10 to
        // 30.
        canvas.drawRect(
                getBounds().centerX() - this.mWidth / 2,
                getBounds().centerY() - this.mHeight / 2,
                getBounds().centerX() + this.mWidth/2,
                getBounds().centerY() + this.mHeight/2,
                mPaint);
    }

    @Override
    public void setAlpha(int i) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
