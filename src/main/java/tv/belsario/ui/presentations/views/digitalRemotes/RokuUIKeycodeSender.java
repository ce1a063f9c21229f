/*
 * Wraps another key code sender and inserts extra presses depending on the key sent before.
 * sendKeycode routes backspace and all other keys to two helpers, then records the key in
 * lastKeyCode. Each helper chains sends through the inner sender's callbacks, so a press starts
 * only after the previous one succeeded. A failure stops the chain and reports a generic
 * COMMAND_FAILED error to the caller. With no inner sender set, nothing is sent and the caller's
 * callback is never called.
 */
package tv.belsario.ui.presentations.views.digitalRemotes;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class RokuUIKeycodeSender extends KeycodeSender {

    protected final String LOG_TAG = getClass().getSimpleName();

    /**
     * Inner sender that performs every actual send; the factory sets it.
     */
    public KeycodeSender sender;

    /**
     * Starts as HOME, so the first call behaves as after an ordinary key: a plain send, or UP then
     * backspace for a backspace.
     */
    KeyCode lastKeyCode = KeyCode.KEY_CODE_HOME;

    /**
     * Set once a double backspace has succeeded and never cleared, so later backspace runs send
     * only one backspace after the UP.
     */
    boolean didSendBackspaceOnce = false;

    public RokuUIKeycodeSender() {
        super();
    }

    @Override
    public void sendKeycode(KeyCode keyCode, ICommandCallback<Boolean> callback) {

        if (KeyCode.KEY_CODE_BACKSPACE == keyCode) {
            sendBackspaceKey(callback);
        } else {
            sendNonBackspaceKey(keyCode, callback);
        }
        // Recorded as soon as the sends start, not when they finish, so the next key sees this one
        // even if its sends failed or are still pending.
        lastKeyCode = keyCode;
    }

    private void sendNonBackspaceKey(final KeyCode keyCode, final ICommandCallback<Boolean> callback) {
        if (null == sender) {
            Logger.w(LOG_TAG, "Sender not provided");
            return;
        }

        // A non-SELECT key right after SELECT is preceded by UP, and the key is sent only after UP
        // succeeds; SELECT after SELECT is sent alone.
        if (lastKeyCode == KeyCode.KEY_CODE_SELECT && keyCode != KeyCode.KEY_CODE_SELECT) {
            sender.sendKeycode(KeyCode.KEY_CODE_UP, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Logger.i(LOG_TAG, "Sent keycode = UP before key");
                    sender.sendKeycode(keyCode, new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            Logger.i(LOG_TAG, "Sent keycode = " + keyCode);
                            if (null != callback) callback.onSuccess(true);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.w(LOG_TAG, "Could not send keycode = " + keyCode);
                            // The inner error is dropped and replaced with a generic one.
                            if (null != callback) callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                        }
                    });

                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not send keycode = UP before key");
                    if (null != callback) callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                }
            });

        } else {
            sender.sendKeycode(keyCode, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Logger.i(LOG_TAG, "Sent keycode = " + keyCode);
                    if (null != callback) callback.onSuccess(true);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not send keycode = " + keyCode);
                    if (null != callback) callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                }
            });
        }

    }

    private void sendBackspaceKey(final ICommandCallback<Boolean> callback) {

        if (null == sender) {
            Logger.w(LOG_TAG, "Sender not provided");
            return;
        }

        // The first backspace after any other key sends UP, then a backspace, then a second
        // backspace until one double send has succeeded; a backspace after a backspace is sent
        // alone. On a fresh sender, 5, BACKSPACE, BACKSPACE sends 5, UP, BACKSPACE, BACKSPACE,
        // then a single BACKSPACE.
        if (lastKeyCode != KeyCode.KEY_CODE_BACKSPACE) {
            sender.sendKeycode(KeyCode.KEY_CODE_UP, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Logger.i(LOG_TAG, "Sent keycode = UP before backspace");

                    sender.sendKeycode(KeyCode.KEY_CODE_BACKSPACE, new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {

                            Logger.i(LOG_TAG, "Sent keycode = BACKSPACE first time");

                            // Send a second backspace until one such double send has succeeded
                            if (!didSendBackspaceOnce) {
                                sender.sendKeycode(KeyCode.KEY_CODE_BACKSPACE, new ICommandCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        // Set only when the second press succeeds, so a failure
                                        // here leaves the next first backspace sending two again.
                                        didSendBackspaceOnce = true;
                                        Logger.i(LOG_TAG, "Sent keycode = BACKSPACE second time");
                                        if (null != callback) callback.onSuccess(true);
                                    }

                                    @Override
                                    public void onFailure(BelsarioError error) {
                                        Logger.w(LOG_TAG, "Could not send keycode = BACKSPACE second time");
                                        if (null != callback) callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                                    }
                                });
                            } else {
                                if (null != callback) callback.onSuccess(true);
                            }

                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.w(LOG_TAG, "Could not send keycode = BACKSPACE first time");
                            if (null != callback) callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                        }
                    });

                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not send keycode = UP before backspace");
                    if (null != callback) callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                }
            });

        } else {
            sender.sendKeycode(KeyCode.KEY_CODE_BACKSPACE, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Logger.i(LOG_TAG, "Sent keycode = BACKSPACE only once");
                    if (null != callback) callback.onSuccess(true);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not send keycode = BACKSPACE only once");
                    if (null != callback) callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                }
            });

        }
    }
}
