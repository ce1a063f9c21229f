package tv.belsario.model.session.versionCompat;

import tv.belsario.model.session.BelsarioStorage;

/**
 *  IUpdateSanitizer decorator that determines whether or
 *  not an update needs to be done
 *
 */

public class UpdateCheckDecorator extends AbstractUpdateSanitizer {

    public static final String TAG = "UpdateCheckDecorator";
    private IUpdateSanitizer mUpdate;

    /**
     *  Constructor for UpdateCheckDecorator
     */
    public UpdateCheckDecorator(IUpdateSanitizer update) {
        mUpdate = update;
    }

    /**
     * A sanitizeUpdate call is performed on data belonging to
     * the Update Sanitizer passed in as a constructor parameter, if
     * this is the first time this update sanitization is being performed.
     */
    @Override
    public void sanitizeUpdate() {
        final String currentSdkVersion = "6.4.6-rc1";
        // Checked against storage so the wrapped sanitizer runs only on the first start after this
        // version is installed.
        boolean alreadyPerformedUpdateCheck = BelsarioStorage.alreadyPerformedUpdateCheck(currentSdkVersion);

        if (!alreadyPerformedUpdateCheck) {
            log(TAG, String.format("Sanitizing update for new version: %s", currentSdkVersion));
            mUpdate.sanitizeUpdate();
            // Recorded only after the sanitizer returns; if it throws, the check repeats on the
            // next start.
            BelsarioStorage.performUpdate(currentSdkVersion);
        }
    }
}
