/*
 * Draws one device row with device details on the left and a status accessory on the right. The
 * accessory is an icon plus a connecting bar and a power-on bar. Styled attributes are read once,
 * at construction, and one of them creates the DeviceInfoView that setDevice writes to, so that
 * style must supply vzb_deviceInfoViewStyle. On each setDevice the accessory state is picked from
 * the current device model, the allowed-device cache and a PowerController, in a fixed order of
 * priority.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import java.util.List;

import tv.belsario.R;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.helpers.BackgroundStyleHelper;
import tv.belsario.ui.helpers.StyleResHelper;

/**
 * DeviceListItemView displays a {@link DeviceInstance} and displays UI on
 * whether the device can be connected to.
 */
public class DeviceListItemView extends FrameLayout {

    /**
     * Horizontal root from the inflated layout; the DeviceInfoView is inserted into it ahead of
     * the accessory.
     */
    private final LinearLayout mLayoutRootView;
    private DeviceInfoView mDeviceInfoView;
    private ViewGroup mAccessory;
    private ImageView mAccessoryIcon;
    private ProgressBar mAccessoryConnectingIndicator;
    private ProgressBar mAccessoryPowerIndicator;
    /**
     * Stays false unless vzb_showAccessory is present. setDevice applies it again on every call as
     * the accessory's base visibility.
     */
    private boolean mShowAccessory;
    /**
     * When true, the row whose device equals the first allowed device shows a checkmark, and this
     * outranks every other state.
     */
    private boolean mShowFirstInListAccessory;

    public DeviceListItemView(Context context) {
        this(context, null);
    }

