package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * The handle at the top of the bottom sheet that shows it can be dragged: a grey bar with round
 * ends filling the view.
 */
public class DraggableIdentificationView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public DraggableIdentificationView(Context context) {
        this(context, null);
    }

    public DraggableIdentificationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFBDBDBD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float radius = mRect.height() / 2;
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
    }

    /**
     * Redraws the handle; called as the sheet slides.
     */
    public void refresh() {
        invalidate();
    }
}
