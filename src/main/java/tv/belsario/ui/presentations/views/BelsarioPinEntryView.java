package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;

/**
 * One digit slot of the PIN entry: the digit centred over an underline in the text colour. The
 * slot that takes the next digit has the focus, shown by a thicker underline.
 */
public class BelsarioPinEntryView extends BelsarioTextView {

    private final Paint mUnderlinePaint = new Paint();
    private boolean mHasFocus;

    public BelsarioPinEntryView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void clear() {
        setText("");
    }

    public void setFocus() {
        mHasFocus = true;
        invalidate();
    }

    public void removeFocus() {
        mHasFocus = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float underlineHeight = getResources().getDisplayMetrics().density * (mHasFocus ? 3 : 1);
        mUnderlinePaint.setColor(getCurrentTextColor());
        canvas.drawRect(getPaddingLeft(), getHeight() - underlineHeight, getWidth() - getPaddingRight(), getHeight(), mUnderlinePaint);
    }
}
