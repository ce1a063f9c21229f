/*
 * Builds a header row in code: a dismiss icon button pinned to the right edge and a DeviceInfoView
 * filling the space to its left, both vertically centred. Construction runs through
 * applyAttributeSet, which creates the close button first and then the device view, whose layout
 * rule refers to the button's id, so that order has to be kept. Callers then wire click handling
 * through the two listener setters and push a DeviceInstance through setDevice, which forwards it
 * to the device view.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.helpers.StyleResHelper;
import tv.belsario.utils.Logger;

/**
 * A header view designed to host a {@link DeviceInfoView} instance with dismiss action
 */
public class HeaderPlayerLayout extends RelativeLayout {
    private static final String LOG_TAG = "HeaderPlayerLayout";

    /**
     * Public and assigned during construction, yet the setters below still check it for null
     * before using it.
     */
    public DeviceInfoView deviceInfoView;
    private BelsarioImageView mCloseButton;

    public HeaderPlayerLayout(Context context) {
        this(context, null);
    }

    public HeaderPlayerLayout(Context context, AttributeSet attrs) {
        // The two-argument constructor defaults the style to the theme's
        // vzb_headerPlayerLayoutStyle attribute, so headers inflated from XML pick up the theme
        // style.
        this(context, attrs, R.attr.vzb_headerPlayerLayoutStyle);
    }

    public HeaderPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A default style resource of 0 means only defStyleAttr and the theme supply default
        // values.
        init(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr,
                                   int defStyleRes) {
        Logger.d(LOG_TAG, "applyAttributeSet");

        final Resources.Theme theme = context.getTheme();
        // This typed array is only recycled here; the device view's own style is resolved
        // separately through StyleResHelper.
        final TypedArray typedAttrs = theme.obtainStyledAttributes(attrs, R.styleable.VZBHeaderPlayerLayout,
                defStyleAttr, defStyleRes);

        // Must run before addDeviceInfoView, because that method reads mCloseButton.getId() for
        // its LEFT_OF rule and would throw on a null button.
        addCloseButton(R.id.vzb_header_close_button);
        addDeviceInfoView(R.id.vzb_header_player_layout_device_details, attrs, defStyleAttr);

        typedAttrs.recycle();
    }


    private void addDeviceInfoView(@IdRes int resId,  AttributeSet attrs, int defStyleAttr){
        Logger.d(LOG_TAG, "addDeviceInfoView");

        // Resolves the vzb_deviceInfoViewStyle attribute from the XML attrs or the default style
        // into a style resource, then wraps the context with it, so the DeviceInfoView, created
        // with null attrs and style 0, takes its look from that theme overlay.
        final int deviceViewResId = StyleResHelper.getStyleResource(R.styleable.VZBHeaderPlayerLayout_vzb_deviceInfoViewStyle, getContext(), attrs, R.styleable.VZBHeaderPlayerLayout, defStyleAttr);
        deviceInfoView = new DeviceInfoView(new ContextThemeWrapper(getContext(), deviceViewResId), null, 0);
        deviceInfoView.setId(resId);
        deviceInfoView.setClickable(true);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Keeps the device details from running underneath the close button on the right.
        layoutParams.addRule(RelativeLayout.LEFT_OF, mCloseButton.getId());
        addView(deviceInfoView, layoutParams);
    }

    private void addCloseButton(@IdRes int resId){
        Logger.d(LOG_TAG, "addDeviceInfoView");

        mCloseButton = new BelsarioImageView(getContext());
        mCloseButton.setId(resId);
        mCloseButton.setClickable(true);

        try {
            int menu_icon_color = UiUtils.resolveColorFromAttr(getContext(), R.attr.vzb_actionBarMenuItemColor);
            int menu_icon_color_pressed = UiUtils.resolveColorFromAttr(getContext(), R.attr.vzb_secondaryColor);
            boolean showXButton = UiUtils.resolveBooleanFromAttr(getContext(), R.attr.vzb_actionBarShowDismissXButton);

            StateListDrawable drawable = new StateListDrawable();

            Drawable enabledDrawable = null, pressedDrawable = null;

            // Pressed
            pressedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_action_dismiss);
            // mutate() gives this drawable its own state; both icons load from the same resource,
            // so without it the second tint would also recolour the first.
            pressedDrawable.mutate().setColorFilter(menu_icon_color_pressed, PorterDuff.Mode.SRC_ATOP);
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

            // Enabled state
            enabledDrawable = ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_action_dismiss);
            enabledDrawable.mutate().setColorFilter(menu_icon_color, PorterDuff.Mode.SRC_ATOP);
            // StateListDrawable uses the first entry that matches, in insertion order, and an
            // empty state set matches every state, so this entry has to follow the pressed one or
            // the pressed tint would never show.
            drawable.addState(new int[]{}, enabledDrawable);

            mCloseButton.setImageDrawable(drawable);

            // When the theme flag is false the button is styled but never added, so it stays off
            // screen even though a click listener can still be set on it.
            if (showXButton) {
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                addView(mCloseButton, layoutParams);
            }
        } catch (Exception e) {
            // Any exception while resolving the theme attributes or drawables lands here; if it
            // happens before addView, the button is left out of the layout.
            Logger.w(LOG_TAG, "ActionBar menu resource id not found");
        }
    }

    public void setOnDeviceInfoClickListener(View.OnClickListener listener){
        Logger.d(LOG_TAG, "setOnDeviceInfoClickListener " + "listener = "+ listener+ " deviceInfoView = "+ deviceInfoView);
        if (null != deviceInfoView){
            deviceInfoView.setOnClickListener(listener);
        }
    }

    public void setOnCloseButtonClickListener(View.OnClickListener listener){
        Logger.d(LOG_TAG, "setOnCloseButtonClickListener " + "listener = "+ listener+ " closeButton = "+ mCloseButton);
        if (null != mCloseButton){
            mCloseButton.setOnClickListener(listener);
        }
    }

    public void setDevice(final DeviceInstance deviceInstance) {
        // A null device is ignored, so the view keeps showing whichever device it was last given.
        if (null != deviceInstance && null != deviceInfoView){
            deviceInfoView.setDevice(deviceInstance);
        }
    }
}
