/*
 * The smart-install overlay asks its controller for the target device, then fills the device info,
 * title, subtitle and confirm button from UI configuration. The title and subtitle are passed
 * through a text enricher with the device type name and friendly name for their tokens. The device
 * icon is enlarged once, just before the first draw. A tap on the confirm button is forwarded to
 * the controller as a yes. With no controller, or no device, the content is left unfilled.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.ActionControlsView;
import tv.belsario.ui.presentations.views.DeviceInfoStackView;
import tv.belsario.ui.presentations.views.SmartInstallView;
import tv.belsario.utils.Logger;

public class SmartInstallOverlayFragment extends OverlayFragment<SmartInstallCardContract.Controller> implements SmartInstallCardContract.View {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected final String LOG_TAG = getClass().getSimpleName();
    /**
     * Factor passed to resizeDeviceIcon, doubling the icon's size.
     */
    private final static float RESIZE_ICON_MULTIPLIER = 2.0f;

    private SmartInstallView smartInstallView;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setContentView(R.layout.vzb_fragment_smart_install_overlay);

        UiConfigManager uiConfigManager = UiConfigManager.getInstance();

        smartInstallView = view.findViewById(R.id.vzb_smartinstall_introduction_view);

        SmartInstallCardContract.Controller cardController = getCardController();
        if (null != cardController) {
            DeviceInstance appInstallDevice = cardController.getAppInstallDevice();

            // Returning here leaves the texts unset and the confirm button without a click
            // listener.
            if (null == appInstallDevice) {
                Logger.e(LOG_TAG, "The installed device is not valid.");
                return;
            }

            DeviceInfoStackView deviceInfoStackView = smartInstallView.getDeviceInfoStackView();
            deviceInfoStackView.getDeviceInfoView().setDevice(appInstallDevice);

            // Deferring the resize to pre-draw lets it run after layout; the listener removes
            // itself, and returning true lets that first draw go ahead.
            smartInstallView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Remove so this is only run once
                            smartInstallView.getViewTreeObserver().removeOnPreDrawListener(this);

                            smartInstallView.getDeviceInfoStackView().getDeviceInfoView().resizeDeviceIcon(RESIZE_ICON_MULTIPLIER);
                            return true;
                        }
                    });

            UiConfigTextEnricher uiConfigtextEnricher = new UiConfigTextEnricher(getContext());

            String cardSmartInstallTitle = uiConfigManager.getCardSmartInstallTitle();
            // The configured title is passed to the enricher with the device type name for the
            // screen_device_type token.
            cardSmartInstallTitle = uiConfigtextEnricher.enrichText(cardSmartInstallTitle,
                    "<screen_device_type>", appInstallDevice.getDeviceType().mDeviceName);
            deviceInfoStackView.getHeaderStackView().setTitleTextView(cardSmartInstallTitle);

            // The subtitle getter does not return a String directly, so it is converted before
            // enrichment.
            String cardSmartInstallSubTitle = uiConfigManager.getCardSmartInstallSubtitle().toString();
            cardSmartInstallSubTitle = uiConfigtextEnricher.enrichText(cardSmartInstallSubTitle,
                    "<screen_friendly_name>", appInstallDevice.mFriendlyName);
            deviceInfoStackView.getHeaderStackView().setSubTitleTextView(cardSmartInstallSubTitle);

            ActionControlsView actionControlsView = smartInstallView.getActionControlsView();
            actionControlsView.getConfirmActionButton().setText(uiConfigManager.getCardSmartInstallConfirmActionLabel());
            actionControlsView.getConfirmActionButton().setOnClickListener(installNowClickListener);
        }
    }

    /**
     * Created with the fragment, so the listener already exists when onViewCreated attaches it.
     */
    private final View.OnClickListener installNowClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            userDidYes();
        }
    };

    /**
     * The answer reaches the controller only if one is attached; otherwise the tap has no effect.
     */
    private void userDidYes() {
        SmartInstallCardContract.Controller cardController = getCardController();
        if (null != cardController) {
            cardController.userDidYes();
        }
    }
}
