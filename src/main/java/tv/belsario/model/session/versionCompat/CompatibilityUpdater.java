package tv.belsario.model.session.versionCompat;

/**
 * CompatibilityUpdater purges pre-existing state in
 * the event of an SDK update.
 *
 * This code makes use of the decorator pattern where
 * IUpdateSanitizers are chained together:
 *
 * A typical execution path may look like:
 *
 *      IUpdateSanitizer A = Factory.getUpdateSanitizer()
 *      => UpdateSanitizer A = X("1.0")
 *      => UpdateSanitizer A = UpdateCheckDecorator(X("1.0"))
 *
 *  In some instances, chaining multiple IUpdateSanitizers together
 *  may be required.
 *
 *         IUpdateSanitizer A = Factory.getUpdateSanitizer()
 *
 *  without versionID=1.1:
 *      => UpdateSanitizer A = X("1.0")
 *      => UpdateSanitizer A = UpdateCheckDecorator(X("1.0"))
 *
 *
 *  with versionID=1.1:
 *      => UpdateSanitizer A = X("1.1")
 *      => UpdateSanitizer A = Y("1.1")
 *      => UpdateSanitizer A = UpdateCheckDecorator(Z(Y("1.1")))
 *
 */
public class CompatibilityUpdater {

    /**
     * Runs the sanitizer chain for this SDK version. The decorator skips the wipe once storage
     * records this version as handled, so calling this on every start only wipes on the first run.
     */
    public static void performUpdateCheck() {
        // This value only selects the sanitizer. The stored once-per-version marker uses the
        // constant in UpdateCheckDecorator.
        final String currentSDKVersion = "6.4.6-rc1";
        IUpdateSanitizer updateSanitizer = Factory.getUpdateSanitizer(currentSDKVersion);
        updateSanitizer.sanitizeUpdate();
    }

    private static class Factory {

        /**
         * Every version currently falls to the default case, so each version gets the device-cache
         * wipe wrapped in the once-per-version check.
         */
        public static IUpdateSanitizer getUpdateSanitizer(String sdkVersion) {
            IUpdateSanitizer update;
            switch (sdkVersion) {
                default:
                    update = new DefaultUpdateSanitizer();
            }
            // Apply the UpdateCheckDecorator pattern to determine whether
            // an update needs to be performed or not: return a decorated IUpdateSanitizer
            return new UpdateCheckDecorator(update);
        }

    }

}
