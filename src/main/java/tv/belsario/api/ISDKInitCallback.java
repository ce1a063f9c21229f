package tv.belsario.api;

import tv.belsario.utils.BelsarioError;

/**
 * Told once, by the first config fetch after start, whether the SDK became active.
 */
public interface ISDKInitCallback {

    void onSuccess();

    void onFailure(BelsarioError error);
}
