/*
 * Resolves a GUID to the app's own video object through the context's smart play adapter, queued
 * via AsyncManager.runInBackground, and passes the result on untyped as Object.
 */
package tv.belsario.core;

import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Fetch App video object for given GUID
 */
public class FetchAppVideoCommand extends Command<Object> {
    private String guid;

    public FetchAppVideoCommand(String guid) {
        this.guid = guid;
    }

    /**
     * Only delegates to Command.execute, so execution behaves as for the other fetch commands.
     */
    @Override
    public void execute(ICommandCallback<Object> userCallback) {
        super.execute(userCallback);
    }

    @Override
    protected void action(final ICommandCallback<Object> callback) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Success and failure are forwarded as received, with no check on the returned
                // object.
                BelsarioContext.getInstance().getSmartPlayAdapter().getVideoInfoByGUID(guid, new ICommandCallback<Object>() {
                    @Override
                    public void onSuccess(Object info) {
                        callback.onSuccess(info);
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
