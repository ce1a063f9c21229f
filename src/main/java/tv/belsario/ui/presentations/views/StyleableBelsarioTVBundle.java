/*
 * Inflates a layout holding a television, a poster, a TV icon, an animated Belsario icon, a phone
 * icon, a supported-devices image and a chain image, then applies optional tint and alpha values
 * from XML attributes. The parent class drives the protected state hooks, which switch the
 * animated icon's style and swap the poster between a sharp bitmap and a blurred copy. The field
 * mPosterImageBitmap is shared between the URL-with-callback loader and those hooks. The public
 * setters decide which single overlay shows over the television.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.sdkutils.BlurBuilder;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 *
 * A view that displays a styleable television image together with the Belsario icon, phone icon and supported devices.
 * It is customizable through XML style params and auto-animates as you would expect.
 *
 */
public class StyleableBelsarioTVBundle extends AbstractTelevisionView {

    private static final String LOG_TAG = StyleableBelsarioTVBundle.class.getSimpleName();

    private BelsarioImageView mTelevision;
    private BelsarioImageView mTelevisionIcon;
    private BelsarioImageView mTelevisionPosterImage;
    private BelsarioAnimatedIconView mBelsarioIcon;

    private BelsarioImageView mPhoneIcon;
    private BelsarioImageView mSupportedDevices;
    private BelsarioImageView mLeaderChain;

    /**
     * Last poster bitmap delivered by the URL-with-callback loader. The other poster setters set
     * it to null, so later state changes have nothing to blur or restore.
     */
    private Bitmap mPosterImageBitmap;

    // Constructors

    public StyleableBelsarioTVBundle(Context context) {
        super(context);
        // Runs after super, so the parent is fully built before the child views are looked up. A
        // null attrs means XML styling is skipped.
        init(context, null);
    }

