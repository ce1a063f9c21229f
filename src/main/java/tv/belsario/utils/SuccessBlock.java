package tv.belsario.utils;

/**
 * A success flag with the information that goes with it.
 */
public class SuccessBlock {

    private final boolean mSuccessStatus;
    private final Object mInfo;

    public SuccessBlock(boolean successStatus, Object info) {
        mSuccessStatus = successStatus;
        mInfo = info;
    }

    public boolean isSuccessStatus() { return mSuccessStatus; }

    public Object getInfo() { return mInfo; }
}
