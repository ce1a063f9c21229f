/*
 * Television view that inflates its layout, tints its parts from XML attributes, and shows either
 * a static television icon or an app-store overlay with an app icon, hiding the animated icon for
 * both. The bitmap from the callback overload of setTelevisionPosterImage is kept: it is redrawn
 * blurred while connecting or powering on, and unblurred in the default state, while the other
 * poster overloads clear it. showAppStoreOverlay hides the icons and setTelevisionIcon hides the
 * overlay, so the two methods alternate which one is shown.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;

import tv.belsario.R;
import tv.belsario.sdkutils.BlurBuilder;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class BelsarioTelevisionView extends AbstractTelevisionView {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final String LOG_TAG = BelsarioTelevisionView.class.getSimpleName();

    // ------------------------------------------------------------------------
    // Instance Members
    // ------------------------------------------------------------------------

    private BelsarioImageView mTelevisionView;
    private BelsarioImageView mTelevisionIcon;
    private BelsarioAnimatedIconView mBelsarioIcon;
    private BelsarioImageView mTelevisionPosterImage;
    private BelsarioImageView mTelevisionBackground;
    /**
     * Container holding the app-store overlay and app icon. showAppStoreOverlay shows it, and
     * setTelevisionIcon hides it through hideAppStoreOverlay.
     */
    private ViewGroup mAppStoreOverlayContainer;
    private BelsarioImageView mAppStoreOverlay;
    private BelsarioImageView mAppStoreIcon;
    /**
     * Set only by the callback overload of setTelevisionPosterImage and nulled by the other two.
     * setBlurredPosterImage and restorePosterImage both read it.
     */
    private Bitmap mPosterImageBitmap;

    // ------------------------------------------------------------------------
    // Constructor(s)
    // ------------------------------------------------------------------------

    public BelsarioTelevisionView(Context context) {
        super(context);
        init(context, null);
    }

    public BelsarioTelevisionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BelsarioTelevisionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public BelsarioTelevisionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        View rootView = inflate(getContext(), R.layout.vzb_view_belsario_television, this);

        mTelevisionView = rootView.findViewById(R.id.vzb_televisionView_television);
        mTelevisionIcon = rootView.findViewById(R.id.vzb_televisionView_televisionIcon);
        mBelsarioIcon = rootView.findViewById(R.id.vzb_televisionView_belsarioIcon);

        mTelevisionBackground = rootView.findViewById(R.id.vzb_televisionView_televisionBackground);

        mTelevisionPosterImage = rootView.findViewById(R.id.vzb_televisionView_televisionPoster);

        mAppStoreOverlayContainer = rootView.findViewById(R.id.vzb_televisionView_appStoreOverlayContainer);
        mAppStoreOverlay = rootView.findViewById(R.id.vzb_televisionView_appStoreOverlay);
        mAppStoreIcon = rootView.findViewById(R.id.vzb_televisionView_appStoreIcon);

        // A null attrs, as from the one-argument constructor, keeps the layout's inflated look
        // untouched.
        if(attrs != null) {
            applyStyle(context, attrs);
        }
    }

    private void applyStyle(Context context, AttributeSet attrs) {

        // Attributes are read with attrs alone, so defStyleAttr and defStyleRes from the
        // constructors do not feed into these values. Each one is applied only if present.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VZBTelevisionView);
        {
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionColor)) {
                int televisionColor = a.getColor(R.styleable.VZBTelevisionView_vzb_televisionColor, Color.WHITE);
                mTelevisionView.setTint(televisionColor);
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionAlpha)) {
                float televisionAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_televisionAlpha, -1f);
                mTelevisionView.setAlpha(televisionAlpha);
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionBackgroundColor)) {
                int televisionBackgroundColor = a.getColor(R.styleable.VZBTelevisionView_vzb_televisionBackgroundColor, Color.WHITE);
                mTelevisionBackground.setTint(televisionBackgroundColor);
            }
            // The overlay tint and alpha go to mAppStoreOverlay, not to its container or to
            // mAppStoreIcon.
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_appStoreOverlayColor)) {
                int appStoreOverlayColor = a.getColor(R.styleable.VZBTelevisionView_vzb_appStoreOverlayColor, Color.WHITE);
                mAppStoreOverlay.setTint(appStoreOverlayColor);
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_appStoreOverlayAlpha)) {
                float appStoreOverlayAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_appStoreOverlayAlpha, -1f);
                mAppStoreOverlay.setAlpha(appStoreOverlayAlpha);
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconColor)) {
                int belsarioIconColor = a.getColor(R.styleable.VZBTelevisionView_vzb_belsarioIconColor, Color.WHITE);
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconAlpha)) {
            }
        }
        // Returns the TypedArray to the pool, after which it must not be read.
        a.recycle();
    }

    // ------------------------------------------------------------------------
    // Poster Image population
    // ------------------------------------------------------------------------
    @Override
    public void setTelevisionPosterImage(String posterImageUrl) {
        // Clearing the stored bitmap stops later state hooks from swapping an older poster back
        // over this URL.
        mPosterImageBitmap = null;
        mTelevisionPosterImage.setImageUrl(posterImageUrl);
    }

    @Override
    public void setTelevisionPosterImage(final String posterImageUrl, final ICommandCallback<Boolean> callback) {
        // The state is checked when the bitmap arrives, not when the load starts.
        mTelevisionPosterImage.setImageUrl(posterImageUrl, new ICommandCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap posterImageBitmap) {
                mPosterImageBitmap = posterImageBitmap;

                // The bitmap is kept for later blur or restore. Only CONNECTING_TO_DEVICE and
                // POWERING_ON_DEVICE blur on arrival. The callback succeeds only after the image
                // is set, and a failure leaves the stored bitmap unchanged.
                if (BelsarioTelevisionView.this.state == State.CONNECTING_TO_DEVICE
                        || BelsarioTelevisionView.this.state == State.POWERING_ON_DEVICE) {
                    setBlurredPosterImage();
                } else {
                    restorePosterImage();
                }

                callback.onSuccess(true);
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void setTelevisionPosterImage(Drawable posterImageDrawable) {
        // The stored bitmap is cleared, so this drawable is neither blurred nor restored by the
        // state hooks.
        mPosterImageBitmap = null;
        mTelevisionPosterImage.setImageDrawable(posterImageDrawable);
    }

    // ------------------------------------------------------------------------
    // TV icon population
    // ------------------------------------------------------------------------
    @Override
    public void setTelevisionIcon(Drawable televisionIcon) {
        // The overlay is hidden first so it never shows together with an icon. mTelevisionIcon is
        // made visible here, so it shows again after showAppStoreOverlay.
        hideAppStoreOverlay();

        mBelsarioIcon.setVisibility(View.GONE);
        mTelevisionIcon.setVisibility(View.VISIBLE);
        mTelevisionIcon.setImageDrawable(televisionIcon);
    }

    @Override
    public void setTelevisionIcon(Drawable televisionIcon, @ColorRes int colorResourceId) {
        // Despite its name, alphaValue holds the ARGB color resolved from the resource. Under
        // SRC_ATOP the icon's opaque pixels take that color, and mutate() keeps the filter off
        // other drawables from the same resource.
        int alphaValue = getContext().getResources().getColor(colorResourceId);
        televisionIcon.mutate().setColorFilter(alphaValue, PorterDuff.Mode.SRC_ATOP);
        setTelevisionIcon(televisionIcon);
    }

    @Override
    public void setTelevisionIcon(Drawable televisionIcon, @ColorRes int colorResourceId, float alpha) {
        // The 0 to 1 fraction becomes the drawable's 0 to 255 alpha, truncated, so 0.5 gives 127.
        // The color filter is added afterwards.
        int alphaValue = (int) (alpha * 255);
        televisionIcon.setAlpha(alphaValue);
        setTelevisionIcon(televisionIcon, colorResourceId);
    }

    @Override
    public void setBelsarioIconAsOverlay() {
    }

    // ------------------------------------------------------------------------
    // Abstract state related implementations
    // ------------------------------------------------------------------------

    // TV icon animation
    @Override
    protected void setConnectingToDeviceState() {
        // Connecting animates the icon in DEFAULT style and blurs the poster; powering on does the
        // same in POWER_ON style.
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.DEFAULT);
        mBelsarioIcon.startAnimating();

        setBlurredPosterImage();
    }

    @Override
    protected void setConnectedToDeviceState() {
        // Only the style changes; the running animation and any blur are left as they are.
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.CONNECTED);
    }

    @Override
    protected void setDefaultState() {
        // The animation is stopped before the style is reset and the poster is shown unblurred.
        mBelsarioIcon.stopAnimating();
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.DEFAULT);

        restorePosterImage();
    }

    @Override
    protected void setPoweringOnState() {
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.POWER_ON);
        mBelsarioIcon.startAnimating();

        setBlurredPosterImage();
    }

    // ------------------------------------------------------------------------
    // Poster Image handling
    // ------------------------------------------------------------------------

    private void setBlurredPosterImage() {
        if (null != mPosterImageBitmap) {
            // The blurred result is displayed while the stored bitmap stays as it was, so
            // restorePosterImage can show the original. Nothing happens without a stored bitmap.
            Bitmap blurredImage = BlurBuilder.blur(getContext(), mPosterImageBitmap);
            mTelevisionPosterImage.setImageBitmap(blurredImage);
        }
    }

    private void restorePosterImage() {
        // The image is cleared first, so with no stored bitmap the poster is left blank, even if
        // it came from the URL-only or Drawable overload.
        mTelevisionPosterImage.setImageDrawable(null);

        if (null != mPosterImageBitmap) {
            mTelevisionPosterImage.setImageBitmap(mPosterImageBitmap);
        }
    }

    // ------------------------------------------------------------------------
    // App Store Overlay handling
    // ------------------------------------------------------------------------

    public void showAppStoreOverlay(Drawable appIcon) {
        // Both icons are hidden so that only the overlay container and the given app icon remain
        // visible.
        mBelsarioIcon.setVisibility(View.GONE);
        mTelevisionIcon.setVisibility(View.GONE);

        mAppStoreOverlayContainer.setVisibility(View.VISIBLE);
        mAppStoreIcon.setImageDrawable(appIcon, false);
    }

    public void hideAppStoreOverlay() {
        // Only the container is hidden. Icons hidden by showAppStoreOverlay stay hidden until
        // setTelevisionIcon runs.
        mAppStoreOverlayContainer.setVisibility(View.GONE);
    }
}