    public StyleableBelsarioTVBundle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StyleableBelsarioTVBundle(Context context, @Nullable AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    // Init

    private void init(Context context, @Nullable AttributeSet attrs) {
        // Inflates straight into this view, so every findViewById below searches this view's own
        // children.
        final View view = inflate(context, R.layout.vzb_view_tv_bundle_styleable, this);
        mTelevision = view.findViewById(R.id.vzb_televisionBundle_television);
        mTelevisionIcon = view.findViewById(R.id.vzb_televisionBundle_televisionIcon);
        mTelevisionPosterImage = view.findViewById(R.id.vzb_televisionBundle_televisionPoster);
        mBelsarioIcon = view.findViewById(R.id.vzb_televisionBundle_belsarioIcon);

        mPhoneIcon = view.findViewById(R.id.vzb_televisionBundle_phoneIcon);
        mSupportedDevices = view.findViewById(R.id.vzb_televisionBundle_supportedDevices);
        mLeaderChain = view.findViewById(R.id.vzb_televisionBundle_chain);

        // Views created from code have no AttributeSet, and then the layout's own defaults stay in
        // place.
        if (null != attrs) {
            applyStyle(context, attrs);
        }
    }

    /**
     * Reads the shared VZBTelevisionView attributes first, then the VZBTelevisionBundle-specific
     * ones. Each TypedArray is recycled before the next one is obtained, and only attributes that
     * are actually present are applied.
     */
    private void applyStyle(Context context, @NonNull AttributeSet attrs) {
        // first, parse inherited attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VZBTelevisionView);

        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionColor)) {
            // The -1 fallback is never used here, because hasValue has already confirmed that the
            // attribute exists.
            int televisionOverlayColor = a.getColor(R.styleable.VZBTelevisionView_vzb_televisionColor, -1);
            mTelevision.setTint(televisionOverlayColor);
        }

        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionAlpha)) {
            // Passed to View.setAlpha, which expects a value from 0 (transparent) to 1 (opaque).
            float televisionOverlayAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_televisionAlpha, -1);
            mTelevision.setAlpha(televisionOverlayAlpha);
        }

        // These Belsario icon colour and alpha values are read but not yet applied to any view.
        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconColor)) {
            int belsarioIconOverlayColor = a.getColor(R.styleable.VZBTelevisionView_vzb_belsarioIconColor, -1);
            // TODO -- support for vzb_belsarioIconColor
        }

        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconAlpha)) {
            float belsarioIconOverlayAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_belsarioIconAlpha, -1);
            // TODO -- support for vzb_belsarioIconAlpha
        }

        // Release the TypedArray so that it can be reused.
        a.recycle();

        // Reassigns the same local to a second TypedArray for the bundle-only attributes: phone
        // icon, its colour, the supported-devices colour and the chain colour.
        a = context.obtainStyledAttributes(attrs, R.styleable.VZBTelevisionBundle);

        if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_phoneIcon)) {
            Drawable phoneIconDrawable = a.getDrawable(R.styleable.VZBTelevisionBundle_vzb_phoneIcon);
            mPhoneIcon.setImageDrawable(phoneIconDrawable);
        }

        if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_phoneIconColor)) {
            int phoneIconColor = a.getColor(R.styleable.VZBTelevisionBundle_vzb_phoneIconColor, -1);
            mPhoneIcon.setTint(phoneIconColor);
        }

        if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_supportedDevicesColor)) {
            int supportedDevicesColor = a.getColor(R.styleable.VZBTelevisionBundle_vzb_supportedDevicesColor, -1);
            mSupportedDevices.setTint(supportedDevicesColor);
        }

        if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_leaderChainColor)) {
            int leaderChainColor = a.getColor(R.styleable.VZBTelevisionBundle_vzb_leaderChainColor, -1);
            mLeaderChain.setTint(leaderChainColor);
        }

        a.recycle();
    }

    // Public

    public void setPhoneIcon(final Drawable phoneIcon) {
        mPhoneIcon.setImageDrawable(phoneIcon);
    }

    public void setPhoneIcon(@AttrRes int resId) {
        // resId names a theme attribute rather than a drawable, so the drawable it resolves to
        // depends on the current theme.
        Drawable phoneIcon = UiUtils.resolveDrawableFromAttr(getContext(), resId);
        setPhoneIcon(phoneIcon);
    }

    /**
     * phoneIcon must not be null. resId must be a colour resource, which is resolved through the
     * context so that themed colour values work.
     */
    public void setPhoneIconAndTint(final Drawable phoneIcon, @ColorRes int resId) {
        int tintColor = ContextCompat.getColor(getContext(), resId);
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource. SRC_ATOP keeps the icon's shape and replaces its colour.
        phoneIcon.mutate().setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        setPhoneIcon(phoneIcon);
    }


    @Override
    public void setTelevisionPosterImage(final String imageUrl) {
        // Drops any stored bitmap so that later state changes cannot redraw a poster from an
        // earlier URL.
        mPosterImageBitmap = null;
        mTelevisionPosterImage.setImageUrl(imageUrl);
    }

    @Override
    public void setTelevisionPosterImage(String imageUrl, final ICommandCallback<Boolean> callback) {
        // The downloaded bitmap is kept so later state changes can redraw it. Only
        // CONNECTING_TO_DEVICE and POWERING_ON_DEVICE show the blurred copy; every other state
        // shows the sharp one.
        // callback must not be null. It gets true only after the poster view has been updated.
        mTelevisionPosterImage.setImageUrl(imageUrl, new ICommandCallback<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                mPosterImageBitmap = bitmap;
                // state is the parent's current state, read at the moment the download completes,
                // because the state may have changed while the image was loading.
                if (state == State.CONNECTING_TO_DEVICE || state == State.POWERING_ON_DEVICE) {
                    setBlurredPosterImage();
                } else {
                    restorePosterImage();
                }
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(final BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void setTelevisionPosterImage(final Drawable drawable) {
        mPosterImageBitmap = null;
        // No bitmap is stored on this path. Entering the default state later clears the view in
        // restorePosterImage, so this drawable is removed.
        mTelevisionPosterImage.setImageDrawable(drawable);
    }

    @Override
    public void setTelevisionIcon(final Drawable drawable) {
        // The custom icon replaces the animated Belsario icon.
        mBelsarioIcon.setVisibility(GONE);
        // mTelevisionIcon's visibility is not changed here, so it stays hidden if
        // setBelsarioIconAsOverlay or showSupportedDevices hid it earlier.
        mTelevisionIcon.setImageDrawable(drawable);
    }

    @Override
    public void setTelevisionIcon(Drawable drawable, @ColorRes int tintColorId) {
        int tintColor = ContextCompat.getColor(getContext(), tintColorId);
        // Tinting mutates the caller's drawable before it is handed to setTelevisionIcon.
        drawable.mutate().setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        setTelevisionIcon(drawable);
    }

    @Override
    public void setTelevisionIcon(Drawable drawable, @ColorRes int tintColorId, float alpha) {
        // Maps an alpha from 0 to 1 onto the 0 to 255 drawable range by truncation. For example,
        // 0.5 gives 127.5, which truncates to 127, and 1.0 gives 255.
        int finalAlpha = (int) (255 * alpha);
        drawable.setAlpha(finalAlpha);
        setTelevisionIcon(drawable, tintColorId);
    }

    @Override
    public void setBelsarioIconAsOverlay() {
        // Hides the TV icon so that only the Belsario icon shows over the television.
        mTelevisionIcon.setVisibility(GONE);
        mBelsarioIcon.setVisibility(VISIBLE);
    }

    /**
     * Leaves only the supported-devices image visible over the television. The phone icon and the
     * chain are not changed.
     */
    public void showSupportedDevices() {
        //Hide the Belsario icon explicitly
        mBelsarioIcon.setVisibility(GONE);
        //Remove TV icon
        mTelevisionIcon.setVisibility(GONE);
        //Show supported devices
        mSupportedDevices.setVisibility(VISIBLE);
    }

    // Overrides

    @Override
    protected void setConnectingToDeviceState() {
        // Shares the DEFAULT style with the idle state, but here the icon animates and the poster
        // is blurred.
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.DEFAULT);
        mBelsarioIcon.startAnimating();
        setBlurredPosterImage();
    }

    @Override
    protected void setConnectedToDeviceState() {
        // Only the icon style changes, so the poster keeps whatever sharp or blurred image it
        // already had.
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.CONNECTED);
    }

    @Override
    protected void setDefaultState() {
        // Stops the animation before resetting the style, then shows the sharp poster again.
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

    /**
     * Does nothing until a bitmap has been downloaded. The blur is recomputed from the original
     * bitmap on every call, so the stored sharp bitmap is never changed.
     */
    private void setBlurredPosterImage() {
        if (null != mPosterImageBitmap) {
            final Bitmap blurredImage = BlurBuilder.blur(getContext(), mPosterImageBitmap);
            mTelevisionPosterImage.setImageBitmap(blurredImage);
        }
    }

    private void restorePosterImage() {
        // Clears the view first, so with no stored bitmap the poster ends up empty rather than
        // showing a stale blurred copy.
        mTelevisionPosterImage.setImageDrawable(null);
        if (null != mPosterImageBitmap) {
            mTelevisionPosterImage.setImageBitmap(mPosterImageBitmap);
        }
    }

}
