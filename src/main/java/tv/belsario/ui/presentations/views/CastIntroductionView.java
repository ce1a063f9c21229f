/*
 * Builds in code a vertical, spaced stack of three children: a header with title and subtitle, a
 * device list and a confirm-style action row. The header and the device list each get their own
 * style, looked up from this view's attributes and applied as a theme overlay, while the action
 * row uses the plain context. The getters return these same three instances, so callers can fill
 * in the text, the devices and the actions.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.LinearLayoutCompat;

import tv.belsario.R;
import tv.belsario.ui.helpers.StyleResHelper;

public class CastIntroductionView extends SpacedLinearLayout {

    @NonNull
    private final HeaderStackView headerStackView;

    @NonNull
    private final DeviceListView deviceListView;

    @NonNull
    private final ActionControlsView actionControlsView;

    public CastIntroductionView(Context context) {
        this(context, null);
    }

    public CastIntroductionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_castIntroductionView);
    }

    public CastIntroductionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);

        // The style resource is resolved from this view's attributes and default style. Wrapping
        // the context with it makes the child take its look from that theme, so the child is
        // created with null attributes and no default style attribute.
        int headerStackViewStyleResId = StyleResHelper.getStyleResource(R.styleable.VZBCastIntroductionView_vzb_headerStackViewStyle, context, attrs, R.styleable.VZBCastIntroductionView, defStyleAttr);
        headerStackView = new HeaderStackView(new ContextThemeWrapper(context, headerStackViewStyleResId), null, 0);
        headerStackView.setLayoutOption(HeaderStackView.LAYOUT_OPTION_TITLE_AND_SUBTITLE);
        addView(headerStackView, new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ));

        int deviceListViewStyleResId = StyleResHelper.getStyleResource(R.styleable.VZBCastIntroductionView_vzb_deviceListViewStyle, context, attrs, R.styleable.VZBCastIntroductionView, defStyleAttr);
        deviceListView = new DeviceListView(new ContextThemeWrapper(context, deviceListViewStyleResId), null, 0);
        deviceListView.setShowPhoneAsOption(false);
        // Passes a fractional maximum of 2.5 visible rows.
        deviceListView.setMaxNumberOfVisibleRow(2.5f);
        deviceListView.interceptParentTouchEvents(true);
        addView(deviceListView, new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ));

        // Built with the unwrapped context, so no style chosen by this view's attributes is
        // applied to it.
        actionControlsView = new ActionControlsView(context);
        actionControlsView.setLayoutOption(ActionControlsView.LAYOUT_OPTION_CONFIRM_ACTION);
        addView(actionControlsView, new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ));
    }

    @NonNull
    public HeaderStackView getHeaderStackView() {
        return headerStackView;
    }

    @NonNull
    public DeviceListView getDeviceListView() {
        return deviceListView;
    }

    @NonNull
    public ActionControlsView getActionControlsView() {
        return actionControlsView;
    }
}
