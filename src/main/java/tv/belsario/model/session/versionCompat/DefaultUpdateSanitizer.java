package tv.belsario.model.session.versionCompat;

import tv.belsario.model.session.BelsarioStorage;

/**
 * Update Sanitizer used to wipe DeviceCache in a default way
 * when performing an updateCheck operation.
 *
 *
 */

public class DefaultUpdateSanitizer extends AbstractUpdateSanitizer {
    public static final String TAG = "DefaultUpdateSanitizer";

    @Override
    public void sanitizeUpdate() {
        log(TAG, "Wiping DeviceCache...");
        // Drops cached devices and services so entries stored by an earlier SDK version are not
        // reused.
        BelsarioStorage.clearDevicesAndServices();
    }
}
