/*
 * Shows a full device selection card: a top area with a connection status line, a television view
 * with the current video's poster and a title, and a bottom area with the allowed device list and
 * a "this phone" entry, plus a scanning view and a no-devices view. onViewCreated wires the views,
 * onResume tells DiscoveryManager the UI is shown and refreshes everything, and onDestroy sends
 * the matching hidden signal and tells the controller the card was dismissed. While UserSession's
 * deep-link cold-start flag is set and no devices are known, a timed scanning view replaces the
 * list; its timeout clears the flag and selects the local device. Controller signals re-read
 * DeviceCache and CurrentDeviceModelFactory through the update methods, and every user choice is
 * forwarded to the controller given by setController.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.UserSession;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.AbstractScreenDeviceListAdapter;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.ScreenDeviceListAdapterFactory;
import tv.belsario.ui.presentations.views.AbstractTelevisionView;
import tv.belsario.ui.presentations.views.BelsarioDeviceListScanningView;
import tv.belsario.ui.presentations.views.BelsarioDeviceSelectionErrorView;
import tv.belsario.ui.presentations.views.BelsarioDeviceSelectionPhoneView;
import tv.belsario.ui.presentations.views.BelsarioTVBundle;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ClassicDeviceSelectionCardFragment extends
    BaseFragment implements DeviceSelectionCardContract.View {

    private final static String LOG_TAG = ClassicDeviceSelectionCardFragment.class.getSimpleName();

    /**
     * Passed to the scanning view's show(); when it finishes, mScanningViewTimeoutRunnable runs.
     */
    private static final int DEEP_LINK_SCAN_TIMEOUT = 4;

    // Top layout holds the connection status, television view and video title;
    // it is hidden while the no devices view is shown
    private ViewGroup mTopLayout;
    private TextView mConnectionStatusTextView;
    private AbstractTelevisionView mTelevisionView;
    private TextView mVideoTitleTextView;

    /**
     * Device group; displayNoDevicesViewIfRequired shows and hides it together with mTopLayout.
     */
    private ViewGroup mBottomLayout;
    private ListView mScreenDeviceListView;
    /**
     * Built by the factory from the current allowed list; updateViewForDevices refills it from
     * DeviceCache.
     */
    private AbstractScreenDeviceListAdapter mScreenDeviceListAdapter;
    private BelsarioDeviceSelectionPhoneView mPhoneView;
    private BelsarioDeviceSelectionErrorView mNoDevicesView;
    private BelsarioDeviceListScanningView mScreenDeviceScanningView;

    /**
     * Set by mDeviceListItemScrollListener; while true, list item clicks are ignored.
     */
    private boolean mIsScrolling;

    /**
     * Null until setController is called; every forward to it checks for null first.
     */
    private DeviceSelectionCardContract.Controller mController;

    // **********************************************************************
    // Fragment lifecycle
    // **********************************************************************

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mController and the other fields across configuration changes,
        // while the views are rebuilt in onViewCreated.
        setRetainInstance(true);

        // Because the instance is retained, onCreate and this metric do not repeat on a
        // configuration change.
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_device_selection,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                                 Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // TV
        mTopLayout = view
                .findViewById(R.id.vzb_deviceSelection_contentGroup);
        mConnectionStatusTextView = (TextView) view
                .findViewById(R.id.vzb_deviceSelection_instructionTextView);
        mTelevisionView = (AbstractTelevisionView) view
                .findViewById(R.id.vzb_deviceSelection_televisionView);
        mVideoTitleTextView = (TextView) view
                .findViewById(R.id.vzb_deviceSelection_videoTitleTextView);

        // Screens

        mBottomLayout = view
                .findViewById(R.id.vzb_deviceSelection_devicesGroup);

        mScreenDeviceListView = (ListView) view
                .findViewById(R.id.vzb_deviceSelection_devicesListView);
        // The adapter gets the activity, the list view, the cache's current allowed list and a
        // style for each device row.
        mScreenDeviceListAdapter = ScreenDeviceListAdapterFactory.getAdapter(
                getActivity(), mScreenDeviceListView, getDevicesList(),
                R.style.Widget_Belsario_DeviceInfoView);
        mScreenDeviceListView.setAdapter(mScreenDeviceListAdapter);
        mScreenDeviceListView
                .setOnItemClickListener(mDeviceListItemClickListener);
        mScreenDeviceListView
                .setOnScrollListener(mDeviceListItemScrollListener);

        mPhoneView = (BelsarioDeviceSelectionPhoneView) view
                .findViewById(R.id.vzb_deviceSelection_thisPhoneView);
        mPhoneView.setOnClickListener(mOnPhoneClickedListener);

        // Scanning screen

        mScreenDeviceScanningView = (BelsarioDeviceListScanningView) view.findViewById(R.id.vzb_deviceSelection_scanningForDevicesView);
        // The scanning view calls this runnable when its timeout ends.
        mScreenDeviceScanningView.setTimeoutOnFinishedRunnable(mScanningViewTimeoutRunnable);

        // No devices view

        mNoDevicesView = (BelsarioDeviceSelectionErrorView) view
                .findViewById(R.id.vzb_deviceSelectionError_rootView);
        mNoDevicesView
                .setOnButtonClickListener(mOnNoDevicesClickListener);

        // Initialize Screens

        updateScanningView();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Tell discovery that the Belsario UI is being shown
        DiscoveryManager.getInstance().onBelsarioUIShown();

        // Device and video views are refreshed on every resume, and only afterwards is the
        // no-devices view shown or hidden based on the cache.
        updateViewForDevices();
        updateViewForVideo();

        displayNoDevicesViewIfRequired();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The hidden signal is sent on destroy, not on pause, so discovery treats the UI as shown
        // until then.
        DiscoveryManager.getInstance().onBelsarioUIHidden();

        // Lets the controller clean up after this card goes away.
        if (null != mController) {
            mController.cardWasDismissed(this);
        }
    }

    @Override
    public void setController(DeviceSelectionCardContract.Controller controller) {
        mController = controller;
    }

    // **********************************************************************
    // DeviceSelectionView related
    // **********************************************************************

    public void onWifiStatusChanged() {
        // A Wi-Fi change refreshes the device views and the no-devices view but leaves the
        // scanning view as it is.
        updateViewForDevices();

        displayNoDevicesViewIfRequired();
    }

    @Override
    public void onAllowedDeviceListChanged() {
        // Runs first because it can clear the cold-start flag that displayNoDevicesViewIfRequired
        // reads. With the flag set and 0 devices, scanning stays and the no-devices view stays
        // hidden; with 3 devices, the flag is cleared and the TV and device areas are shown.
        updateScanningView();

        displayNoDevicesViewIfRequired();

        updateViewForDevices();
    }

    public void onDeviceConnectionStatusChanged() {
        updateViewForDevices();
    }

    public void smoothScrollToListPosition(int position) {
        // Before onViewCreated the list view is null and the scroll request is ignored.
        if (null != mScreenDeviceListView)
            mScreenDeviceListView.smoothScrollToPosition(position);
    }

    // Update view for content

    private void updateViewForVideo() {
        // On tablets the television view must be a BelsarioTVBundle, or this cast throws.
        if (UiUtils.isTablet(getActivity())) {
            ((BelsarioTVBundle)mTelevisionView).setPhoneIcon(R.attr.vzb_appIcon);
        }
        // Populate poster image and video title
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
        // Falls back to the requested video when nothing is playing yet.
        if (null == videoInfo) {
            videoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        }
        // With no video at all, the title is hidden and the poster is left unchanged.
        if (videoInfo == null) {
            mVideoTitleTextView.setVisibility(View.GONE);
            return;
        }

        String imageURL = videoInfo.getImageURL();
        // The poster loads asynchronously, and the callback decides whether the icon overlay is
        // added.
        mTelevisionView.setTelevisionPosterImage(imageURL, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                // The Belsario icon is overlaid only once a poster has actually loaded.
                if (success) {
                    mTelevisionView.setBelsarioIconAsOverlay();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "Error setting poster image: "+error.getMessage());
            }
        });
        mVideoTitleTextView.setVisibility(View.VISIBLE);
        mVideoTitleTextView.setText(videoInfo.getTitle());
    }

    // Update view for device selection

    private void updateViewForDevices() {

        // When the fragment is detached there is no activity, so it returns before touching views
        // or resources.
        if(null == getActivity())
            return;

        // Update UI elements necessary for TV and Phone
        updateTelevisionView();
        updatePhoneView();

        // Update UI elements relevant to this view
        mScreenDeviceListAdapter.updateDeviceList(
                getDevicesList());
    }

    /**
     * Maps the selected device state to a television view state and a status line.
     */
    private void updateTelevisionView() {
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance()
                .getSelectedDeviceState();

        AbstractTelevisionView.State state = AbstractTelevisionView.State.DEFAULT;
        // The default message depends on whether the activity runs on a phone or a tablet; states
        // not listed in the switch keep it along with the DEFAULT state.
        String message = String.valueOf(UiUtils.isPhone(getActivity()) ?
                getResources().getText(R.string.vzb_device_selection_watch_on_tv_or_phone) :
                getResources().getText(R.string.vzb_device_selection_watch_on_tv_or_tablet));
        switch (deviceState) {
            case DISCONNECTED:
            case PHONE_CONNECTED:
                state = AbstractTelevisionView.State.DEFAULT;
                break;

            case SCREEN_INSTALL_STARTED: // fallthrough
            case SCREEN_SELECTED: // fallthrough
            case SCREEN_PAIRING_STARTED: // fallthrough
            case SCREEN_APP_LAUNCH_STARTED:
                state = AbstractTelevisionView.State.CONNECTING_TO_DEVICE;
                // The message is built from the selected device's type name, giving for example
                // "Launching app on " followed by that name.
                message = String.format("Launching app on %s", getSelectedDevice().getDeviceType().mDeviceName);
                break;

            case SCREEN_CONNECTION_STARTED:
                state = AbstractTelevisionView.State.CONNECTING_TO_DEVICE;
                message = String.format("Connecting to %s", getSelectedDevice().getDeviceType().mDeviceName);
                break;

            case SCREEN_POWER_ON_STARTED:
                // Use the PreselectedDevice instance
                state = AbstractTelevisionView.State.POWERING_ON_DEVICE;
                // Power-on uses the pre-selected device's name, not the selected device's.
                message = String.format("Powering on %s", getPreSelectedDevice().getDeviceType().mDeviceName);
                break;

            case SCREEN_CONNECTED:
                state = AbstractTelevisionView.State.CONNECTED;
                message = String.format("Connected to %s", getSelectedDevice().getDeviceType().mDeviceName);
                break;
        }

        mTelevisionView.setUiState(state);
        mConnectionStatusTextView.setText(message);
    }

    private void updatePhoneView() {
        // The phone entry is checked exactly when the local device is the selected one.
        if (CurrentDeviceModelFactory.getInstance().isLocalDeviceSelected()) {
            mPhoneView.setChecked(true);
        } else {
            mPhoneView.setChecked(false);
        }
    }

    /**
     * The no-devices view appears only when the allowed count is 0 or less and the cold-start flag
     * is clear; for example, with count 0 and the flag set, the TV and device areas stay visible
     * so scanning can continue.
     */
    private void displayNoDevicesViewIfRequired() {

        boolean shouldShowScanningView = UserSession.getInstance().mDeepLinkColdStartFlag;
        boolean devicesUnavailable = DeviceCache.getInstance().getAllowedDeviceCount() <= 0;
        if (devicesUnavailable && !shouldShowScanningView) {
            mNoDevicesView.setVisibility(View.VISIBLE);

            // Hide TV & devices
            mTopLayout.setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.GONE);
        } else {
            mNoDevicesView.setVisibility(View.GONE);

            // Show TV & devices
            mTopLayout.setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the scanning view only while the cold-start flag is set and the allowed list is empty.
     * Otherwise it shows the list, hides scanning and clears the flag, so scanning does not return
     * until the flag is set again.
     */
    private void updateScanningView()
    {
        boolean shouldShowScanningView = UserSession.getInstance().mDeepLinkColdStartFlag;
        boolean devicesAreUnavailable = DeviceCache.getInstance().getAllowedDeviceList().isEmpty();

        // Logs the flag and whether any devices are available.
        Logger.d(LOG_TAG, String.format("updateScanningView() %s && %s", shouldShowScanningView, !devicesAreUnavailable));

        if (UserSession.getInstance().mDeepLinkColdStartFlag && devicesAreUnavailable) {
            mScreenDeviceListView.setVisibility(View.GONE);
            // The list is hidden while scanning so the scanning view takes its place.
            mScreenDeviceScanningView.show(DEEP_LINK_SCAN_TIMEOUT);

        } else {

            mScreenDeviceListView.setVisibility(View.VISIBLE);
            mScreenDeviceScanningView.hide();

            // Clearing the flag here means later updates, such as displayNoDevicesViewIfRequired,
            // treat the cold start as over.
            UserSession.getInstance().mDeepLinkColdStartFlag = false;
        }
    }

    // **********************************************************************
    // Helper methods
    // **********************************************************************

    private ArrayList<DeviceInstance> getDevicesList() {
        return DeviceCache.getInstance().getAllowedDeviceList();
    }


    // **********************************************************************
    // User actions
    // **********************************************************************

    private AdapterView.OnItemClickListener mDeviceListItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

            // In rare cases, if the user clicks the list when the list is scrolling, the position selected
            // will be the old position. Guard against this by checking to see if
            // onScrollStateChanged was called on this list. If it was, ignore the click
            if (!mIsScrolling) {
                // The adapter's items are DeviceInstance objects, so the clicked position maps
                // straight to a device.
                DeviceInstance selectedDevice = (DeviceInstance) parent
                        .getItemAtPosition(position);

                if (null != mController) {
                    mController.userDidSelectDevice(selectedDevice);
                }
            }
        }
    };

    /**
     * A scroll state other than idle marks the list as scrolling; the idle state or the next
     * onScroll callback clears the mark.
     */
    private AbsListView.OnScrollListener mDeviceListItemScrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Touch scrolling and flinging both count as scrolling; only the idle state clears it
            // here.
            mIsScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            mIsScrolling = false;
        }
    };

    private View.OnClickListener mOnPhoneClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (null != mController) {
                // The "this phone" entry always selects the local device.
                mController.userDidSelectDevice(DeviceInstance
                        .getLocalDevice());
            }
        }
    };

    private Runnable mScanningViewTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The flag is cleared before selecting, so a later refresh shows the list or the
            // no-devices view instead of scanning again.
            UserSession.getInstance().mDeepLinkColdStartFlag = false;

            if (null != mController) {
                // When scanning times out without devices, the card falls back to the local
                // device.
                mController.userDidSelectDevice(DeviceInstance
                        .getLocalDevice());
            }
        }
    };

    private View.OnClickListener mOnNoDevicesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (null != mController) {
                // The no-devices view's button only reports the acknowledgement; what happens next
                // is decided by the controller.
                mController.userAcknowledgedTroubleShootingView();
            }
        }
    };
}
