/*
 * Shows the card asking the user to install the app on the selected screen device by hand. On view
 * creation it fills a header and button label from configured UI texts, replacing device type and
 * friendly name placeholders when a device is selected. It shows an app store overlay on the
 * television view with an icon chosen from the device's configured app name, and sets a device
 * thumbnail. The button passes a dismiss tap to the controller, and a card-shown metric is logged
 * from onCreate.
 */
package tv.belsario.ui.presentations.cards.implementations.manualAppInstall;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.StyleableBelsarioTelevisionView;
import tv.belsario.ui.presentations.views.BelsarioButton;
import tv.belsario.ui.presentations.views.BelsarioImageView;
import tv.belsario.ui.presentations.views.BelsarioTextView;
import tv.belsario.utils.Logger;

public class ManualAppInstallCardFragment extends BaseFragment<ManualAppInstallCardContract.Controller> implements ManualAppInstallCardContract.View {

    private static final String LOG_TAG = "ManualAppInstallCardFragment";

    /**
     * Each onCreate, including one after the fragment is recreated, logs the card-shown stage
     * again, with both numeric arguments zero.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Log metric for card shown.
        MetricsAdapter.logStage(MetricsEvent.MANUAL_APP_INSTALL_CARD_SHOWN, 0L, 0L);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_manual_app_install, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BelsarioTextView headerTextView = view.findViewById(R.id.vzb_manualAppInstall_headerTextView);
        headerTextView.setText(getTitle());

        StyleableBelsarioTelevisionView launchStoreTelevision = view.findViewById(R.id.vzb_manualAppInstall_televisionView);
        // The overlay icon depends on the selected device's configured app name, resolved through
        // getAppIcon and getAppName.
        launchStoreTelevision.showAppStoreOverlay(getAppIcon());

        BelsarioImageView deviceThumbnailView = view.findViewById(R.id.vzb_manualAppInstall_deviceThumbnail);
        updateDeviceThumbnail(deviceThumbnailView);

        BelsarioButton okButton = view.findViewById(R.id.vzb_manualAppInstall_button);
        okButton.setText(getConfirmActionLabel());
        okButton.setOnClickListener(mDisconnectButtonClickListener);
    }

    /**
     * Starts from the configured title. When getSelectedDevice returns a device, a new enricher
     * receives a map from the two placeholders to the device's type name and friendly name, and
     * its result replaces the title. With no device, the raw configured text is returned with its
     * placeholders left in.
     */
    private String getTitle()
    {
        String title = UiConfigManager.getInstance().getCardManualAppInstallTitle();
        DeviceInstance selectedDevice = getSelectedDevice();
        if( null != selectedDevice )
        {
            UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());

            HashMap<String, String> replaceTitleMap = new HashMap<>();
            replaceTitleMap.put("<screen_device_type>", selectedDevice.getDeviceType().getDeviceName());
            replaceTitleMap.put("<screen_friendly_name>", selectedDevice.mFriendlyName);
            title = configTextEnricher.enrichText(title,replaceTitleMap);
        }

        return title;
    }

    /**
     * Same placeholder handling as getTitle, applied to the configured confirm button label.
     */
    private String getConfirmActionLabel()
    {
        String confirmActionLabel = UiConfigManager.getInstance().getCardManualAppInstallConfirmActionLabel();
        DeviceInstance selectedDevice = getSelectedDevice();
        if( null != selectedDevice )
        {
            UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> replaceconfirmActionLabelMap = new HashMap<>();
            replaceconfirmActionLabelMap.put("<screen_device_type>", selectedDevice.getDeviceType().getDeviceName());
            replaceconfirmActionLabelMap.put("<screen_friendly_name>", selectedDevice.mFriendlyName);

            confirmActionLabel = configTextEnricher.enrichText(confirmActionLabel,replaceconfirmActionLabelMap);
        }
        return confirmActionLabel;
    }

    /**
     * With no selected device, the image view keeps whatever image the layout gave it.
     */
    private void updateDeviceThumbnail(BelsarioImageView deviceThumbnailView) {

        DeviceInstance selectedDevice = getSelectedDevice();

        if( null != selectedDevice ) {
            int deviceThumbnailImageRes = UiUtils.getDeviceInstanceThumbnailResource(selectedDevice);
            deviceThumbnailView.setImageResource(deviceThumbnailImageRes);
        }
    }

    private Drawable getAppIcon()
    {
        String appName = getAppName();
        // isEmpty also covers a null name. A name equal to Belsario in any letter case gets the
        // built-in icon. Everything else uses the theme's vzb_appIcon attribute.
        if( !TextUtils.isEmpty(appName) && appName.equalsIgnoreCase("Belsario") ) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.vzb_ic_vga);
        }
        return UiUtils.resolveDrawableFromAttr(getActivity(), R.attr.vzb_appIcon);
    }

    /**
     * Returns an empty string when no device is selected or the config lookup throws. Any
     * exception is logged as a warning and swallowed, so getAppIcon then falls back to the themed
     * icon.
     */
    private String getAppName(){
        String appName = "";
        DeviceInstance deviceInstance = getSelectedDevice();
        if( null != deviceInstance ) {
            try {
                // The device type's config name selects the screen device config whose app name
                // decides which icon is shown.
                appName = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mAppName;
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return appName;
    }

    /**
     * Reports the tap to the controller as a dismiss; the tap is dropped when no controller is
     * attached.
     */
    private final View.OnClickListener mDisconnectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ManualAppInstallCardContract.Controller controller = getCardController();
            if( null != controller )
            {
                controller.userDidTapDismissButton();
            }
        }
    };
}
