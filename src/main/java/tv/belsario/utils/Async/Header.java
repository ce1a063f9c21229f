package tv.belsario.utils.Async;

/**
 * One HTTP header of a response (or an extra header of a request).
 */
public class Header {

    private final String mName;
    private final String mValue;

    public Header(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() { return mName; }

    public String getValue() { return mValue; }

    @Override
    public String toString() { return mName + ": " + mValue; }
}
