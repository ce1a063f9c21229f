/*
 * The player card inflates a header, body and footer layout and wires each part's listeners once
 * the view exists. On every resume it hides the action bar, refreshes from the shared
 * current-video model and gives each part the connected device. Button presses, seeks and
 * device-info taps are forwarded to the card controller if one is attached; a close tap or a
 * missing current video dismisses the card. Status messages received from outside are handed to
 * the body layout.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BodyPlayerLayout;
import tv.belsario.ui.presentations.views.FooterPlayerLayout;
import tv.belsario.ui.presentations.views.HeaderPlayerLayout;
import tv.belsario.ui.presentations.views.PlaybackControlsView;
import tv.belsario.ui.presentations.views.VideoControlSeekBar;
import tv.belsario.utils.Logger;

/*
    Player card made of a device header, playback controls body
    and a video info footer
*/
public class PlayerCardFragmentV3 extends BaseFragment<PlayerCardContract.Controller> implements
        PlayerCardContract.View {

    /**
     * Tag passed to every Logger call in this fragment.
     */
    private static final String LOG_TAG = "PlayerCardFragmentV3";

    /**
     * The three part layouts are null until onViewCreated assigns them, so every update method
     * null-checks them first.
     */
    public HeaderPlayerLayout headerPlayerLayout;
    private BodyPlayerLayout bodyPlayerLayout;
    private FooterPlayerLayout footerPlayerLayout;

    /**
     * Android recreates fragments through this public no-argument constructor, so it must stay.
     */
    public PlayerCardFragmentV3() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.vzb_fragment_player_card_v3, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each part is looked up by ID and cast, so the inflated layout must contain views of
        // these exact types.
        headerPlayerLayout = (HeaderPlayerLayout) view.findViewById(R.id.header_player_layout);
        headerPlayerLayout.setOnCloseButtonClickListener(closeButtonClickListener);
        headerPlayerLayout.setOnDeviceInfoClickListener(deviceInfoClickListener);

        bodyPlayerLayout = (BodyPlayerLayout) view.findViewById(R.id.body_player_layout);
        // The body takes two listeners; a seek from either one ends up in the controller's
        // onSeekVideoPosition.
        bodyPlayerLayout.setOnVideoControlButtonClickListener(mOnVideoControlButtonClickListener);
        bodyPlayerLayout.setOnVideoPositionChangeListener(mOnVideoPositionChangeListener);

        footerPlayerLayout = (FooterPlayerLayout) view.findViewById(R.id.footer_player_layout);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide the Action Bar Title Bar
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        // Update the layout for current video
        updateUIForVideo();

        // The device is read fresh on each resume, and the same instance goes to all three parts.
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
        if (null != headerPlayerLayout) {
            headerPlayerLayout.setDevice(device);
        }
        if (null != bodyPlayerLayout) {
            bodyPlayerLayout.setDevice(device);
        }
        if (null != footerPlayerLayout) {
            footerPlayerLayout.setDevice(device);
        }

    }

    // PlayerCardContract.View

    @Override
    public void showActionBar() {
        // Hide the Action Bar Title Bar
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void updateUIForVideo() {
        // Reading the singleton on each call means the card always shows whatever video is current
        // now, not one cached in the fragment.
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();

        Logger.d(LOG_TAG, "updateUIForVideo current video = " + currentVideo + " body player layout = " + bodyPlayerLayout);
        // With a video, the body shows its image and the footer its title and subtitle; with no
        // current video, the card closes itself instead.
        if (null != currentVideo) {

            if (null != bodyPlayerLayout) { bodyPlayerLayout.loadImageURL(currentVideo.getImageURL()); }

            if (null != footerPlayerLayout) {
                footerPlayerLayout.setTitle(currentVideo.getTitle());
                footerPlayerLayout.setSubTitle(currentVideo.getSubTitle());
            }
        }
        else {
            // No current video, close the card
            dismiss();
        }
    }

    @Override
    public void updatePlayingStatus(long position, long duration) {
    }

    @Override
    public void updateAdStatus(long position, long duration) {

    }

    @Override
    public void showPausedStatus() {
    }

    @Override
    public void showLoadingStatus() {
    }

    @Override
    public void updateStatus(VideoStatusMessage status) {
        // A null status is ignored; otherwise only the body layout receives it.
        if (null != status) {
            Logger.d(LOG_TAG, "updateStatus - imageURL " + status.getImageURL());

            if (null != bodyPlayerLayout) {
                bodyPlayerLayout.updateStatus(status);
            }
        }
    }

    /**
     * The video and position are read from the model at tap time, so the controller gets the state
     * at the moment of the click.
     */
    private final View.OnClickListener deviceInfoClickListener = new View.OnClickListener() {
        public void onClick(final View view) {

            PlayerCardContract.Controller controller = getCardController();

            Logger.d(LOG_TAG, "Device info clicked - controller = " + controller);
            if (controller != null) controller.onChangedDeviceClick(
                    CurrentVideoModel.getInstance().getCurrentVideo(),
                    CurrentVideoModel.getInstance().getCurrentVideoPosition());
        }
    };

    /**
     * Closing needs no controller; the card dismisses itself directly.
     */
    private final View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            Logger.d(LOG_TAG, "Close Button clicked");
            dismiss();
        }
    };

    /**
     * Each callback fetches the controller when it fires and silently drops the event if no
     * controller is attached.
     */
    private PlaybackControlsView.OnVideoControlButtonClickListener mOnVideoControlButtonClickListener = new PlaybackControlsView.OnVideoControlButtonClickListener() {
        @Override
        public void onPauseButtonClick() {
            PlayerCardContract.Controller cardController = getCardController();
            if (null != cardController) {
                cardController.onPauseButtonClick();
            }
        }

        @Override
        public void onPlayButtonClick() {
            PlayerCardContract.Controller cardController = getCardController();
            if (null != cardController) {
                cardController.onPlayButtonClick();
            }
        }

        @Override
        public void onSeek(long position) {
            PlayerCardContract.Controller cardController = getCardController();
            if (null != cardController) {
                cardController.onSeekVideoPosition(position);
            }
        }

        @Override
        public void onStopButtonClick() {
            PlayerCardContract.Controller cardController = getCardController();
            if (null != cardController) {
                cardController.onStopButtonClick();
            }
        }

        @Override
        public void onClosedCaptionsButtonClick(boolean enable) {
            PlayerCardContract.Controller cardController = getCardController();
            if (null != cardController) {
                cardController.onClosedCaptionsButtonClick(enable);
            }
        }
    };

    /**
     * Seek-bar drags go to the same controller call as the onSeek button callback above.
     */
    private VideoControlSeekBar.OnVideoPositionChangeListener mOnVideoPositionChangeListener = new VideoControlSeekBar.OnVideoPositionChangeListener() {
        @Override
        public void onPositionChanged(long position) {
            PlayerCardContract.Controller cardController = getCardController();
            if (null != cardController) {
                cardController.onSeekVideoPosition(position);
            }
        }
    };

}