    public DeviceListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors pass defStyleAttr 0, so values come from attrs or from the
     * context's theme; wrapping the context in a ContextThemeWrapper is how callers style a row.
     */
    public DeviceListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the children, so the findViewById calls below
        // can find them.
        LayoutInflater.from(context).inflate(R.layout.vzb_view_device_list_item, this);
        mLayoutRootView = findViewById(R.id.deviceListItem_rootView);
        mAccessory = findViewById(R.id.deviceListItem_accessory);
        mAccessoryIcon = findViewById(R.id.deviceListItem_accessory_icon);
        mAccessoryConnectingIndicator = findViewById(R.id.deviceListItem_loadingBar);
        mAccessoryPowerIndicator = findViewById(R.id.deviceListItem_turningOn);
        // Must run after the lookups, because addDeviceInfoView adds its view into
        // mLayoutRootView.
        applyAttributeSet(context, attrs, defStyleAttr, 0);
    }

    /**
     * Applies the provided {@link AttributeSet} data to this view.
     */
    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Resources.Theme theme = context.getTheme();
        final TypedArray attributes = theme.obtainStyledAttributes(attrs,
                R.styleable.VZBDeviceListItemView, defStyleAttr, defStyleRes);

        // getIndexCount and getIndex cover only attributes that actually have a value, so absent
        // ones leave the fields at their defaults.
        final int count = attributes.getIndexCount();
        for (int index = 0; index < count; index++) {
            final int attr = attributes.getIndex(index);

            // The index is known to hold a value here, so the fallback passed to getBoolean is not
            // used.
            if (R.styleable.VZBDeviceListItemView_vzb_showAccessory == attr) {
                mShowAccessory = attributes.getBoolean(attr, true);
            } else if (R.styleable.VZBDeviceListItemView_vzb_showFirstInListAccessory == attr) {
                mShowFirstInListAccessory = attributes.getBoolean(attr, false);
            } else if (R.styleable.VZBDeviceListItemView_vzb_listItemStyle == attr) {
                // list item style is not applied here
            }

            // A separate if rather than part of the chain above; this attribute is what creates
            // the DeviceInfoView.
            if (R.styleable.VZBDeviceListItemView_vzb_deviceInfoViewStyle == attr) {
                addDeviceInfoView(attr, attrs, defStyleAttr);
            }
        }

        attributes.recycle();

        // Apply a background selector drawable with state list
        BackgroundStyleHelper.applyBackgroundDrawableStateList(this, attrs, defStyleAttr,
                defStyleRes);
    }

    /**
     * Adds a DeviceInfoView to be used for this view.
     */
    private void addDeviceInfoView(int attr, AttributeSet attrs, int defStyleAttr) {
        // Resolves the style resource for the info view and gives it to the child through a
        // ContextThemeWrapper, so the child reads its attributes from that theme.
        final int deviceViewResId =
                StyleResHelper.getStyleResource(attr, getContext(), attrs,
                        R.styleable.VZBDeviceListItemView, defStyleAttr);
        mDeviceInfoView = new DeviceInfoView(new ContextThemeWrapper(getContext(),
                deviceViewResId));

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 with wrap_content lets the info view take the width the accessory leaves free.
        layoutParams.weight = 1;
        // add the subview at index 0 so the accessory stays on the right
        mLayoutRootView.addView(mDeviceInfoView, 0, layoutParams);
    }

    /**
     * Set the display for this device list item
     */
    public void setDevice(DeviceInstance device) {
       // A null device returns early and keeps whatever the row showed before.
       if (null == device) {
           return;
       }
        mDeviceInfoView.setDevice(device);

        // set accessory visibility
        mAccessory.setVisibility(mShowAccessory ? View.VISIBLE : View.GONE);

        // The order of these checks decides which state wins. The first-in-list checkmark forces
        // the accessory visible even when mShowAccessory is false, and it takes priority over
        // connected and selected. The connected and selected checks compare by reference, not
        // equals; powering on matches the pre-selected device by equals.
        if (mShowFirstInListAccessory && isFirstDevice(device)) {
            // Overrides the base visibility just set above.
            mAccessory.setVisibility(View.VISIBLE);
            setChecked();
        } else if (CurrentDeviceModelFactory.getInstance().getConnectedDevice() == device) {
            setConnected();
        } else if (CurrentDeviceModelFactory.getInstance().getSelectedDevice() == device) {
            setConnecting();
        } else if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() ==
                CurrentDeviceModel.DeviceState.SCREEN_POWER_ON_STARTED &&
                device.equals(CurrentDeviceModelFactory.getInstance().getPreSelectedDevice())) {
            setPoweringOn();
        } else if (device.isOff()) {
            PowerController powerController = new PowerController(getContext());
            boolean canPowerOn = powerController.canPowerOn(device);
            if (canPowerOn) {
                setOff(true);
            } else {
                setOff(false);
            }

        } else {
            setOn();
        }
    }

    /**
     * An empty allowed list gives null here, and equals(null) is false under the Object contract,
     * so no row is treated as first.
     */
    private boolean isFirstDevice(@NonNull DeviceInstance device) {
        final List<DeviceInstance> allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
        final DeviceInstance firstDeviceInList = allowedDevices.isEmpty() ? null : allowedDevices.get(0);

        return device.equals(firstDeviceInList);
    }

    /**
     * Displays the checked/selected state
     */
    private void setChecked() {
        // Each state setter writes the icon and both progress bars, so each state fully replaces
        // the previous one. The connecting bar uses GONE, while the power bar uses INVISIBLE and
        // keeps its space.
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkmark);
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Displays the connected state
     */
    private void setConnected() {
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkbox);
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Displays the connecting state
     */
    private void setConnecting() {
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
        mAccessoryConnectingIndicator.setVisibility(View.VISIBLE);
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Displays the powering on state
     */
    private void setPoweringOn() {
        // Same icon as setOff(true); the two differ only in that this one shows the power bar.
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_tv_power_on);
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        mAccessoryPowerIndicator.setVisibility(View.VISIBLE);
    }


    /**
     * Displays the off state
     */
    private void setOff(boolean canPowerOn) {

        if (canPowerOn) {
            mAccessoryIcon.setImageResource(R.drawable.vzb_ic_tv_power_on);
        } else {
            mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
        }
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }


    /**
     * Displays the On state
     */
    private void setOn() {
        // Looks the same as setOff(false): inactive checkbox and no progress bar.
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }
}
