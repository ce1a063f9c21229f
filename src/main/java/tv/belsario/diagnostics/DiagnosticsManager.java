package tv.belsario.diagnostics;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Runs the SDK init diagnostics once it is created (at start). The running commands hold
 * themselves, so the caller need not keep this object.
 */
public class DiagnosticsManager {

    // Logging
    private static final String LOG_TAG = DiagnosticsManager.class.getSimpleName();

    public DiagnosticsManager() {
        new SDKInitWrapperDiagnosticsCommand().execute(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean status) {
                Logger.i(LOG_TAG, "SDK init diagnostics done, status = " + status);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "SDK init diagnostics failed " + error);
            }
        });
    }
}
