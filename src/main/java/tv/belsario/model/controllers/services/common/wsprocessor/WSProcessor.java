/*
 * Runs websocket commands one at a time over a single connection that is opened only when needed.
 * Callers queue commands. A small state machine sends one request and waits until the current
 * command says it is done before sending the next. The connect, message, error and disconnect
 * callbacks of the socket feed events back into process while holding the instance lock. A dropped
 * socket fails the command in flight and keeps the rest of the queue, which is sent after a later
 * addCommand reconnects.
 */
package tv.belsario.model.controllers.services.common.wsprocessor;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WSProcessor {
    public static final String LOG_TAG = WSProcessor.class.getSimpleName();

    // Represent the state of current engine
    private enum State {
        CONNECTED, PROCESSING_COMMAND, NOT_CONNECTED
    }

    // Events which drive the processor state machine
    private enum Event {
        COMMAND_ADDED, WS_CONNECTED, WS_DISCONNECTED, COMMAND_PROCESSING_COMPLETED, NONE
    }

    /**
     * Starting in NOT_CONNECTED makes the first addCommand open the socket instead of trying to
     * send.
     */
    private State mState = State.NOT_CONNECTED;

    // Command Queue
    private final List<WSCommand> mCommandQueue;

    // Underlying websocket connection
    private AsyncWebSocket mAsyncWebSocket;

    // Underlying WS URI
    private URI mWSuri;

    // wsConnected flag
    private boolean mIsWSConnected = false;

    // Current command being worked on
    private WSCommand mCurrentCommand;

    /**
     * Only stores the URI; no connection is made until a command is added.
     */
    public WSProcessor(URI WSuri) {
        // Initialize Command Queue
        mCommandQueue = new CopyOnWriteArrayList<>();
        mWSuri = WSuri;
    }

    public void addCommand(WSCommand cmd) {
        synchronized (this) {
            // The lock covers both the add and the event, so a socket callback cannot change the
            // state between them; process takes the same monitor again, which Java allows.
            Logger.v(LOG_TAG, "Add command - " + cmd);
            mCommandQueue.add(cmd);
            process(Event.COMMAND_ADDED);
        }
    }

    public void flush() {
        // Removes only the waiting commands, without calling their callbacks; the command in
        // flight, if any, stays current and still completes.
        mCommandQueue.clear();
    }

    /**
     * Example: addCommand(A) while disconnected opens the socket; onConnect sends A and moves to
     * PROCESSING_COMMAND; addCommand(B) just waits; a SUCCESS reply to A completes it and sends B.
     */
    private synchronized void process(Event e) {
        Logger.v(LOG_TAG, "ProcessEvent - " + e.toString() + mState.toString());
        printQueue();
        switch (e) {
            case COMMAND_ADDED:
                if (mState == State.NOT_CONNECTED) {
                    // The command stays queued and WS_CONNECTED sends it. State stays
                    // NOT_CONNECTED until the connect finishes, so adds made in the meantime reach
                    // wsConnect again and are logged as duplicates.
                    wsConnect();
                } else if (mState == State.CONNECTED) {
                    // Socket is connected and idle => Lets process the command
                    processCommand();
                } else if (mState == State.PROCESSING_COMMAND) {
                    // All good - Command will be processed once the current one is completed.
                }
                break;

            case WS_CONNECTED:
                // If the queue is empty, processCommand changes nothing, so the state stays
                // CONNECTED and the next add sends at once.
                mState = State.CONNECTED;
                resetCurrentCommand();
                // Now, let's try to process the command again
                processCommand();
                break;

            case COMMAND_PROCESSING_COMPLETED:
                mState = State.CONNECTED;
                // Command finished and connection is there => Lets process the next command
                resetCurrentCommand();
                processCommand();
                break;

            case WS_DISCONNECTED:
                mState = State.NOT_CONNECTED;
                resetCurrentCommand();
                // Clearing the socket lets the next wsConnect build a new one; queued commands are
                // kept.
                mAsyncWebSocket = null;
                break;
        }
    }

    private synchronized void setCurrentCommand(WSCommand cmd) {
        mCurrentCommand = cmd;
    }

    private synchronized WSCommand getCurrentCommand() {
        return mCurrentCommand;
    }

    private synchronized void resetCurrentCommand() {
        mCurrentCommand = null;
    }

    /**
     * Reached only from process, so the lock is already held. It takes the head of the queue
     * (first in, first out) and builds the request just before sending it.
     */
    private void processCommand() {
        if (mCommandQueue.size() > 0) {
            setCurrentCommand(mCommandQueue.remove(0));
            mState = State.PROCESSING_COMMAND;

            JSONObject request = getCurrentCommand().getRequest();
            // Send wsRequest
            String requestStr = request.toString();
            Logger.v(LOG_TAG, "Sending JSON request = " + requestStr);
            mAsyncWebSocket.send(requestStr);
        }
    }

    private synchronized void processResponse(String responseStr) {
        Logger.v(LOG_TAG, "ProcessResponse [" + mState + "]: " + responseStr);
        // An IGNORE result keeps the command current, so later messages keep going to the same
        // command.
        if (mState == State.PROCESSING_COMMAND) {
            try {
                JSONObject jo = new JSONObject(responseStr);
                // On SUCCESS or FAILURE the processor calls no callback; the command must report
                // its result itself through onCommandSuccess or onCommandFailure.
                WSCommand.WSCommandResponse responseType = getCurrentCommand().handleJSONResponse(jo);
                // Has the command processing completed? if not wait for the next response
                if (responseType == WSCommand.WSCommandResponse.SUCCESS
                        || responseType == WSCommand.WSCommandResponse.FAILURE) {
                    process(Event.COMMAND_PROCESSING_COMPLETED);
                }
            } catch (JSONException e) {
                Logger.v(LOG_TAG, "ProcessResponse: Got JSONException = " + e.toString());
                // Can get here when there is no valid json object in the response
                // In this case, the callback is invoked directly and the state of the object is reset
                // so that a new command can be processed
                onProcessingFailure(BelsarioError.newError("GENERIC_ERROR", e.getLocalizedMessage()));
                process(Event.COMMAND_PROCESSING_COMPLETED);
            }
        } else {
            Logger.v(LOG_TAG, "Got a response when no command is processing - " + responseStr);
            // spurious WebSocket response received from server.  Ignoring.
        }
    }

    private synchronized void onProcessingFailure(BelsarioError error) {
        // After a reset mCurrentCommand is null, so an error followed by a disconnect fails the
        // command only once.
        if (mCurrentCommand != null) {
            Logger.v(LOG_TAG, "Calling command failure");
            mCurrentCommand.onCommandFailure(error);
        }
    }

    ////////////////////////////
    // WebSocket establishment
    ////////////////////////////
    private void wsConnect() {
        // While connected, no second socket is opened.
        if (mIsWSConnected) {
            return;
        }
        if (null == mAsyncWebSocket) {
            mAsyncWebSocket = new AsyncWebSocket(mWSuri, new AsyncWebSocket.Listener() {

                @Override
                public void onMessage(String message) {
                    Logger.v(LOG_TAG, "Websocket got message " + message);
                    onWSMessage(message);
                }

                @Override
                public void onMessage(byte[] message) {
                    // no-op
                }

                @Override
                public void onError(BelsarioError error) {
                    Logger.v(LOG_TAG, "Websocket connection error = " + error.toString());
                    // Locking here makes the flag update and the event atomic with addCommand and
                    // processResponse, which may run on other threads.
                    synchronized (WSProcessor.this) {
                        mIsWSConnected = false;
                        onProcessingFailure(error);
                        process(Event.WS_DISCONNECTED);
                    }
                }

                @Override
                public void onConnect() {
                    Logger.v(LOG_TAG, "Websocket connection success to " + mWSuri);
                    synchronized (WSProcessor.this) {
                        mIsWSConnected = true;
                        process(Event.WS_CONNECTED);
                    }
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    Logger.v(LOG_TAG, "Websocket disconnection " + mWSuri + " code=" + code + " reason=" + reason);
                    synchronized (WSProcessor.this) {
                        mIsWSConnected = false;
                        onProcessingFailure(
                                BelsarioError.newError("GENERIC_ERROR", "Websocket disconnected"));
                        process(Event.WS_DISCONNECTED);
                    }
                }

            }, null);
            mAsyncWebSocket.connect();
        } else {
            Logger.w(LOG_TAG, "Ignoring duplicate call to open websocket!");
        }
    }


    /////////////////////////////
    // WebSocket event handlers
    /////////////////////////////

    private void onWSMessage(String message) {
        processResponse(message);
    }

    // Debug Utility function
    private void printQueue() {
        // Iterates the copy-on-write list, so a concurrent flush or add cannot break the loop;
        // null entries are skipped.
        StringBuilder sb = new StringBuilder();
        for (WSCommand cmd : mCommandQueue) {
            if (null != cmd) {
                sb.append(cmd.getClass().getSimpleName()).append("  ");
            }

        }
        Logger.v(LOG_TAG, "CommandQueue = [" + sb.toString() + "]");
    }
}
