/*
 * Shows one device as an icon and/or text by inflating a fixed layout into this FrameLayout and
 * reading style attributes once, at construction. Every constructor ends in init, which finds the
 * child views and then applies the attributes. setDevice must be called afterwards to fill the
 * views: it reapplies the layout style, picks the icon and sets the name and type text. Layout
 * style decides which children are visible and adjusts margins or gravity, while icon style picks
 * either a tinted generic drawable or a per-device thumbnail.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.IntDef;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.Logger;

/**
 * View that presents info about a device
 * Contains the device icon, friendly name and optionally device type
 *
 */

public class DeviceInfoView extends FrameLayout {
    /**
     * Generic icon or a squareized image of the device
     * Uses IconType
     */
    private int mIconStyle = ICON_REAL;
    /**
     * Which of icon, friendly name and device type are shown
     */
    private int mLayoutStyle = DEVICE_NAME_AND_ICON;

    // Device icon
    private SquareImageView mDeviceIcon;
    // Parent of friendly name and device type TextViews
    private ViewGroup mTextContainer;
    // Device name
    private BelsarioTextView mDeviceFriendlyName;
    // Device type
    private BelsarioTextView mDeviceType;

    // XML styleable
    private Drawable mGenericDeviceDrawable;
    /**
     * Stays 0 (Color.TRANSPARENT) unless the attribute is set, and in that case setDeviceIcon
     * applies no tint.
     */
    private int mDeviceIconColor;
    /**
     * Despite its name, this value is applied as the icon's left margin, and only for
     * ICON_GENERIC.
     */
    private float mGenericDeviceIconPadding;
    /**
     * Applied as the text container's left margin, only in the two styles that hide the icon.
     */
    private float mTextContainerPadding;

    // Device instance
    private DeviceInstance mDevice;

    /**
     * Values for mLayoutStyle, matched in setLayoutStyle; any other value matches no case and
     * leaves the inflated visibilities as they are.
     */
    public static final int DEVICE_NAME_ONLY = 0;
    public static final int DEVICE_NAME_AND_TYPE = 1;
    public static final int DEVICE_NAME_AND_ICON = 2;
    public static final int DEVICE_ICON_NAME_AND_TYPE = 3;
    public static final int DEVICE_ICON_ONLY = 4;

