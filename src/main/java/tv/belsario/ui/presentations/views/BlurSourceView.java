/*
 * Image view that can show a bottom strip of the host activity's current screen as its picture. A
 * flag records whether the activity's view hierarchy is the source; it is read from attributes at
 * construction and can be changed through the setter. The capture step snapshots the host activity
 * and crops from its bottom a band as tall as this view.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Logger;

public class BlurSourceView extends AppCompatImageView {
    private static final String LOG_TAG = "BlurSourceView";

    private boolean usesParentActivityViewHierarchyAsSource;

    public BlurSourceView(Context context) {
        this(context, null);
    }

    public BlurSourceView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_blurSourceViewStyle);
    }

    public BlurSourceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VZBBlurSourceView, defStyleAttr, 0);
        usesParentActivityViewHierarchyAsSource = typedArray.getBoolean(R.styleable.VZBBlurSourceView_vzb_usesParentActivityViewHierarchyAsSource, false);
        typedArray.recycle();
    }

    public void usesParentActivityViewHierarchyAsSource(boolean usesParentActivityViewHierarchyAsSource) {
        this.usesParentActivityViewHierarchyAsSource = usesParentActivityViewHierarchyAsSource;
    }

    private void applyBlurFromParentActivityViewHierarchy() {
        // Take a snapshot of current view hierarchy.
        Bitmap bitmap = UiUtils.captureViewHierarchy(BelsarioUi.getStackManager().getHostActivity());
        // With no snapshot the current image is kept.
        if (null == bitmap) {
            return;
        }

        Rect localRect = new Rect();
        getLocalVisibleRect(localRect);
        int ht;

        // Uses the visible height when part of the view is on screen.
        if (localRect.height() > 0) {
            ht = localRect.height();
        } else {
            // Otherwise it measures with unspecified specs (0 for both) and takes the larger of
            // that result and the laid-out height.
            measure(0, 0);
            ht = Math.max(getMeasuredHeight(), getHeight());
        }

        try {
            // Crop out the bottom portion of the snapshot matching the height of this view.
            Bitmap blurSource = Bitmap.createBitmap(bitmap, 0, Math.max(0, bitmap.getHeight() - ht), bitmap.getWidth(), Math.max(0, ht));
            setImageBitmap(blurSource);
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.getMessage());
        }
    }
}
