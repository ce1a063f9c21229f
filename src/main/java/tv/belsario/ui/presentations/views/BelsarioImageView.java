package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * BelsarioImageView is a customized ImageView that allows setting the tint color and
 * alpha by using XML attributes.  In addition, this class also overrides setAlpha(float)
 * so that it applies to the image drawable.
 * <p/>
 * BelsarioImageView may be stylized using the following XML attributes:
 * <ul>
 *   <li>{@link R.attr#vzb_tintColor}</li>
 *   <li>{@link R.attr#vzb_tintBackgroundColor}</li>
 *   <li>{@link R.attr#vzb_tintAlpha}</li>
 * </ul>
 * <p/>
 * This class also provides 2 top level helper methods for loading image Urls
 * <ul>
 *   <li>{@link #setImageUrl(String)}</li>
 *   <li>{@link #setImageUrl(String, tv.belsario.utils.ICommandCallback)}</li>
 * </ul>
 */
public class BelsarioImageView extends ImageView {

    private static String LOG_TAG = BelsarioImageView.class.getSimpleName();
    private int mTintColor = 0;
    private int mAlpha = 0xFF;

    public BelsarioImageView(Context context) {
        this(context, null);
    }

    public BelsarioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.VZBTintView);
        int tintColor = attributeArray.getColor(R.styleable.VZBTintView_vzb_tintColor, 0);
        int tintBGColor = attributeArray.getColor(R.styleable.VZBTintView_vzb_tintBackgroundColor, 0);
        float tintAlpha = attributeArray.getFloat(R.styleable.VZBTintView_vzb_tintAlpha, 1.0f);

        // The XML alpha is a float from 0 to 1 and is scaled to 0–255 here. The cast truncates, so
        // 0.5 gives 127 and the default 1.0 gives 255.
        mAlpha = (int) (255 * tintAlpha);
        attributeArray.recycle();

        // A tint colour of 0 is treated as "not set", so the drawable keeps its own colours. Alpha
        // is still applied whenever a background exists.
        if (null != getBackground()) {
            if (tintBGColor != 0) {
                mTintColor = tintBGColor;
                tint(getBackground());
            }
            applyAlpha(getBackground());
        }
        if (null != getDrawable()) {
            if (tintColor != 0) {
                // mTintColor keeps the last colour applied. Later setImageResource and
                // setImageDrawable(..., true) calls reuse it.
                mTintColor = tintColor;
                tint(getDrawable());
            }
            applyAlpha(getDrawable());
        }


    }

    private void tint(Drawable drawable) {
        // mutate() gives this drawable its own state. Without it, the filter would also change
        // other drawables loaded from the same resource.
        drawable.mutate().setColorFilter(mTintColor, PorterDuff.Mode.SRC_ATOP);
    }

    private void applyAlpha(Drawable drawable) {
        drawable.mutate().setAlpha(mAlpha);
    }

    public void setTint(int tint) {
        if (null != getDrawable()) {
            getDrawable().mutate().setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        if (null != getDrawable()) {
            getDrawable().mutate().setAlpha((int) (255 * alpha));
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Every new resource gets the stored tint and alpha again.
        super.setImageResource(resId);
        if (null != getDrawable()) {
            tint(getDrawable());
            applyAlpha(getDrawable());
        }
    }

    /**
     * With doTinting false, the drawable is shown exactly as it was passed in.
     */
    public void setImageDrawable(Drawable drawable, boolean doTinting) {
        setImageDrawable(drawable);
        if (doTinting) {
            tint(getDrawable());
            applyAlpha(getDrawable());
        }
    }

    /**
     * The colour is applied once and is not stored. A later setImageResource uses the XML tint
     * again.
     */
    public void setImageDrawable(Drawable drawable, int tintColor) {
        setImageDrawable(drawable);
        setTint(tintColor);
    }

    /**
     * Loads an Image Url using the Belsario Image Loader into this view.
     *
     * @param imageUrl Url of the Image to be loaded
     */
    public void setImageUrl(String imageUrl) {
        UiUtils.getImageAsync(this, imageUrl);
    }

    /**
     * Loads an Image Url using the Belsario Image Loader and passes the result (or error) back
     * to the callback. Without a callback the loaded image is set on this view.
     *
     * @param imageUrl Url of the Image to be loaded
     * @param callback
     */
    public void setImageUrl(String imageUrl, final ICommandCallback<Bitmap> callback) {
        UiUtils.getImageAsync(imageUrl, new ICommandCallback<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                // The loader may call back on any thread. post() runs the view update or the
                // caller's callback on the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == callback) {
                            setImageBitmap(bitmap);
                        } else {
                            callback.onSuccess(bitmap);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final BelsarioError error) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a callback, a failure is dropped and the current image stays.
                        if (null != callback) {
                            callback.onFailure(error);
                        }
                    }
                });
            }
        });
    }
}
