package tv.belsario.sync.channel.base;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * A sync channel to the receiver app, named by its channel id. This base only logs; the transports
 * (SyncChannelFactory) send and receive the wire form of SyncMessage and hand received messages to
 * the receivers on the UI thread.
 */
public class BaseChannel extends SyncMessageEmitter {

    private static final String LOG_TAG = "BaseChannel";

    /** The sender type this SDK puts in the header of what it sends. */
    public static final String SENDER_TYPE = "android";

    /** Put in the header of every message this channel sends, so that it knows its own echo. */
    protected final String mSenderID = UUID.randomUUID().toString();

    private final String mChannelID;

    public BaseChannel(String channelId) {
        mChannelID = channelId;
    }

    public String getChannelID() {
        return mChannelID;
    }

    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        Logger.d(LOG_TAG, String.format("[%s] CONNECT %s", getClass().getSimpleName(), mChannelID));
    }

    public void disconnect() {
        Logger.d(LOG_TAG, String.format("[%s] DISCONNECT %s", getClass().getSimpleName(), mChannelID));
    }

    public void send(SyncMessage syncMessage, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("[%s] SEND on %s: %s", getClass().getSimpleName(), mChannelID, syncMessage));
    }

    /**
     * The message as it goes on the wire, with this channel's header.
     */
    protected JSONObject toWire(SyncMessage syncMessage) {
        syncMessage.getHeader().ss = SENDER_TYPE;
        syncMessage.getHeader().senderID = mSenderID;
        return syncMessage.toJSON();
    }

    /**
     * Passes a message received in wire form to the receivers on the UI thread, unless this
     * channel sent it.
     */
    protected void onWireMessage(String wire) {
        final SyncMessage syncMessage;
        try {
            syncMessage = SyncMessage.fromJSON(wire);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, String.format("Dropping bad message on %s: %s", mChannelID, wire));
            return;
        }
        if (mSenderID.equals(syncMessage.getHeader().senderID)) {
            return;
        }
        Logger.v(LOG_TAG, String.format("[%s] RECEIVED on %s: %s", getClass().getSimpleName(), mChannelID, wire));
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                emit(syncMessage);
            }
        });
    }
}
