package tv.belsario.model.controllers.devices.implementations;

/**
 * Outcomes and delays (ms) of the fake operations of TestAppController. The defaults describe a
 * device on which every operation succeeds after a short delay; the Builder changes some of them.
 */
public class TestControllerProperties {

    private static final long DEFAULT_DELAY = 500;

    private boolean mCheckPairingShouldSucceed = true;
    private long mCheckPairingDelay = DEFAULT_DELAY;
    private long mConfirmPairingDelay = DEFAULT_DELAY;
    private boolean mAppStatusInvokeFailureCallback = false;
    private boolean mAppStatusInstalled = true;
    private boolean mAppStatusAvailable = true;
    private long mAppStatusDelay = DEFAULT_DELAY;
    private boolean mShouldUseCanLaunchAppStore = false;
    private boolean mCanLaunchAppStore = true;
    private boolean mLaunchAppStoreShouldSucceed = true;
    private long mLaunchAppStoreDelay = DEFAULT_DELAY;
    private boolean mCanConfirmAppInstall = true;
    private boolean mConfirmAppInstallShouldSucceed = true;
    private long mConfirmAppInstallDelay = DEFAULT_DELAY;
    private boolean mPollingAppInstallShouldSucceed = true;
    private long mPollingAppInstallDelay = DEFAULT_DELAY;
    private boolean mLaunchAndConnectShouldSucceed = true;
    private long mLaunchAndConnectDelay = DEFAULT_DELAY;

    public boolean isCheckPairingShouldSucceed() { return mCheckPairingShouldSucceed; }
    public long getCheckPairingDelay() { return mCheckPairingDelay; }
    public long getConfirmPairingDelay() { return mConfirmPairingDelay; }
    public boolean shouldAppStatusInvokeFailureCallback() { return mAppStatusInvokeFailureCallback; }
    public boolean isAppStatusInstalled() { return mAppStatusInstalled; }
    public boolean isAppStatusAvailable() { return mAppStatusAvailable; }
    public long getAppStatusDelay() { return mAppStatusDelay; }
    public boolean getShouldUseCanLaunchAppStore() { return mShouldUseCanLaunchAppStore; }
    public boolean getCanLaunchAppStore() { return mCanLaunchAppStore; }
    public boolean isLaunchAppStoreShouldSucceed() { return mLaunchAppStoreShouldSucceed; }
    public long getLaunchAppStoreDelay() { return mLaunchAppStoreDelay; }
    public boolean getCanConfirmAppInstall() { return mCanConfirmAppInstall; }
    public boolean isConfirmAppInstallShouldSucceed() { return mConfirmAppInstallShouldSucceed; }
    public long getConfirmAppInstallDelay() { return mConfirmAppInstallDelay; }
    public boolean isPollingAppInstallShouldSucceed() { return mPollingAppInstallShouldSucceed; }
    public long getPollingAppInstallDelay() { return mPollingAppInstallDelay; }
    public boolean isLaunchAndConnectShouldSucceed() { return mLaunchAndConnectShouldSucceed; }
    public long getLaunchAndConnectDelay() { return mLaunchAndConnectDelay; }

    public static class Builder {

        private final TestControllerProperties mProperties = new TestControllerProperties();

        public Builder setCheckPairingShouldSucceed(boolean shouldSucceed) {
            mProperties.mCheckPairingShouldSucceed = shouldSucceed;
            return this;
        }

        public Builder setAppStatusInstalled(boolean installed) {
            mProperties.mAppStatusInstalled = installed;
            return this;
        }

        public Builder setAppStatusDelay(long delay) {
            mProperties.mAppStatusDelay = delay;
            return this;
        }

        public Builder setCanConfirmAppInstall(boolean canConfirmAppInstall) {
            mProperties.mCanConfirmAppInstall = canConfirmAppInstall;
            return this;
        }

        public Builder setConfirmAppInstallDelay(long delay) {
            mProperties.mConfirmAppInstallDelay = delay;
            return this;
        }

        public TestControllerProperties build() {
            return mProperties;
        }
    }
}
