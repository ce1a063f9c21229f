/*
 * Shows a cast-button overlay that lists the allowed devices from DeviceCache and passes the
 * user's pick to the card controller. onViewCreated binds the overlay and list views, applies the
 * configured titles and the collapsed row limit, then runs the same refresh that onResume,
 * onAllowedDeviceListChanged and onDeviceConnectionStatusChanged use. That refresh re-reads
 * DeviceCache each time and switches the title, subtitle, dividers and help button between a
 * no-devices state and a device-list state. Clicking a non-local device first checks its screen
 * config for a launch-disabled message and, if one is set, shows it in a dialog instead of
 * selecting the device. The help button opens a configured URL with an ACTION_VIEW intent.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.DeviceListBottomSheetView;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.presentations.views.OverlayLayout;
import tv.belsario.utils.Logger;

public class CastButtonDeviceSelectionCardOverlayFragment extends
    OverlayFragment<DeviceSelectionCardContract.Controller> implements
    DeviceSelectionCardContract.View {

    private final static String LOG_TAG = CastButtonDeviceSelectionCardOverlayFragment.class.getSimpleName();

    /**
     * Root overlay view; when it is a DeviceListBottomSheetView, the final step of
     * updateUIBasedOnDeviceCount gives it the device list instead of mDeviceListView.
     */
    private OverlayLayout mOverlayLayout;
    /**
     * Null until onViewCreated; updateDeviceList checks it, so device-change signals that arrive
     * before the view exists are ignored.
     */
    private DeviceListView mDeviceListView;

    // **********************************************************************
    // Fragment lifecycle
    // **********************************************************************

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded once per fragment creation, not on each view creation or resume.
        MetricsAdapter.deviceSelectionCardShown();

    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view =  inflater.inflate(
                R.layout.vzb_fragment_device_selection_cast_button_overlay,
                container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                                 Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOverlayLayout = (OverlayLayout) view.findViewById(R.id.vzb_overlay_layout);
        mDeviceListView = (DeviceListView) view.findViewById(R.id.device_list_view);

        // These are starting texts only; the refresh at the end of this method replaces them based
        // on the device count.
        String title = UiConfigManager.getInstance().getCardCastIconTitle();
        String subTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesSubTitle();
        mDeviceListView.setTitleText(title);
        mDeviceListView.setSubTitleText(subTitle);
        mDeviceListView.setOnDeviceClickListener(mDeviceClickListener);
        // The local phone is not offered as a row in this overlay.
        mDeviceListView.setShowPhoneAsOption(false);
        // The row limit is a string resource parsed as a float, so a fractional value is accepted;
        // a non-numeric string makes parseFloat throw, and without a context -1 is passed instead.
        float maxNumberOfVisibleDevice = null != getContext()
                ? Float.parseFloat(getContext().getResources()
                .getString(R.string.vzb_device_selection_overlay_collapsed_device_count))
                :-1;
        mDeviceListView.setMaxNumberOfVisibleRow(maxNumberOfVisibleDevice);

        // Fills the list and sets the count-dependent texts from the current cache before the
        // first resume.
        onAllowedDeviceListChanged();

        // If flow metadata indicates that we should show Help in cast button UX, show it
        boolean fShouldShowHelp = UiConfigManager.getInstance().getFlowCastIconShouldShowHelp();
        Logger.v(LOG_TAG, "View created - shouldShowHelp = " + fShouldShowHelp);
        // This runs after the refresh above, so the help button is made visible here whatever the
        // device count; the refresh from onResume then applies the device-count rule again.
        if (fShouldShowHelp) {
            // getHelpButton can return null, in which case no help button is set up.
            Button helpButton = mDeviceListView.getHelpButton();
            if (null != helpButton) {
                helpButton.setVisibility(View.VISIBLE);
                String helpTitle = UiConfigManager.getInstance().getCardCastIconHelpTitle();
                helpButton.setText(helpTitle);
                helpButton.setOnClickListener(helpButtonClickListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.v(LOG_TAG, "External signal - onResume deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        // Refreshing on every resume picks up cache changes that happened while the fragment was
        // paused.
        updateDeviceList();
    }

    /**
     * Shared refresh path: pushes the cache's allowed list into the view, then adjusts texts and
     * help button for the count.
     */
    private void updateDeviceList() {
        if (null != mDeviceListView) {
            mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            updateUIBasedOnDeviceCount();
        }
    }

    /**
     * Branches on DeviceCache's allowed count; 0 gives the no-devices texts and hidden dividers,
     * any other count gives the plain title, an empty subtitle and style-based dividers.
     */
    private void updateUIBasedOnDeviceCount() {

        String title, subTitle;
        int deviceCount = DeviceCache.getInstance().getAllowedDeviceCount();
        if (0 == deviceCount) {
            title = UiConfigManager.getInstance().getCardCastIconNoDevicesTitle();
            subTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesSubTitle();
            Logger.v(LOG_TAG, "No available devices - noDevicesTitle = " + title + " noDevicesSubTitle = " + subTitle);
            mDeviceListView.setTitleText(title);
            mDeviceListView.setSubTitleText(subTitle);
            mDeviceListView.hideHeaderAndFooterDividers();
            boolean fShouldShowHelp = UiConfigManager.getInstance().getFlowCastIconShouldShowHelp();
            Logger.v(LOG_TAG, "shouldShowHelp = " + fShouldShowHelp);
            // In the no-devices state the help button is only ever shown here, never hidden.
            if (fShouldShowHelp) {
                Button helpButton = mDeviceListView.getHelpButton();
                if (null != helpButton) {
                    helpButton.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            title = UiConfigManager.getInstance().getCardCastIconTitle();
            subTitle = "";
            mDeviceListView.setTitleText(title);
            mDeviceListView.setSubTitleText(subTitle);
            mDeviceListView.showHeaderAndFooterBasedOnStyles();
            boolean fShouldShowHelp = UiConfigManager.getInstance().getFlowCastIconShouldShowHelpOnAvailableDevices();
            Logger.v(LOG_TAG, "shouldShowHelpOnAvailableDevices = " + fShouldShowHelp);
            // With devices present the button is hidden only when help-on-available-devices is
            // off; otherwise its visibility is left as it was.
            if (!fShouldShowHelp) {
                Button helpButton = mDeviceListView.getHelpButton();
                if (null != helpButton) {
                    helpButton.setVisibility(View.GONE);
                }
            }
        }

        // mDeviceListView was already used above and the only caller checks it for null first.
        if (null != mDeviceListView) {
            if (mOverlayLayout instanceof DeviceListBottomSheetView) {
                ((DeviceListBottomSheetView)mOverlayLayout).updateData(DeviceCache.getInstance().getAllowedDeviceList());
            }
            else {
                mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            }
        }
    }

    public void onWifiStatusChanged() {
        // Only shows a fixed short toast; the device list is not refreshed on Wi-Fi changes.
        Toast.makeText(getActivity(), "Handle Wifi State changed", Toast.LENGTH_SHORT).show();
    }

    public void smoothScrollToListPosition(int position) {
    }

    @Override
    public void onAllowedDeviceListChanged() {
        // Both external signals take the same refresh path, so a count change also updates title,
        // subtitle and help button.
        Logger.i(LOG_TAG, "External signal - Allowed device list changed with deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        updateDeviceList();
    }

    @Override
    public void onDeviceConnectionStatusChanged() {
        Logger.i(LOG_TAG, "External signal - Device connection status changed with deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        updateDeviceList();
    }

    // **********************************************************************
    // User actions
    // **********************************************************************

    private DeviceListView.OnDeviceClickListener mDeviceClickListener =
        new DeviceListView.OnDeviceClickListener() {
            @Override
            public void onDeviceClicked(DeviceInstance deviceInstance) {
                // When no controller is attached, the selection is dropped after the launch check.
                DeviceSelectionCardContract.Controller controller = getCardController();

                //check if launch is disabled for this device
                DeviceInstance localDevice = DeviceInstance.getLocalDevice();
                // The local device always skips the launch-disabled check.
                if (!localDevice.equals(deviceInstance)) {
                    try {
                        // Looks up the screen config by the device type's config name; a non-empty
                        // launch-disabled message blocks selection and shows the dialog instead.
                        // Any exception in this lookup is printed and the selection goes on as if
                        // launching were allowed.
                        String errorMessage = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;
                        if (!errorMessage.isEmpty()) {
                            showDialog(deviceInstance, errorMessage);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (null != controller) {
                    controller.userDidSelectDevice(deviceInstance);
                }
            }

            // The dialog is titled with the device type name; its OK button has no listener, so it
            // only dismisses.
            private void showDialog(DeviceInstance deviceInstance, String message){
                new AlertDialog.Builder(getContext())
                        .setTitle(deviceInstance.getDeviceType().mDeviceName)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        };

    private View.OnClickListener helpButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click's own view supplies the context used to start the browser.
            if (null != v) {
                onHelpButtonClick(v.getContext());
            }
        }
    };

    /**
     * An empty or null help URL does nothing; if no activity handles the VIEW intent, the
     * ActivityNotFoundException is caught and logged.
     */
    private void onHelpButtonClick(Context context) {
        String helpURL = UiConfigManager.getInstance().getCardCastIconHelpURL();
        if (!TextUtils.isEmpty(helpURL)) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpURL));
                if (null != context) {
                    context.startActivity(browserIntent);
                }
            }
            catch (ActivityNotFoundException e) {
                Logger.e(LOG_TAG, "Did not find a browser to launch helpURL");
            }
        }
    }
}
