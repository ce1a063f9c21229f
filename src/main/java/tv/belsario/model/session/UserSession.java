package tv.belsario.model.session;

/**
 * Singleton holding session state such as the deep link cold start flag.
 */
public class UserSession {

    private static UserSession mInstance = null;

    /**
     * Created on the first call; every later caller shares that one instance.
     */
    public static UserSession getInstance() {
        if (null == mInstance) {
            mInstance = new UserSession();
        }
        return mInstance;
    }

    public boolean mDeepLinkColdStartFlag = false;
}
