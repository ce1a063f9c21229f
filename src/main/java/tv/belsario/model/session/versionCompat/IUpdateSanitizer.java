package tv.belsario.model.session.versionCompat;

/**
 * IUpdateSanitizer interface defines
 * a sanitization method used to wipe pre-existing state
 * in the event of an SDK update with rendered pre-existing
 * state as incompatible with the SDK.
 *
 */

public interface IUpdateSanitizer {
    /**
     * Interface fields are implicitly public static final. AbstractUpdateSanitizer.log uses this
     * same string as its log tag.
     */
    final String TAG = "IUpdateSanitizer";

    /**
     * SanitizeUpdate operation is used to wipe or transform
     * pre-existing states that will be rendered incompatible
     * with newer updated version of the SDK.
     */
    void sanitizeUpdate();
}
