/*
 * Renders the newer player card from composite views. A TitledImageView shows poster, title and
 * subtitle, a VideoStatusView is stacked on that image, and a PlayerControlsStackView holds device
 * info, buttons and seek bar. Playback state arrives only through updateStatus, which passes the
 * same VideoStatusMessage to both the controls view and the status view. The per-state contract
 * methods do nothing here. Each user action is forwarded unchanged to the controller when one is
 * attached.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.PlaybackControlsView;
import tv.belsario.ui.presentations.views.PlayerControlsStackView;
import tv.belsario.ui.presentations.views.TitledImageView;
import tv.belsario.ui.presentations.views.VideoControlSeekBar;
import tv.belsario.ui.presentations.views.VideoStatusView;

public class PlayerCardFragmentV2 extends BaseFragment<PlayerCardContract.Controller> implements PlayerCardContract.View {

    private TitledImageView mTitledImageView;
    private PlayerControlsStackView mPlayerControlsStackView;
    private VideoStatusView mVideoStatusView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates here; child views are looked up in onViewCreated, so the fields stay null
        // until then.
        return inflater.inflate(R.layout.vzb_fragment_player_card_v2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The status view is built in code and placed over the image instead of being taken from
        // the layout.
        mVideoStatusView = new VideoStatusView(getActivity());
        mTitledImageView = (TitledImageView) view.findViewById(R.id.playerCard_titledImageView);
        mTitledImageView.stackViewOnImage(mVideoStatusView);
        mPlayerControlsStackView = (PlayerControlsStackView) view.findViewById(R.id.playerCard_playerControlsStackView);
        mPlayerControlsStackView.setOnDeviceInfoClickListener(mOnDeviceInfoClickListener);
        mPlayerControlsStackView.setOnVideoControlButtonClickListener(mOnVideoControlButtonClickListener);
        mPlayerControlsStackView.setOnVideoPositionChangeListener(mOnVideoPositionChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the video each time the card resumes. It gives the controls view the connected
        // device, not the selected device the classic card reads.
        updateUIForVideo();
        mPlayerControlsStackView.setDevice(CurrentDeviceModelFactory.getInstance().getConnectedDevice());
    }

    @Override
    public void updateUIForVideo() {
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
        // Dismisses when the current video is null or when the view has not been created yet, so a
        // call before onViewCreated closes the card.
        if (null != videoInfo && null != mTitledImageView) {
            mTitledImageView.setTitle(videoInfo.getTitle());
            mTitledImageView.setSubTitle(videoInfo.getSubTitle());
            mTitledImageView.loadImageURL(videoInfo.getImageURL());
        } else {
            dismiss();
        }
    }

    @Override
    public void updatePlayingStatus(long position, long length) {
        // Intentionally empty
    }

    @Override
    public void updateAdStatus(long position, long length) {
        // Intentionally empty
    }

    @Override
    public void showPausedStatus() {
        // Intentionally empty
    }

    @Override
    public void showLoadingStatus() {
        // Intentionally empty
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatusMessage) {
        // A null message is ignored, and each receiver is checked separately, so an update before
        // onViewCreated does nothing.
        if (null != videoStatusMessage) {
            if (null != mPlayerControlsStackView) {
                mPlayerControlsStackView.updateStatus(videoStatusMessage);
            }

            if (null != mVideoStatusView) {
                mVideoStatusView.updateStatus(videoStatusMessage);
            }
        }
    }


    /**
     * Passes the model's current video and position as they are at click time, instead of a copy
     * kept earlier.
     */
    private View.OnClickListener mOnDeviceInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onChangedDeviceClick(
                        CurrentVideoModel.getInstance().getCurrentVideo(),
                        CurrentVideoModel.getInstance().getCurrentVideoPosition()
                );
            }
        }
    };

    /**
     * Each callback fetches the controller when the button is pressed and skips the call when none
     * is attached.
     */
    private tv.belsario.ui.presentations.views.PlaybackControlsView.OnVideoControlButtonClickListener mOnVideoControlButtonClickListener =
            new PlaybackControlsView.OnVideoControlButtonClickListener() {

                @Override
                public void onPauseButtonClick() {
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onPauseButtonClick();
                    }
                }

                @Override
                public void onPlayButtonClick() {
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onPlayButtonClick();
                    }
                }

                @Override
                public void onSeek(long seekTimeInMillis) {
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onSeekVideoPosition(seekTimeInMillis);
                    }
                }

                @Override
                public void onStopButtonClick() {
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onStopButtonClick();
                    }
                }

                @Override
                public void onClosedCaptionsButtonClick(boolean isToggled) {
                    PlayerCardContract.Controller controller = getCardController();
                    if (null != controller) {
                        controller.onClosedCaptionsButtonClick(isToggled);
                    }
                }
            };

    /**
     * Seek-bar position changes reach the same onSeekVideoPosition as the controls' onSeek
     * callback.
     */
    private tv.belsario.ui.presentations.views.VideoControlSeekBar.OnVideoPositionChangeListener mOnVideoPositionChangeListener = new tv.belsario.ui.presentations.views.VideoControlSeekBar.OnVideoPositionChangeListener() {
        @Override
        public void onPositionChanged(long position) {
            PlayerCardContract.Controller controller = getCardController();
            if (null != controller) {
                controller.onSeekVideoPosition(position);
            }
        }
    };

}
