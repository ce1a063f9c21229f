/*
 * Shows a confirmation card for switching from the current video to a requested one, with a poster
 * and a formatted message naming both, and reports the user's choice to the card controller. Views
 * are bound in onViewCreated. After that, onResume and updateUIForVideo both refresh from the
 * shared CurrentVideoModel singleton through setPostersAndMessage. The two title fields persist
 * between refreshes and feed setDetailsText, so the message always reflects the titles last
 * stored. Cancel and confirm clicks share one listener that tells them apart by view id.
 */
package tv.belsario.ui.presentations.cards.implementations.switchVideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioTelevisionView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ClassicSwitchVideoCardFragment extends BaseFragment<SwitchVideoCardContract.Controller>
        implements View.OnClickListener, SwitchVideoCardContract.View {

    private static final String LOG_TAG = ClassicSwitchVideoCardFragment.class.getSimpleName();

    /**
     * Format pattern loaded once in onCreate; it takes the current title and then the requested
     * title as its two arguments.
     */
    private String mVideoDetailsString;

    private BelsarioTelevisionView iv_currentVideo;
    private BelsarioTelevisionView iv_requestedVideo;
    private TextView tv_details;

    /**
     * Quoted titles or fallback wording. A refresh that finds no video info leaves the previous
     * value in place rather than resetting it.
     */
    private String mCurrentVideoTitle;
    private String mRequestedVideoTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoDetailsString = getResources().getString(R.string.vzb_video_switch_details);
        // Initial fallbacks, shown until a refresh finds video info. An info object with an empty
        // title uses the fallbacks chosen in the setters below instead.
        mCurrentVideoTitle = "A video";
        mRequestedVideoTitle = "the requested video";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vzb_fragment_switch_video, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnCancel = view.findViewById(R.id.vzb_switchVideo_cancelButton);
        // Both buttons route to this fragment's onClick, which tells them apart by id.
        btnCancel.setOnClickListener(this);
        Button btnStartNext = view.findViewById(R.id.vzb_switchVideo_confirmSwitchButton);
        btnStartNext.setOnClickListener(this);

        iv_currentVideo = view.findViewById(R.id.vzb_switchVideo_currentVideoTelevisionView);
        iv_requestedVideo = view.findViewById(R.id.vzb_switchVideo_requestedVideoTelevisionView);
        tv_details = view.findViewById(R.id.vzb_switchVideo_bodyTextView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so the card picks up changes made to the video model while it
        // was not visible.
        setPostersAndMessage();
    }

    @Override
    public void updateUIForVideo() {
        setPostersAndMessage();
    }

    /**
     * Each setter ends by calling setDetailsText, so the message is rebuilt twice per refresh;
     * only the second pass, after both titles are updated, shows the final values. Relies on the
     * views bound in onViewCreated.
     */
    private void setPostersAndMessage() {
        setRequestedVideoImageAndTitle();
        setCurrentVideoImageAndTitle();
    }

    private void setCurrentVideoImageAndTitle() {
        VideoInfo currentVideoInfo = CurrentVideoModel.getInstance().getCurrentVideo();

        if (null != currentVideoInfo) {
            Logger.d(LOG_TAG, "Current Video Info = " + currentVideoInfo.toString());

            String currentVideoImageURL = currentVideoInfo.getImageURL();
            // An empty URL skips the load and leaves whatever poster the view already had.
            if (!currentVideoImageURL.isEmpty()) {
                iv_currentVideo.setTelevisionPosterImage(currentVideoImageURL, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // The overlay icon is added only after the poster loads successfully; a
                        // failed load changes nothing.
                        iv_currentVideo.setBelsarioIconAsOverlay();
                    }

                    @Override
                    public void onFailure(BelsarioError error) {

                    }
                });
            }

            // Wraps a non-empty title in single quotes, so a title of News becomes 'News'. An
            // empty title falls back to the generic wording.
            mCurrentVideoTitle = (!currentVideoInfo.getTitle().isEmpty())? "'" + currentVideoInfo.getTitle() + "'" : "A video";
        }

        setDetailsText();
    }

    private void setRequestedVideoImageAndTitle() {
        VideoInfo requestedVideoInfo = CurrentVideoModel.getInstance().getRequestedVideo();

        if (null != requestedVideoInfo) {
            Logger.d(LOG_TAG, "Requested Video Info = " + requestedVideoInfo.toString());

            String requestedVideoImageURL = requestedVideoInfo.getImageURL();
            if (!requestedVideoImageURL.isEmpty()) {
                iv_requestedVideo.setTelevisionPosterImage(requestedVideoImageURL, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        iv_requestedVideo.setBelsarioIconAsOverlay();
                    }

                    @Override
                    public void onFailure(BelsarioError error) {

                    }
                });
            }

            // For example, with a requested title of Movie and an empty current title, the message
            // is formatted with A video and 'Movie'.
            mRequestedVideoTitle = (!requestedVideoInfo.getTitle().isEmpty())? "'" + requestedVideoInfo.getTitle() + "'" : "requested video";
        }

        setDetailsText();
    }

    private void setDetailsText() {
        // Arguments go in the order current, requested, matching the two placeholders in the
        // pattern.
        String switchVideoDetails = String.format(mVideoDetailsString, mCurrentVideoTitle, mRequestedVideoTitle);
        tv_details.setText(switchVideoDetails);
    }

    // OnClickListener

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vzb_switchVideo_cancelButton) {
            cancel();

        } else if (id == R.id.vzb_switchVideo_confirmSwitchButton) {
            switchToNextVideo();
        }
    }

    private void cancel() {
        // Without a controller the click does nothing.
        SwitchVideoCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.userDidChooseToCancelSwitch();
        }
    }

    private void switchToNextVideo() {
        SwitchVideoCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.userDidChooseToSwitchVideos();
        }
    }
}
