package tv.belsario.sync.channel.base;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.sync.message.SyncMessage;

/**
 * Hands each emitted sync message to the registered receivers, on the emitting thread. A receiver
 * added twice is kept once; receivers may add or remove receivers while a message is handed out.
 */
public class SyncMessageEmitter {

    public interface SyncMessageReceiver {
        void onReceive(SyncMessage syncMessage);
    }

    private final CopyOnWriteArrayList<SyncMessageReceiver> mReceivers = new CopyOnWriteArrayList<>();

    public void addReceiver(SyncMessageReceiver receiver) {
        mReceivers.addIfAbsent(receiver);
    }

    public void removeReceiver(SyncMessageReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public void emit(SyncMessage syncMessage) {
        for (SyncMessageReceiver receiver : mReceivers) {
            receiver.onReceive(syncMessage);
        }
    }
}
