/*
 * Shows a full-size image behind any other children of this relative layout, with an optional
 * background color. The constructor adds the image view at index 0 and then applies styled
 * attributes, so a color, image URL or drawable given in XML or the theme is set once during
 * construction. The public setters change the same image view later. An android:scaleType on the
 * XML tag replaces the default center-crop scaling.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.sdkutils.BitmapHelper;

public class BackgroundLayer extends RelativeLayout {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    /**
     * Created in init and sized to match the parent; every image setter writes to this view.
     */
    private BelsarioImageView mImage;

    public BackgroundLayer(Context context) {
        this(context, null);
    }

    public BackgroundLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackgroundLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The default style attribute passed here is always vzb_backgroundLayerStyle, whatever
        // defStyle was given; defStyle reaches only the superclass constructor.
        init(context, attrs, R.attr.vzb_backgroundLayerStyle, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        mImage = new BelsarioImageView(context);

        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Index 0 keeps the image below children added later, including those inflated from XML,
        // which are added after the constructor returns.
        addView(mImage, 0, layoutParams);

        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.VZBBackgroundLayer, defStyleAttr, defStyleRes);
        // Only attributes actually set in the XML or the style are visited, so unset ones leave
        // the defaults untouched.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (R.styleable.VZBBackgroundLayer_vzb_color == attr) {
                int color = a.getColor(attr,0);
                // This colors only the layout itself, whereas setColor also colors the image view.
                setBackgroundColor(color);
            } else if (R.styleable.VZBBackgroundLayer_vzb_imageUrl == attr) {
                String imageURL = a.getString(attr);
                setImageURL(imageURL);
            } else if (R.styleable.VZBBackgroundLayer_vzb_drawable == attr) {
                int drawableResId = a.getResourceId(attr,0);
                setImageResId(drawableResId);
            }
        }
        a.recycle();

        // Views created in code have no attribute set
        if (null == attrs) {
            return;
        }

        // Read from the raw XML attributes rather than the TypedArray; -1 means the attribute is
        // absent and keeps CENTER_CROP.
        int scaleType = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "scaleType", -1);
        if (scaleType >= 0) {
            mImage.setScaleType(sScaleTypeArray[scaleType]);
        }
    }

    /**
     * Ordered to match the integer values of android:scaleType in XML, 0 for matrix through 7 for
     * centerInside, so the value read above is used directly as an index; for example fitCenter is
     * 3 and selects FIT_CENTER.
     */
    private static final ImageView.ScaleType[] sScaleTypeArray = {
            ImageView.ScaleType.MATRIX,
            ImageView.ScaleType.FIT_XY,
            ImageView.ScaleType.FIT_START,
            ImageView.ScaleType.FIT_CENTER,
            ImageView.ScaleType.FIT_END,
            ImageView.ScaleType.CENTER,
            ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER_INSIDE
    };

    public void setImageURL(String url) {
        mImage.setImageUrl(url);
    }

    public void setColor(@ColorInt int color) {
        mImage.setBackgroundColor(color);
        setBackgroundColor(color);
    }

    public void setImageDrawble(@DrawableRes int drawable) {
        mImage.setImageResource(drawable);
    }

    public void setImageDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    private void setImageResId(int drawableResId) {
        // Uses the application context from the shared BelsarioContext instance rather than this
        // view's context; if that is null the image is left unchanged.
        Context context = BelsarioContext.getInstance().getApplicationContext();

        if (null == context)
            return;

        Resources res = context.getResources();
        final DisplayMetrics displayMetrics = res.getDisplayMetrics();
        int reqWidth = displayMetrics.widthPixels;
        int reqHeight = displayMetrics.heightPixels;
        // The screen's pixel size is passed as the requested decode size, for example 1080 by 1920
        // on such a display.
        Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromResource(res, drawableResId, reqWidth, reqHeight);
        mImage.setImageBitmap(bitmap);
    }

}
