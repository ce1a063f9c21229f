/*
 * Composite view that inflates a television-and-phone layout, tints its parts from XML attributes,
 * and switches its poster between an original and a blurred bitmap as the connection state
 * changes. Styling runs once, at construction: the shared television attributes are read first and
 * the bundle-specific ones second. The poster bitmap is the one piece of shared state. Only the
 * callback overload of setTelevisionPosterImage stores it, the other two overloads clear it, and
 * the state hooks read it through setBlurredPosterImage and restorePosterImage. The icon methods
 * toggle visibility among a static television icon, the animated icon and a supported-devices
 * image.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.sdkutils.BlurBuilder;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class BelsarioTVBundle extends AbstractTelevisionView {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final String LOG_TAG = BelsarioTVBundle.class.getSimpleName();

    // ------------------------------------------------------------------------
    // Instance Members
    // ------------------------------------------------------------------------

    private BelsarioImageView mTelevision;
    private BelsarioImageView mTelevisionIcon;
    private BelsarioImageView mTelevisionPosterImage;
    private BelsarioImageView mTelevisionBackground;
    private BelsarioAnimatedIconView mBelsarioIcon;
    private BelsarioImageView mPhone;
    private BelsarioImageView mPhoneIcon;
    private BelsarioImageView mPhoneBackground;
    private BelsarioImageView mSupportedDevices;
    private BelsarioImageView mLeaderChain;
    /**
     * Last poster bitmap delivered by the callback load. It is null when no poster came through
     * that path, or when a newer poster was set another way, and then blurring and restoring have
     * nothing to work with.
     */
    private Bitmap mPosterImageBitmap;

    // ------------------------------------------------------------------------
    // Constructor(s)
    // ------------------------------------------------------------------------

    public BelsarioTVBundle(Context context) {
        super(context);
        init(context, null);
    }

    public BelsarioTVBundle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BelsarioTVBundle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Runs after the superclass constructor in every constructor. The layout must be inflated into
     * this view before the child lookups, and styling comes last because it tints the children
     * just found.
     */
    private void init(Context context, AttributeSet attrs) {

        View rootView = inflate(context, R.layout.vzb_view_tv_bundle, this);

        mTelevision = rootView.findViewById(R.id.vzb_televisionBundle_television);
        mTelevisionIcon = rootView.findViewById(R.id.vzb_televisionBundle_televisionIcon);
        mTelevisionPosterImage = rootView.findViewById(R.id.vzb_televisionBundle_televisionPoster);
        mTelevisionBackground = rootView.findViewById(R.id.vzb_televisionBundle_televisionBackground);
        mBelsarioIcon = rootView.findViewById(R.id.vzb_televisionBundle_belsarioIcon);

        mPhone = rootView.findViewById(R.id.vzb_televisionBundle_phone);
        mPhoneIcon = rootView.findViewById(R.id.vzb_televisionBundle_phoneIcon);
        mPhoneBackground = rootView.findViewById(R.id.vzb_televisionBundle_phoneBackground);

        mSupportedDevices = rootView.findViewById(R.id.vzb_televisionBundle_supportedDevices);
        mLeaderChain = rootView.findViewById(R.id.vzb_televisionBundle_chain);

        // The one-argument constructor passes null attrs, so views built in code keep the tints
        // and drawables of the layout as inflated.
        if(attrs != null) {
            applyStyle(context, attrs);
        }
    }

    private void applyStyle(Context context, AttributeSet attrs) {

        // Each attribute is applied only when hasValue reports it, so an attribute left out of the
        // XML keeps the layout's own look, and the Color.WHITE fallbacks never stand in for a
        // missing attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VZBTelevisionView);
        {
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionColor)) {
                int televisionColor = a.getColor(R.styleable.VZBTelevisionView_vzb_televisionColor, Color.WHITE);
                mTelevision.setTint(televisionColor);
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionAlpha)) {
                float televisionAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_televisionAlpha, -1f);
                mTelevision.setAlpha(televisionAlpha);
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionBackgroundColor)) {
                int televisionBackgroundColor = a.getColor(R.styleable.VZBTelevisionView_vzb_televisionBackgroundColor, Color.WHITE);
                mTelevisionBackground.setTint(televisionBackgroundColor);
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconColor)) {
                int belsarioIconColor = a.getColor(R.styleable.VZBTelevisionView_vzb_belsarioIconColor, Color.WHITE);
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconAlpha)) {
                float belsarioIconAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_belsarioIconAlpha, -1f);
            }
        }
        // The TypedArray goes back to the system pool here and must not be read afterwards, which
        // is why the variable is reassigned to a fresh array for the bundle attributes.
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.VZBTelevisionBundle);
        {
            if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_phoneColor)) {
                int phoneColor = a.getColor(R.styleable.VZBTelevisionBundle_vzb_phoneColor, Color.WHITE);
                mPhone.setTint(phoneColor);
            }
            if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_phoneAlpha)) {
                float phoneAlpha = a.getFloat(R.styleable.VZBTelevisionBundle_vzb_phoneAlpha, -1f);
                mPhone.setAlpha(phoneAlpha);
            }
            if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_phoneBackgroundColor)) {
                int phoneBackgroundColor = a.getColor(R.styleable.VZBTelevisionBundle_vzb_phoneBackgroundColor, Color.WHITE);
                mPhoneBackground.setTint(phoneBackgroundColor);
            }
            // A drawable given here replaces the layout's phone icon, and the color attribute is
            // read after it, so its tint lands on this new drawable.
            if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_phoneIcon)) {
                Drawable phoneIcon = a.getDrawable(R.styleable.VZBTelevisionBundle_vzb_phoneIcon);
                mPhoneIcon.setImageDrawable(phoneIcon);
            }
            if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_phoneIconColor)) {
                int phoneIconColor = a.getColor(R.styleable.VZBTelevisionBundle_vzb_phoneIconColor, Color.WHITE);
                mPhoneIcon.setTint(phoneIconColor);
            }
            if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_supportedDevicesColor)) {
                int supportedDevicesColor = a.getColor(R.styleable.VZBTelevisionBundle_vzb_supportedDevicesColor, Color.WHITE);
                mSupportedDevices.setTint(supportedDevicesColor);
            }
            if (a.hasValue(R.styleable.VZBTelevisionBundle_vzb_leaderChainColor)) {
                int leaderChainColor = a.getColor(R.styleable.VZBTelevisionBundle_vzb_leaderChainColor, Color.WHITE);
                mLeaderChain.setTint(leaderChainColor);
            }
        }
        a.recycle();
    }

    // ------------------------------------------------------------------------
    // TV Bundle implementation
    // ------------------------------------------------------------------------

    public void setPhoneIcon(Drawable phoneIcon) {
        mPhoneIcon.setImageDrawable(phoneIcon);
    }

    public void setPhoneIcon(int attr) {
        // attr is a theme attribute id, not a drawable resource. UiUtils.resolveDrawableFromAttr
        // looks it up against this view's context, and the result goes through the Drawable
        // overload.
        Drawable icon = UiUtils.resolveDrawableFromAttr(getContext(), attr);
        setPhoneIcon(icon);
    }

    public void setPhoneIconAndTint(Drawable phoneIcon, @ColorRes int resId) {
        // resId names a color resource, not a color value. ContextCompat.getColor turns it into an
        // ARGB int for the view's theme.
        int phoneIconColor = ContextCompat.getColor(this.getContext(), resId);
        // mutate() gives this drawable its own state, so the SRC_ATOP filter, which paints the
        // color over the icon's opaque pixels, does not also tint other drawables loaded from the
        // same resource.
        phoneIcon.mutate().setColorFilter(phoneIconColor, PorterDuff.Mode.SRC_ATOP);
        setPhoneIcon(phoneIcon);
    }

    // ------------------------------------------------------------------------
    // Television View interface implementation
    // ------------------------------------------------------------------------

    @Override
    public void setTelevisionPosterImage(String posterImageUrl) {
        // Dropping the stored bitmap first keeps later state changes from blurring or restoring an
        // older poster over this one. This overload never refills it, so a poster loaded this way
        // is not blurred.
        mPosterImageBitmap = null;
        mTelevisionPosterImage.setImageUrl(posterImageUrl);
    }

    @Override
    public void setTelevisionPosterImage(final String posterImageUrl, final ICommandCallback<Boolean> callback) {
        // The loaded bitmap comes back through this inner callback, and only this overload records
        // it for later blur and restore.
        mTelevisionPosterImage.setImageUrl(posterImageUrl, new ICommandCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap posterImageBitmap) {
                mPosterImageBitmap = posterImageBitmap;

                // The state at arrival decides the first look. For example, a bitmap arriving
                // during POWERING_ON_DEVICE shows as a blurred copy, while one arriving in any
                // other state shows unblurred.
                if (BelsarioTVBundle.this.state == State.CONNECTING_TO_DEVICE
                        || BelsarioTVBundle.this.state == State.POWERING_ON_DEVICE) {
                    setBlurredPosterImage();
                } else {
                    restorePosterImage();
                }

                // The caller hears success only after the poster is on screen. A failed load just
                // forwards the error and leaves the stored bitmap as it was.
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
        // As with the URL-only overload, the stored bitmap is cleared so blur and restore no
        // longer act on an older poster.
        mPosterImageBitmap = null;
        mTelevisionPosterImage.setImageDrawable(posterImageDrawable);
    }

    // ------------------------------------------------------------------------
    // Abstract Television View implementations
    // ------------------------------------------------------------------------
    @Override
    public void setTelevisionIcon(Drawable televisionIcon) {
        // Only the animated icon is hidden here. mTelevisionIcon's own visibility is not touched,
        // so after setBelsarioIconAsOverlay or showSupportedDevices the new drawable is set but
        // stays hidden.
        mBelsarioIcon.setVisibility(View.GONE);
        mTelevisionIcon.setImageDrawable(televisionIcon);
    }

    @Override
    public void setTelevisionIcon(Drawable televisionIcon, @ColorRes int colorResourceId) {
        // colorResourceId is a color resource, and mutate() keeps the SRC_ATOP tint from reaching
        // other drawables built from the same resource.
        int televisionIconColor = ContextCompat.getColor(this.getContext(), colorResourceId);
        televisionIcon.mutate().setColorFilter(televisionIconColor, PorterDuff.Mode.SRC_ATOP);
        setTelevisionIcon(televisionIcon);
    }

    @Override
    public void setTelevisionIcon(Drawable televisionIcon, @ColorRes int colorResourceId, float alpha) {
        // alpha is a fraction mapped onto the drawable's 0 to 255 scale and truncated: 0.5 gives
        // 127 and 1.0 gives 255. The tint is applied afterwards by the two-argument overload.
        int alphaValue = (int) (alpha * 255);
        televisionIcon.setAlpha(alphaValue);

        setTelevisionIcon(televisionIcon, colorResourceId);
    }

    @Override
    public void setBelsarioIconAsOverlay() {
        // The reverse of setTelevisionIcon: the static icon is hidden and the animated one shown.
        mTelevisionIcon.setVisibility(View.GONE);
        mBelsarioIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Both icons are set to GONE; only setBelsarioIconAsOverlay makes the animated one visible again.
     */
    public void showSupportedDevices() {
        mBelsarioIcon.setVisibility(View.GONE);
        mTelevisionIcon.setVisibility(View.GONE);

        // mSupportedDevices is only ever made visible; no method in this class hides it again.
        mSupportedDevices.setVisibility(View.VISIBLE);
    }

    // ------------------------------------------------------------------------
    // Abstract state related implementations
    // ------------------------------------------------------------------------

    @Override
    protected void setConnectingToDeviceState() {
        // Connecting and powering on both animate the icon and blur the poster, and differ only in
        // style: DEFAULT here, POWER_ON below.
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.DEFAULT);
        mBelsarioIcon.startAnimating();

        setBlurredPosterImage();
    }

    @Override
    protected void setConnectedToDeviceState() {
        // Only the style changes, so whatever animation and blur the previous state started stay
        // in place.
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.CONNECTED);
    }

    @Override
    protected void setDefaultState() {
        // The animation is stopped before the style is reset and the unblurred poster is shown.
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
            // The bitmap from BlurBuilder.blur is the one displayed. mPosterImageBitmap is not
            // reassigned, so restorePosterImage can still put the original back. Without a stored
            // bitmap nothing changes.
            Bitmap blurredImage = BlurBuilder.blur(getContext(), mPosterImageBitmap);
            mTelevisionPosterImage.setImageBitmap(blurredImage);
        }
    }

    private void restorePosterImage() {
        // The image view is emptied first, so with no stored bitmap the poster ends up blank. This
        // also removes an image set through the URL-only or Drawable overloads.
        mTelevisionPosterImage.setImageDrawable(null);

        if (null != mPosterImageBitmap) {
            mTelevisionPosterImage.setImageBitmap(mPosterImageBitmap);
        }
    }
}
