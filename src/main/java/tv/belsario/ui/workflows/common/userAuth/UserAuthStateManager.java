/*
 * Gate in the UI workflow that decides whether the requested video needs user authentication
 * before the workflow goes on. It finishes plainly, so the parent resumes and continues, in four
 * cases: there is no authentication adapter, there is no requested video, the video needs no
 * authentication, or the user already passes the check. Otherwise it hands the presenting activity
 * to the adapter to start authentication. It then finishes with a StopStateManager as the next
 * state, which ParentStateManager.onChildFinished passes up the tree so the workflow stops.
 */
package tv.belsario.ui.workflows.common.userAuth;

import android.app.Activity;

import tv.belsario.api.BelsarioContext;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class UserAuthStateManager extends ThreadSafeStateManager {

    public UserAuthStateManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start() {

        // False means the call was reposted to the main thread, where start() runs this method
        // again; returning here keeps the checks from running twice.
        if (!super.start()) {
            return false;
        }

        //
        // No auth adapter, just continue!
        //
        if (BelsarioContext.getInstance().getAuthenticationAdapter() == null) {
            Logger.d(LOG_TAG, "NO AUTH: adapter not set");
            onFinish();
            return true;
        }

        //
        // No video that needs authorization, just continue!
        //
        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        if (null == requestedVideo || !requestedVideo.getMetadata().isAuthenticationRequired()) {
            Logger.d(LOG_TAG, "NO AUTH: no requested video or auth not required");
            onFinish();
            return true;
        }

        //
        // If the user is already authorized, just continue!
        //
        if (null != BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus() ||
                BelsarioContext.getInstance().getAuthorizationAdapter().isUserAuthorizedToPlay(requestedVideo.getAppVideoObject())) {
            Logger.d(LOG_TAG, "YES AUTH: User already authorized");
            onFinish();
            return true;
        }

        //
        // User needs authorization, start it and stop the ui workflow.
        //
        Logger.d(LOG_TAG, "START AUTH: Starting authorization");
        Activity launchingActivity = BelsarioUi.getStackManager().getPresentingActivity();
        BelsarioContext.getInstance().getAuthenticationAdapter().startUserAuthentication(launchingActivity);
        // The StopStateManager is never started here; it only serves as the next-state marker that
        // stops the enclosing workflow.
        onFinish(new StopStateManager(this));
        return true;

    }
}
