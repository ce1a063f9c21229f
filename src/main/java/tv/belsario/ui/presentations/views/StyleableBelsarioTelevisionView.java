/*
 * Inflates a layout holding a television, a poster, a TV icon, an animated Belsario icon and an
 * app store overlay container, then applies optional tint and alpha values from XML attributes.
 * The parent class drives the protected state hooks, which set the animated icon's style and swap
 * the poster between a sharp bitmap and a blurred copy. The field mPosterImageBitmap is shared
 * between the URL-with-callback loader and those hooks. The public methods choose among the custom
 * TV icon, the animated icon and the app store overlay.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.sdkutils.BlurBuilder;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 *
 * A view that displays a styleable television image together with the Belsario icon and app icon overlays.
 * It is customizable through XML style params and auto-animates as you would expect.
 *
 */
public class StyleableBelsarioTelevisionView extends AbstractTelevisionView {

    private static final String LOG_TAG = StyleableBelsarioTelevisionView.class.getSimpleName();

    private BelsarioImageView mTelevisionView;
    private BelsarioImageView mTelevisionIcon;
    private BelsarioAnimatedIconView mBelsarioIcon;
    private BelsarioImageView mTelevisionPosterImage;
    private ViewGroup mAppStoreOverlayContainer;
    private BelsarioImageView mAppStoreOverlay;
    private BelsarioImageView mAppStoreIcon;

    /**
     * Last poster bitmap delivered by the URL-with-callback loader. The other poster setters set
     * it to null, so state changes then have nothing to blur or restore.
     */
    private Bitmap mPosterImageBitmap;

    // Constructors

    public StyleableBelsarioTelevisionView(Context context) {
        super(context);
        // Views created from code pass no attributes, so init skips XML styling.
        init(context, null);

    }

    public StyleableBelsarioTelevisionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StyleableBelsarioTelevisionView(Context context, @Nullable AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    // Init

    private void init(Context context, @Nullable AttributeSet attrs) {
        // Inflates into this view, so the lookups below resolve to this instance's own children.
        final View view = inflate(getContext(), R.layout.vzb_view_belsario_television_styleable, this);
        mTelevisionView = view.findViewById(R.id.vzb_televisionView_television);
        mTelevisionIcon = view.findViewById(R.id.vzb_televisionView_televisionIcon);
        mBelsarioIcon = view.findViewById(R.id.vzb_televisionView_belsarioIcon);

        mTelevisionPosterImage = view.findViewById(R.id.vzb_televisionView_televisionPoster);

        mAppStoreOverlayContainer = view.findViewById(R.id.vzb_televisionView_appStoreOverlayContainer);
        mAppStoreOverlay = view.findViewById(R.id.vzb_televisionView_appStoreOverlay);
        mAppStoreIcon = view.findViewById(R.id.vzb_televisionView_appStoreIcon);

        if (null != attrs) {
            applyStyle(context, attrs);
        }
    }

    /**
     * Only attributes present in the AttributeSet are applied. The -1 fallbacks are therefore
     * never used, and the alpha values go to View.setAlpha, which expects 0 to 1.
     */
    private void applyStyle(Context context, @NonNull AttributeSet attrs) {
        // first, parse inherited attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VZBTelevisionView);

        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionColor)) {
            int televisionViewColor = a.getColor(R.styleable.VZBTelevisionView_vzb_televisionColor, -1);
            mTelevisionView.setTint(televisionViewColor);
        }

        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionAlpha)) {
            float televisionViewAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_televisionAlpha, -1);
            mTelevisionView.setAlpha(televisionViewAlpha);
        }

        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_appStoreOverlayColor)) {
            int appStoreOverlayColor = a.getColor(R.styleable.VZBTelevisionView_vzb_appStoreOverlayColor, -1);
            mAppStoreOverlay.setTint(appStoreOverlayColor);
        }

        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_appStoreOverlayAlpha)) {
            float appStoreOverlayAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_appStoreOverlayAlpha, -1);
            mAppStoreOverlay.setAlpha(appStoreOverlayAlpha);
        }

        // The Belsario icon colour is read but not applied, and the alpha attribute is only
        // checked.
        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconColor)) {
            int belsarioIconOverlayColor = a.getColor(R.styleable.VZBTelevisionView_vzb_belsarioIconColor, -1);
            // TODO -- support for vzb_belsarioIconColor
        }

        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconAlpha)) {
            // TODO -- support for vzb_belsarioIconAlpha
        }

        // Release the TypedArray so that it can be reused.
        a.recycle();
    }

    // Overrides

    @Override
    public void setTelevisionPosterImage(final String imageUrl) {
        // Clearing the stored bitmap stops a later state change from redrawing a poster from an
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
                // Uses the parent's state at the moment the download completes, since the state
                // may have changed while the image was loading.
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
        // With no stored bitmap, a later switch to the default state clears this drawable in
        // restorePosterImage.
        mTelevisionPosterImage.setImageDrawable(drawable);
    }

    @Override
    public void setTelevisionIcon(final Drawable drawable) {
        // A custom icon replaces both the app store overlay and the animated Belsario icon.
        hideAppStoreOverlay();
        mBelsarioIcon.setVisibility(GONE);
        mTelevisionIcon.setVisibility(VISIBLE);
        mTelevisionIcon.setImageDrawable(drawable);
    }

    @Override
    public void setTelevisionIcon(Drawable drawable, @ColorRes int tintColorId) {
        // tintColorId is a colour resource ID that is looked up through the context's resources.
        // The drawable is mutated so the filter does not tint other users of the same resource.
        int tintColor = getContext().getResources().getColor(tintColorId);
        drawable.mutate().setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        setTelevisionIcon(drawable);
    }

    @Override
    public void setTelevisionIcon(Drawable drawable, @ColorRes int tintColorId, float alpha) {
        // Scales alpha from 0 to 1 onto the 0 to 255 range by truncation. For example, 0.25 gives
        // 63.75, which truncates to 63.
        drawable.setAlpha((int) (255 * alpha));
        setTelevisionIcon(drawable, tintColorId);
    }

    /**
     * This is a no-op here, so callers get no overlay change from it.
     */
    @Override
    public void setBelsarioIconAsOverlay() {
        // NOT SUPPORTED in this view
    }

    @Override
    protected void setConnectingToDeviceState() {
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.DEFAULT);
        mBelsarioIcon.startAnimating();
        setBlurredPosterImage();
    }

    @Override
    protected void setConnectedToDeviceState() {
        // Only the icon style changes, and the poster keeps its current image.
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.CONNECTED);
    }

    @Override
    protected void setDefaultState() {
        // Stops the animation, resets the style and shows the sharp poster again.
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
     * Blurs a fresh copy from the stored original each time and does nothing before a bitmap
     * exists.
     */
    private void setBlurredPosterImage() {
        if (null != mPosterImageBitmap) {
            final Bitmap blurredImage = BlurBuilder.blur(getContext(), mPosterImageBitmap);
            mTelevisionPosterImage.setImageBitmap(blurredImage);
        }
    }

    private void restorePosterImage() {
        // Clears the view first, so with no stored bitmap the poster is left empty.
        mTelevisionPosterImage.setImageDrawable(null);
        if (null != mPosterImageBitmap) {
            mTelevisionPosterImage.setImageBitmap(mPosterImageBitmap);
        }
    }

    /**
     * Hides both icons and shows the overlay container with the given app icon. setTelevisionIcon
     * is the call that hides the container again.
     */
    public void showAppStoreOverlay(Drawable appIcon) {
        mBelsarioIcon.setVisibility(GONE);
        mTelevisionIcon.setVisibility(GONE);
        mAppStoreOverlayContainer.setVisibility(VISIBLE);
        mAppStoreIcon.setImageDrawable(appIcon, false);
    }

    public void hideAppStoreOverlay() {
        mAppStoreOverlayContainer.setVisibility(GONE);
    }
}
