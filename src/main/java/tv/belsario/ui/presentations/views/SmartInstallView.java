/*
 * Builds a fixed vertical pair in its constructor: a themed device info stack on top and an action
 * controls view set to the confirm layout below. Because the parent inserts spacers, the
 * configured child spacing appears between the two. The getters hand both children to callers, who
 * fill and wire them up.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import tv.belsario.R;
import tv.belsario.ui.helpers.StyleResHelper;

/**
 * Class extends {@link SpacedLinearLayout} and displays a {@link DeviceInfoStackView} and {@link ActionControlsView}
 */
public class SmartInstallView extends SpacedLinearLayout {

    // Class tag
    protected final String LOG_TAG = this.getClass().getSimpleName();

    private DeviceInfoStackView deviceInfoStackView;
    private ActionControlsView actionControlsView;

    public SmartInstallView(Context context) {
        this(context, null);
    }

    public SmartInstallView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_smartInstallViewStyle);
    }

    public SmartInstallView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Vertical orientation is forced before any child is added so the parent's spacer between
        // the two children is sized by its vertical rules.
        setOrientation(VERTICAL);

        // Looks up the style resource given by vzb_deviceInfoStackViewStyle through the XML
        // attributes and defStyleAttr.
        int deviceViewResId = StyleResHelper.getStyleResource(
                R.styleable.VZBSmartInstallView_vzb_deviceInfoStackViewStyle,
                context,
                attrs,
                R.styleable.VZBSmartInstallView,
                defStyleAttr);

        // Null attrs and a zero style attribute leave the wrapper theme as the only style source
        // for the device info stack.
        deviceInfoStackView = new DeviceInfoStackView(new ContextThemeWrapper(context, deviceViewResId), null, 0);
        addView(deviceInfoStackView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        actionControlsView = new ActionControlsView(context);
        actionControlsView.setLayoutOption(ActionControlsView.LAYOUT_OPTION_CONFIRM_ACTION);
        addView(actionControlsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Never null after construction, since both children are created in the constructor.
     */
    @NonNull
    public DeviceInfoStackView getDeviceInfoStackView() {
        return deviceInfoStackView;
    }

    @NonNull
    public ActionControlsView getActionControlsView() {
        return actionControlsView;
    }
}
