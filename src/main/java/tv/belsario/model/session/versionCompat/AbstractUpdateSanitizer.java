package tv.belsario.model.session.versionCompat;

import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

/**
 * A sanitizer implementing the basic functionality of an IUpdateSanitizer
 *
 * Classes implementing this abstract class must contain logic to sanitize
 * state stored on disk or in memory before an update
 *
 *
 */

public abstract class AbstractUpdateSanitizer implements IUpdateSanitizer {

    public AbstractUpdateSanitizer() {}

    @Override
    public void sanitizeUpdate() {
        /* no-op */
    }

    protected void log(String logTag, String message) {
        // The %30s format pads the tag to at least 30 characters, so messages from every sanitizer
        // line up under the shared IUpdateSanitizer log tag.
        Logger.i("IUpdateSanitizer", String.format("%30s: %s", StringUtils.subString(logTag, 30), message));
    }

}