    /**
     * Limits mIconStyle values to the two constants below, checked at source level only.
     */
    @IntDef({ICON_GENERIC, ICON_REAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface IconType {}
    public static final int ICON_GENERIC = 0;
    public static final int ICON_REAL = 1;

    // Default constructors

    public DeviceInfoView(Context context) {
        this(context, null);
    }

    public DeviceInfoView(Context context, AttributeSet attrs) {
        // Routes through the theme attribute so that a theme-wide style supplies defaults for
        // views created from XML.
        this(context, attrs, R.attr.vzb_deviceInfoViewStyle);
    }

    public DeviceInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DeviceInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Uses R.attr.vzb_deviceInfoViewStyle as defStyleAttr instead of the passed in value
        init(context, attrs, R.attr.vzb_deviceInfoViewStyle, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater
            .from(getContext())
            .inflate(R.layout.vzb_view_device_info, this);

        mDeviceIcon = findViewById(R.id.deviceinfo_icon);
        mTextContainer = findViewById(R.id.deviceinfo_text_container);
        mDeviceFriendlyName = findViewById(R.id.deviceinfo_friendly_name);
        mDeviceType = findViewById(R.id.deviceinfo_device_type);

        // Must run after the findViewById calls, because it edits the icon's layout params when
        // the icon style is generic.
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);

        // Layout previews never call setDevice, so the style and a sample icon and name are
        // applied here instead.
        if (isInEditMode()) {
            // Setup some options for rendering in Android Studio IDE
            setLayoutStyle();
            mDeviceIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_roku_active));
            mDeviceFriendlyName.setText("Roku device");
        }
    }

    /**
     * Must be called after layout, because it reads the current size; before layout the height is
     * 0, giving a 0x0 icon. Example: height 48, factor 1.5 gives 72x72.
     */
    public void resizeDeviceIcon(float factor) {
        int currentH = mDeviceIcon.getHeight();
        int currentW = mDeviceIcon.getWidth();

        // Icon stays square, so width follows the scaled height
        int newH = (int) (currentH * factor);
        int newW = newH;

        mDeviceIcon.getLayoutParams().height = newH;
        mDeviceIcon.getLayoutParams().width = newW;

        Logger.v("DeviceInfoView", String.format("resizing device icon from H-W %d, %d to %d %d", currentH, currentW, newH, newW));

        // The cast requires the current drawable to be a BitmapDrawable, which setDevice or
        // setImageBitmap put in place.
        BitmapDrawable d = (BitmapDrawable) mDeviceIcon.getDrawable();
        Bitmap originalBitmap = d.getBitmap();
        // Both target dimensions come from the bitmap's height, so the result is square: a
        // 40px-high bitmap with factor 2 becomes 80x80.
        Bitmap b = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getHeight() * factor), (int) (originalBitmap.getHeight()*factor), false);
        mDeviceIcon.setImageBitmap(b);
    }

    /**
     * Iterates only over the attributes actually present in XML or the style, so fields not found
     * there keep their declared defaults and the getInt/getColor fallbacks apply only when a
     * present value cannot be read.
     */
    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.VZBDeviceInfoView, defStyleAttr, defStyleRes);

        int attributeCount = a.getIndexCount();
        for (int i = 0; i < attributeCount; i++) {
            int attr = a.getIndex(i);
            if (R.styleable.VZBDeviceInfoView_vzb_layoutStyle == attr) {
                mLayoutStyle = a.getInt(
                        R.styleable.VZBDeviceInfoView_vzb_layoutStyle,
                        DEVICE_NAME_AND_ICON);
            } else if (R.styleable.VZBDeviceInfoView_vzb_iconStyle == attr) {
                mIconStyle = a.getInt(
                        R.styleable.VZBDeviceInfoView_vzb_iconStyle,
                        ICON_REAL);
            }
            else if (R.styleable.VZBDeviceInfoView_vzb_genericDeviceIcon == attr) {
                // Wrapping makes the drawable tintable through DrawableCompat.setTint in
                // setDeviceIcon.
                mGenericDeviceDrawable = DrawableCompat.wrap(ContextCompat
                        .getDrawable(
                                getContext(),
                                a.getResourceId(
                                        R.styleable.VZBDeviceInfoView_vzb_genericDeviceIcon,
                                        R.drawable.vzb_ic_media_route_on_mono_dark)));
            } else if (R.styleable.VZBDeviceInfoView_vzb_deviceIconColor == attr) {
                mDeviceIconColor = a.getColor(
                        R.styleable.VZBDeviceInfoView_vzb_deviceIconColor,
                        Color.WHITE);
            } else if (R.styleable.VZBDeviceInfoView_vzb_genericDeviceIconLeftMargin == attr) {
                mGenericDeviceIconPadding = a.getDimension(
                        R.styleable.VZBDeviceInfoView_vzb_genericDeviceIconLeftMargin,
                        0f);
            } else if (R.styleable.VZBDeviceInfoView_vzb_textContainerLeftMarginForTextOnlyTypes == attr) {
                mTextContainerPadding = a.getDimension(
                        R.styleable.VZBDeviceInfoView_vzb_textContainerLeftMarginForTextOnlyTypes,
                        0f);
            }
        }

        // The cast assumes the icon sits inside a LinearLayout in the inflated layout.
        if (ICON_GENERIC == mIconStyle) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDeviceIcon.getLayoutParams();
            params.leftMargin = (int) mGenericDeviceIconPadding;
        }

        // Every value has been copied into fields at this point, so the array can go back to the
        // pool.
        a.recycle();
    }

    /**
     * The device must be non-null, since its name and type are read directly. The layout style is
     * applied again here, so each call restores visibilities.
     */
    public void setDevice(DeviceInstance device) {
        mDevice = device;

        setLayoutStyle();

        setDeviceIcon();

        mDeviceFriendlyName.setText(mDevice.mFriendlyName);

        mDeviceType.setText(mDevice.getDeviceType().mDeviceName);
    }

    private void setLayoutStyle() {
        switch (mLayoutStyle) {
            case DEVICE_NAME_ONLY:
                mDeviceIcon.setVisibility(View.GONE);
                mDeviceFriendlyName.setVisibility(View.VISIBLE);
                mDeviceType.setVisibility(View.GONE);
                // Only the text-only styles set this margin, so the text lines up where the hidden
                // icon would have been.
                LinearLayout.LayoutParams textContainerParams = (LinearLayout.LayoutParams) mTextContainer.getLayoutParams();
                textContainerParams.leftMargin = (int) mTextContainerPadding;
                break;
            case DEVICE_NAME_AND_TYPE:
                mDeviceIcon.setVisibility(View.GONE);
                mDeviceFriendlyName.setVisibility(View.VISIBLE);
                mDeviceType.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams textContainerParams2 = (LinearLayout.LayoutParams) mTextContainer.getLayoutParams();
                textContainerParams2.leftMargin = (int) mTextContainerPadding;
                break;
            case DEVICE_NAME_AND_ICON:
                mDeviceIcon.setVisibility(View.VISIBLE);
                mDeviceFriendlyName.setVisibility(View.VISIBLE);
                mDeviceType.setVisibility(View.GONE);
                break;
            case DEVICE_ICON_NAME_AND_TYPE:
                mDeviceIcon.setVisibility(View.VISIBLE);
                mDeviceFriendlyName.setVisibility(View.VISIBLE);
                mDeviceType.setVisibility(View.VISIBLE);
                break;
            case DEVICE_ICON_ONLY:
                mDeviceIcon.setVisibility(View.VISIBLE);
                mDeviceFriendlyName.setVisibility(View.GONE);
                mDeviceType.setVisibility(View.GONE);
                // The icon-only style centres the whole container inside this FrameLayout, so the
                // parent params are FrameLayout.LayoutParams.
                LinearLayout deviceInfoLayout = findViewById(R.id.deviceinfo_container);
                LayoutParams parentParams = (LayoutParams) deviceInfoLayout.getLayoutParams();
                parentParams.gravity = Gravity.CENTER;
                break;
        }
    }

    private void setDeviceIcon() {
        switch (mIconStyle) {
            case ICON_GENERIC:
                // A transparent colour, which is also the unset default of 0, means the drawable
                // keeps its own colours.
                if (Color.TRANSPARENT != mDeviceIconColor) {
                    DrawableCompat.setTint(mGenericDeviceDrawable, mDeviceIconColor);
                }
                mDeviceIcon.setImageDrawable(mGenericDeviceDrawable);
                break;
            case ICON_REAL:
            default:
                // ICON_REAL and any unknown style both load the thumbnail that UiUtils picks for
                // this device.
                mDeviceIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), UiUtils.getDeviceInstanceThumbnailResource(mDevice)));
                break;
        }
    }
}
