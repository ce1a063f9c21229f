package tv.belsario.diagnostics;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Reports true when the init diagnostics are due: never run, or last run a day or more ago.
 */
class CheckLastDiagnosticsTimeCommand extends Command<Boolean> {

    // Logging
    private static final String LOG_TAG = CheckLastDiagnosticsTimeCommand.class.getSimpleName();

    // Written by SDKInitDiagnosticsCommand when it has run
    static final String KEY_LAST_DIAGNOSTICS_TIME = "key_last_diagnostics_time";

    private static final long DIAGNOSTICS_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    protected void action(final ICommandCallback<Boolean> callback) {
        long lastDiagnosticsTime = BelsarioStorage.getLong(KEY_LAST_DIAGNOSTICS_TIME);
        boolean isDue = System.currentTimeMillis() - lastDiagnosticsTime >= DIAGNOSTICS_INTERVAL_MS;
        Logger.v(LOG_TAG, "Last diagnostics time = " + lastDiagnosticsTime + ", due = " + isDue);
        callback.onSuccess(isDue);
    }
}
