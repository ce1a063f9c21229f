package tv.belsario.sync.message;

/**
 * "hello" message: type "req" asks for an answer, "rsp" answers. The receiver's hello also
 * reports the video in progress on the TV, as a video status does.
 */
public class HelloMessage extends VideoStatusMessage implements ISyncVideoHello {

    public HelloMessage() {
        super("hello");
    }

    @Override
    public String getSenderType() {
        return getHeader().ss;
    }

    @Override
    public String getSenderID() {
        return getHeader().senderID;
    }

    @Override
    public boolean isVideoInProgress() {
        return mData.optBoolean("videoInProgress");
    }
}
