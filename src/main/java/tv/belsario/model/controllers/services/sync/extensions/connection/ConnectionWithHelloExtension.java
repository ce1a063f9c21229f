/*
 * Wraps another sync client so that a connection is reported only after a hello handshake.
 * connect() opens the wrapped client's channel, and on its success runs a SyncCheckHelloCommand
 * inside a MetaCommand, then reports success or failure to the caller from that command's outcome.
 * The status kept here moves from CONNECTING to CONNECTED or NOT_CONNECTED along that path.
 * onReceive answers hello requests and turns an olleh message into a disconnection.
 */
package tv.belsario.model.controllers.services.sync.extensions.connection;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.model.controllers.services.sync.factory.SyncClientFactory;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.MetaCommand;
import tv.belsario.utils.BelsarioError;

/**
 * ConnectionWithHelloExtension extends the original base client and adds the hello 
 * handshake between sender and receiver.
 */

public class ConnectionWithHelloExtension extends BaseSyncClientExtension {

    private MetaCommand mHelloCmd;
    /**
     * Has no field initializer, so the default that extend() writes while the super constructor
     * runs is not overwritten when this class's own initialization follows.
     */
    private long mConnectionHelloTimeout;
        
    /**
     * Assigns the timeout after this(client) returns, so it replaces the default set by extend()
     * during construction.
     */
    public ConnectionWithHelloExtension(BaseSyncClient client, long helloTimeoutMS) {
        this(client);
        mConnectionHelloTimeout = helloTimeoutMS;
    }

    public ConnectionWithHelloExtension(BaseSyncClient client) {
        super(client);
    }

    /**
     * Runs from BaseSyncClientExtension's constructor, before the body of either constructor here.
     */
    @Override
    protected void extend() {
        mConnectionHelloTimeout = SyncClientFactory.CONNECT_DEFAULT_TIMEOUT;
        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
    }
    
    @Override
    public void connect(final SyncChannelConfig syncChannelConfig, final String channelAlias, final boolean reconnect, final IChannelProvider.IChannelStatusCallback callback) {
        
        // A hello command left from an earlier connect is cancelled so its result cannot be
        // reported against this new attempt.
        if (null != mHelloCmd) {
            mHelloCmd.cancel();
            mHelloCmd = null;
        }
        
        mConnectionCallback = callback;
        mConnectionStatus = SyncConnectionStatus.CONNECTING;
        
        // The wrapped client gets its own callback, so the caller hears of success only after the
        // handshake, not when the channel opens.
        mExtendedClient.connect(syncChannelConfig, channelAlias, reconnect, new IChannelProvider.IChannelStatusCallback() {

            @Override
            public void onConnectionSuccess() {
            
                /* After successful connection, run the hello handshake with retries before reporting the connection */
                SyncCheckHelloCommand cmd = new SyncCheckHelloCommand(ConnectionWithHelloExtension.this);
                // Each attempt gets 5000 ms. The MetaCommand wrapper gets 100 retries and a
                // timeout of RECONNECTION_TIMEOUT on reconnects, or mConnectionHelloTimeout
                // otherwise.
                cmd.setTimeout(5000);
                mHelloCmd = new MetaCommand(cmd);
                if (reconnect) {
                    mHelloCmd.setTimeout(SyncClientFactory.RECONNECTION_TIMEOUT).setRetries(100);
                } else {
                    mHelloCmd.setTimeout(mConnectionHelloTimeout).setRetries(100);
                }
                
                mHelloCmd.execute(new ICommandCallback<Boolean>() {
                    
                    @Override
                    public void onSuccess(Boolean data) {
                        mConnectionStatus = SyncConnectionStatus.CONNECTED;
                        log();
                        // Cleared before the caller is notified, so a connect() or disconnect()
                        // started from the callback finds no command to cancel.
                        mHelloCmd = null;
                        callback.onConnectionSuccess();
                    }
    
                    @Override
                    public void onFailure(BelsarioError helloError) {
                        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                        log();
                        mHelloCmd = null;
                        callback.onConnectionFailure(helloError);
                    }
                
                });
                
            }
            
            @Override
            public void onConnectionFailure(BelsarioError connectionError) {
                mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                log();
                mConnectionCallback.onConnectionFailure(connectionError);
            }
            
            @Override
            public void onDisconnection(BelsarioError disconnectionError) {
                // A drop of the wrapped channel reaches the caller as a connection failure, not as
                // a disconnection.
                mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                log();
                mConnectionCallback.onConnectionFailure(disconnectionError);
            }
        
        });
        
    }    

    /**
     * Answers from the status tracked here rather than from the wrapped client, so callers see
     * CONNECTING until the handshake finishes.
     */
    @Override
    public SyncConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }
    
    @Override
    public void disconnect() {
    
        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
        log();

        // Cancelling the pending handshake keeps it from later reporting success after the
        // disconnect.
        if (null != mHelloCmd) {
            mHelloCmd.cancel();
            mHelloCmd = null;
        }
    
        super.disconnect();
    
    }    
    
    @Override
    public void onReceive(SyncMessage message) {

        // Passes the message through the inherited handling first, which is skipped when
        // beforeOnReceive returns false.
        super.onReceive(message);

        // Matches the exact class, so subclasses of HelloMessage are not handled here. A peer's
        // "req" hello, compared ignoring case, is answered with "rsp".
        if (message.getClass().equals(HelloMessage.class)) {
            if (message.getType().equalsIgnoreCase("req")) {
                hello("rsp");
            }
        }

        if (message.getClass().equals(OllehMessage.class)) {
            // Acted on only while CONNECTED. disconnect() sets NOT_CONNECTED, so a repeated olleh
            // is ignored, and an olleh during the handshake does nothing here.
            if (mConnectionStatus == SyncConnectionStatus.CONNECTED) {
                disconnect();
                BelsarioError error = BelsarioError.newError("SCREEN_EXIT_WITH_OLLEH", "Device sent olleh");
                mConnectionCallback.onDisconnection(error);
            }
        }

    }

}
