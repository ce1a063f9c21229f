/*
 * Asks the context's smart play adapter for the metadata of an app video object through
 * AsyncManager.runInBackground, and relays the adapter's success or failure unchanged to the
 * command callback.
 */
package tv.belsario.core;

import tv.belsario.api.VideoMetadata;
import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class FetchAppMetadataCommand extends Command<VideoMetadata> {
    /**
     * Fixed at construction, so later changes to the caller's own field do not reach this command.
     */
    private Object appVideoObject;

    public FetchAppMetadataCommand(Object appVideoObject) {
        this.appVideoObject = appVideoObject;
    }

    @Override
    protected void action(final ICommandCallback<VideoMetadata> callback) {
        // The adapter is looked up inside the task, so it is read from the context only when the
        // task runs.
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Fetch metadata for the app video object through the smart play adapter
                BelsarioContext.getInstance().getSmartPlayAdapter().getMetadataFromVideo(appVideoObject, new ICommandCallback<VideoMetadata>() {

                    @Override
                    public void onSuccess(VideoMetadata videoMetadata) {
                        callback.onSuccess(videoMetadata);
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
