/*
 * Presents the cast button's device selection card: a list of allowed devices from DeviceCache,
 * with titles, subtitles and an optional help button driven by the UI config. updateDeviceList
 * rebuilds the list and its header on resume and whenever the controller signals that the allowed
 * list or a device's connection status changed. Tapping a device other than the local one first
 * looks up that device type's screen config for a launch disabled message; a non-empty message is
 * shown in a dialog instead of selecting. In all other cases the device goes to the card
 * controller, and the help button opens the configured help URL.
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
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.utils.Logger;

public class CastButtonDeviceSelectionCardFragment extends BaseFragment<DeviceSelectionCardContract.Controller>
        implements DeviceSelectionCardContract.View {

    private static final String LOG_TAG = CastButtonDeviceSelectionCardFragment.class.getSimpleName();

    //
    // Member Variables
    //

    private DeviceListView mDeviceListView = null;

    //
    // Fragment Lifecycle
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reported in onCreate rather than onResume, so returning to the card without recreating
        // the fragment does not report it again.
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_device_selection_cast_button, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDeviceListView = view.findViewById(R.id.vzb_deviceSelection_devicesListView);
        String titleFromConfig = UiConfigManager.getInstance().getCardCastIconTitle();
        // This title is replaced on resume by updateUIBasedOnDeviceCount, which sets either the
        // same configured title or the no devices title.
        mDeviceListView.setTitleText(titleFromConfig);
        mDeviceListView.setOnDeviceClickListener(mDeviceClickListener);
        mDeviceListView.setShowPhoneAsOption(false);

        boolean shouldShowHelp = UiConfigManager.getInstance().getFlowCastIconShouldShowHelp();
        Logger.v(LOG_TAG, "View created - shouldShowHelp = " + shouldShowHelp);
        // The help button gets its text and click listener only here, and only when this flag is
        // on and the list view provides a button; otherwise its visibility is not touched.
        if (shouldShowHelp) {
            Button helpButton = mDeviceListView.getHelpButton();
            if (null != helpButton){
                helpButton.setVisibility(View.VISIBLE);
                String helpTitleFromConfig = UiConfigManager.getInstance().getCardCastIconHelpTitle();
                helpButton.setText(helpTitleFromConfig);
                helpButton.setOnClickListener(helpButtonClickListener);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        Logger.v(LOG_TAG, "External signal - onResume deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        updateDeviceList();
    }

    /**
     * Update the labels and device list
     */
    private void updateDeviceList() {
        // Does nothing until onViewCreated has found the list view, so early signals from the
        // controller are dropped and onResume refreshes the list later.
        if (null != mDeviceListView) {
            mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            updateUIBasedOnDeviceCount();
        }
    }

    private void updateUIBasedOnDeviceCount() {
        // The count is read again from DeviceCache, separately from the list just passed to
        // updateData, and the header texts follow this count.
        int deviceCount = DeviceCache.getInstance().getAllowedDeviceCount();

        // Example: with zero allowed devices the card shows the no devices title and subtitle,
        // hides the dividers and shows the help button if the help flag is on; with three devices
        // it shows the normal title, an empty subtitle and dividers based on styles.
        if (0 == deviceCount) {
            String noDevicesTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesTitle();
            String noDevicesSubTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesSubTitle();

            Logger.v(LOG_TAG, "No available devices - noDevicesTitle = " + noDevicesTitle + " noDevicesSubTitle = " + noDevicesSubTitle);

            mDeviceListView.setTitleText(noDevicesTitle);
            mDeviceListView.setSubTitleText(noDevicesSubTitle);
            mDeviceListView.hideHeaderAndFooterDividers();

            boolean shouldShowHelp = UiConfigManager.getInstance().getFlowCastIconShouldShowHelp();
            Logger.v(LOG_TAG, "shouldShowHelp = " + shouldShowHelp);
            if (shouldShowHelp) {
                Button helpButton = mDeviceListView.getHelpButton();
                if (null != helpButton){
                    // This only makes the button visible; its text and listener exist only if
                    // onViewCreated saw the same flag on.
                    helpButton.setVisibility(View.VISIBLE);
                }

            }
        } else {
            String noDevicesTitle = UiConfigManager.getInstance().getCardCastIconTitle();
            // The empty subtitle clears any no devices subtitle left over from an earlier empty
            // state.
            String noDevicesSubTitle = "";
            mDeviceListView.setTitleText(noDevicesTitle);
            mDeviceListView.setSubTitleText(noDevicesSubTitle);

            mDeviceListView.showHeaderAndFooterBasedOnStyles();

            boolean shouldShowHelpOnAvailableDevices = UiConfigManager.getInstance().getFlowCastIconShouldShowHelpOnAvailableDevices();
            Logger.v(LOG_TAG, "shouldShowHelpOnAvailableDevices = " + shouldShowHelpOnAvailableDevices);
            // With devices present the help button is only ever hidden here, never shown; when
            // this flag is on, its visibility stays as earlier code left it.
            if (!shouldShowHelpOnAvailableDevices) {
                Button helpButton = mDeviceListView.getHelpButton();
                if (null != helpButton){
                    helpButton.setVisibility(View.GONE);
                }
            }
        }
    }
    //
    // DeviceSelectionCardContract.View methods
    //

    @Override
    public void onWifiStatusChanged() {
        Toast.makeText(getActivity(), "Handle Wifi State changed",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAllowedDeviceListChanged() {
        Logger.i(LOG_TAG,
                "External signal - Allowed device list changed with deviceCount = "
                        + DeviceCache.getInstance().getAllowedDeviceCount());

        updateDeviceList();
    }

    @Override
    public void onDeviceConnectionStatusChanged() {
        Logger.i(LOG_TAG,
                "External signal - Device connection status changed with deviceCount = "
                        + DeviceCache.getInstance().getAllowedDeviceCount());

        updateDeviceList();
    }

    @Override
    public void smoothScrollToListPosition(int position) {
    }

    //
    // Click Listeners
    //

    private DeviceListView.OnDeviceClickListener mDeviceClickListener =
            new DeviceListView.OnDeviceClickListener() {
                @Override
                public void onDeviceClicked(DeviceInstance deviceInstance) {
                    // The controller is fetched first but used only after the launch disabled
                    // check lets the selection through.
                    DeviceSelectionCardContract.Controller controller = getCardController();

                    // The local device skips the launch disabled lookup entirely.
                    if (!DeviceInstance.getLocalDevice().equals(deviceInstance)) {
                        String lanchDisabledMessage = null;
                        try {
                            // The screen config is found through the device type's config name; a
                            // non-empty message blocks selection and shows the dialog, while an
                            // empty one lets selection proceed.
                            lanchDisabledMessage = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;
                            if(! lanchDisabledMessage.isEmpty())
                            {
                                showDialog(deviceInstance,lanchDisabledMessage);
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
                private void showDialog(DeviceInstance deviceInstance, String message)
                {
                    // The dialog title is the device type's name, and its OK button has no
                    // listener, so it only dismisses the dialog.
                    new AlertDialog.Builder(getContext())
                            .setTitle(deviceInstance.getDeviceType().mDeviceName)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            };

    private View.OnClickListener helpButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (null != view) {
                Context context = view.getContext();
                onHelpButtonClick(context);
            }
        }
    };

    private void onHelpButtonClick(Context context) {
        String helpURL = UiConfigManager.getInstance().getCardCastIconHelpURL();

        // A null or empty help URL makes the help button do nothing.
        if (!TextUtils.isEmpty(helpURL)) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(helpURL));
                if (null != context) {
                    context.startActivity(i);
                }
            } catch (ActivityNotFoundException exception) {
                Logger.e(LOG_TAG, "Did not find a browser to launch helpURL");
            }
        }
    }
}
