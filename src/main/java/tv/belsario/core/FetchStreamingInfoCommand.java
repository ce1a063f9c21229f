/*
 * Requests stream information for an app video object on a given screen type from the context's
 * smart play adapter. The request runs through AsyncManager.runInBackground, and its outcome goes
 * to the command callback untouched.
 */
package tv.belsario.core;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class FetchStreamingInfoCommand extends Command<VideoStreamInfo> {
    private Object mAppVideoObject;
    /**
     * Both inputs are fixed at construction, so one instance always requests the same video for
     * the same screen type.
     */
    private ScreenType mScreenType;

    public FetchStreamingInfoCommand(Object appVideoObject, ScreenType screenType) {
        mAppVideoObject = appVideoObject;
        mScreenType = screenType;
    }

    @Override
    protected void action(final ICommandCallback<VideoStreamInfo> callback) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The adapter is fetched from the context when the task runs, not when the command
                // is built.
                BelsarioContext.getInstance().getSmartPlayAdapter()
                        .getStreamingInfoFromVideo(mAppVideoObject, mScreenType, new ICommandCallback<VideoStreamInfo>() {
                            @Override
                            public void onSuccess(VideoStreamInfo videoStreamInfo) {
                                callback.onSuccess(videoStreamInfo);
                            }

                            @Override
                            public void onFailure(BelsarioError error) {
                                callback.onFailure(error);
                            }
                        });
            }
        });
    }
}
