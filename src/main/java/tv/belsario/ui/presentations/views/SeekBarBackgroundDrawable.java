/*
 * Draws one solid-colour bar spanning the full width of the bounds, with a fixed thickness centred
 * vertically; it overrides draw, so the inherited gradient settings are not drawn.
 */
package tv.belsario.ui.presentations.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;

public class SeekBarBackgroundDrawable extends GradientDrawable {

    private Paint mPaint;
    /**
     * Bar thickness in canvas pixels, independent of the bounds height.
     */
    private float dy;

    public SeekBarBackgroundDrawable(int color, float height) {
        super();
        mPaint = new Paint();
        mPaint.setColor(color);
        this.dy = height;
    }

    @Override
    public void draw(Canvas canvas) {
        // For bounds with top 0 and bottom 40 and a thickness of 4, the bar covers y 18 to 22.
        canvas.drawRect(
                getBounds().left,
                getBounds().centerY() - this.dy / 2,
                getBounds().right,
                getBounds().centerY() + this.dy / 2,
                mPaint);
    }

    @Override
    public void setAlpha(int i) {
        mPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * Always reports translucent so the view behind the thin bar stays visible.
     */
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
