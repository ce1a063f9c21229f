/*
 * Forces a square shape in two places: onMeasure shrinks the measured size to the smaller side,
 * and onLayout writes the smaller current side into the layout params so later measure passes also
 * ask for a square. Sizes are logged before and after each step.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

import tv.belsario.utils.Logger;

/**
 * An ImageView that is always square (i.e. width == height)
 */
public class SquareImageView extends BelsarioImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * super.onMeasure must run first so the measured width and height exist to compare.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Base class to measure contents
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Reset the measured size of this view to a square
        int minSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
        Logger.d("SquareImageView", "[Before] onMeasure measured size W-H " + getMeasuredWidth() + " " + getMeasuredHeight());
        // For a measured size of 300 by 200 this sets 200 by 200.
        setMeasuredDimension(minSize, minSize);
        Logger.d("SquareImageView", "[After] onMeasure measured size W-H " + getMeasuredWidth() + " " + getMeasuredHeight());
        Logger.d("SquareImageView", "[After] onMeasure size W-H " + getWidth() + " " + getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Logger.d("SquareImageView", "[Before] onLayout measured size W-H " + getMeasuredWidth() + " " + getMeasuredHeight());
        Logger.d("SquareImageView", "[Before] onLayout size W-H " + getWidth() + " " + getHeight());
        // Make the layout params square using the smaller dimension
        int minSize = Math.min(getWidth(), getHeight());
        getLayoutParams().height = minSize;
        getLayoutParams().width = minSize;
        Logger.d("SquareImageView", "[After] onLayout measured size W-H " + getMeasuredWidth() + " " + getMeasuredHeight());
        Logger.d("SquareImageView", "[After] onLayout size W-H " + getWidth() + " " + getHeight());
        super.onLayout(changed, left, top, right, bottom);
    }
}
