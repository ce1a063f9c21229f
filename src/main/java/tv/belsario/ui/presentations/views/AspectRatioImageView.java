/*
 * Image view that loads images from URLs in the background and sizes itself toward the drawable's
 * aspect. URL loads go through UiUtils; with a callback, success and failure are posted back to
 * this view's thread before the callback runs. The measured size is cached in onMeasure, and
 * onLayout logs the drawable's intrinsic size against the view size.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AspectRatioImageView extends BelsarioImageView {
    
    private final static String LOG_TAG = "AspectRationImageView";

    /**
     * Stored after every measure pass.
     */
    private int measuredHeight;
    private int measuredWidth;

    public AspectRatioImageView(Context context) {
        this(context, null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable, boolean applyTint) {
        super.setImageDrawable(drawable, applyTint);
    }

    @Override
    public void setImageDrawable(Drawable drawable, int color) {
        super.setImageDrawable(drawable, color);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageUrl(String url) {
        // Without a callback, the loading and display of the image are left to UiUtils, which is
        // given this view.
        UiUtils.getImageAsync(this, url);
    }

    @Override
    public void setImageUrl(String url, final ICommandCallback<Bitmap> callback) {
        // The bitmap returned here is not set on this view by this method; only the caller's
        // callback receives it.
        UiUtils.getImageAsync(url, new ICommandCallback<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                // post runs the callback on this view's UI thread, so the callback may touch views
                // directly.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != bitmap) {}

                        // A null callback is allowed; the result is then dropped.
                        if (null == callback) {
                            return;
                        }

                        callback.onSuccess(bitmap);
                    }
                });
            }

            @Override
            public void onFailure(final BelsarioError error) {
                // Failures are delivered on the UI thread in the same way.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == callback) {
                            return;
                        }

                        callback.onFailure(error);
                    }
                });
            }
        });
    }

    /**
     * Chooses which side fills the parent: for a 800 by 600 height-by-width, height is at least
     * width, so height becomes MATCH_PARENT and width WRAP_CONTENT. Nothing happens when the view
     * has no layout params yet.
     */
    private void adjustLayoutParams(int height, int width) {

        if (null != getLayoutParams()) {
            if (height >= width) {
                // Fill height, modify the width
                getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                // Fill width, modify height
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredHeight = getMeasuredHeight();
        measuredWidth = getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float vHeight = getMeasuredHeight();
        float vWidth = getMeasuredWidth();

        // Stays 0 when there is no drawable; a drawable without an intrinsic size reports -1
        // instead.
        float dHeight = 0;
        float dWidth = 0;
        if (null != getDrawable()) {
            dHeight = getDrawable().getIntrinsicHeight();
            dWidth = getDrawable().getIntrinsicWidth();
        }

        // Values are logged in height-by-width order, drawable first, then view.
        Logger.d(LOG_TAG, String.format("onLayout() (h)x(w) - \n\tdrawable: %fx%f \n\tview: %fx%f", dHeight, dWidth, vHeight, vWidth));
    }


}
