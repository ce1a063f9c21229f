/*
 * Shows a compact player card with the current video's title, subtitle and image, a device status
 * panel with an audio controller and a disconnect button, and an extend button placed over the
 * image. Data comes from the CurrentDeviceModelFactory and CurrentVideoModel singletons. onResume
 * refreshes everything, while the two contract callbacks refresh only the device parts or only the
 * video parts. Button clicks are forwarded to the card controller when one is attached.
 */
package tv.belsario.ui.presentations.cards.implementations.unextendedPlayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.DeviceStatusView;
import tv.belsario.ui.presentations.views.TitledImageView;
import tv.belsario.ui.presentations.views.BelsarioImageButton;

public class UnextendedPlayerCardFragment extends BaseFragment<UnextendedPlayerCardContract.Controller>
        implements UnextendedPlayerCardContract.View {

    private TitledImageView mTitledImageView;
    private BelsarioImageButton mExtendButton;
    private DeviceStatusView mDeviceStatusView;
    /**
     * Remembers a hideExtendButton request that arrives before the button exists, so onViewCreated
     * can apply it when it builds the button.
     */
    private boolean mShowExtendButton = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vzb_fragment_unextended_player_card, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The extend button is created in code with a style attribute rather than inflated, then
        // stacked onto the image view's bottom-right corner.
        mExtendButton = new BelsarioImageButton(getActivity(), null, R.attr.vzb_playerExtendButtonStyle);
        mExtendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.vzb_ic_extend));
        mExtendButton.setOnClickListener(mOnExtendButtonClicked);
        mExtendButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_player_controls_button));
        mExtendButton.setVisibility(mShowExtendButton ? View.VISIBLE : View.GONE);

        // Setup image view
        mTitledImageView = (TitledImageView) view.findViewById(R.id.unextendedPlayer_titledImage);
        mTitledImageView.stackViewOnImageBottomRight(mExtendButton);

        // Setup status view
        mDeviceStatusView = (DeviceStatusView) view.findViewById(R.id.unextendedPlayer_device_status);
        mDeviceStatusView.setOnDisconnectionButtonClickListener(mOnDisconnectButtonClicked);
        mDeviceStatusView.showAudioController(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls all card data on each resume, since the models may have changed while the card was
        // not visible.
        setCurrentDevice();
        setCurrentDeviceState();
        setCurrentVideo();
    }

    @Override
    public void onSelectedDeviceStateChanged() {
        setCurrentDevice();
        setCurrentDeviceState();
    }

    @Override
    public void onVideoInfoUpdated() {
        setCurrentVideo();
    }

    /**
     * Works whether or not the view exists yet: the flag covers the earlier case and the direct
     * visibility change covers the later one.
     */
    public void hideExtendButton() {
        mShowExtendButton = false;
        if (null != mExtendButton) {
            mExtendButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentDevice() {
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // These null checks let the contract callbacks arrive before onViewCreated without
        // touching views that are not yet bound.
        if (null != mDeviceStatusView) {
            mDeviceStatusView.setDevice(device);
        }
    }

    private void setCurrentDeviceState() {
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        if (null != mDeviceStatusView) {
            mDeviceStatusView.setState(deviceState);
        }
    }

    private void setCurrentVideo() {
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        // When there is no current video, the image and titles keep their previous content, while
        // the status view is still told that no video is playing.
        if (null != currentVideo && null != mTitledImageView) {
            mTitledImageView.setTitle(currentVideo.getTitle());
            mTitledImageView.setSubTitle(currentVideo.getSubTitle());
            mTitledImageView.loadImageURL(currentVideo.getImageURL());
        }

        if (null != mDeviceStatusView) {
            mDeviceStatusView.setIsPlayingVideo(null != currentVideo);
        }
    }

    /**
     * Listeners are fields created with the fragment, so they exist before onViewCreated attaches
     * them. Without a controller the click does nothing.
     */
    private View.OnClickListener mOnExtendButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            UnextendedPlayerCardContract.Controller controller = getCardController();
            if (null != controller) {
                controller.userDidPressExtendPlayer();
            }
        }
    };

    private View.OnClickListener mOnDisconnectButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            UnextendedPlayerCardContract.Controller controller = getCardController();
            if (null != controller) {
                controller.userDidPressDisconnect();
            }
        }
    };

}
