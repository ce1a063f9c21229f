/*
 * Coordinates the device-discovery scanners as one process-wide instance. After start registers it
 * for app state callbacks, external signals for Wi-Fi, config fetch, foreground/background and UI
 * visibility drive it. Initialization runs in two phases: first the scanners that need no config
 * (SSDP and MSF, or only the test scanner in test mode), then, once config arrives, the Google
 * Cast and mDNS scanners the config allows. All scanners share one static scan mode that
 * changeScanMode switches and fans out to each registered scanner, optionally scheduling a fall
 * back from ACTIVE to PASSIVE after 30 seconds on mHandler. Init and uninit also enqueue requests
 * on ServiceDiscoveryQueue so its worker thread resets the device cache.
 */
package tv.belsario.model.discovery.manager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.discovery.scanners.googlecast.GoogleCastScanner;
import tv.belsario.model.discovery.scanners.mdns.MdnsScanner;
import tv.belsario.model.discovery.scanners.samsungmsf.MSFScanner;
import tv.belsario.model.discovery.scanners.ssdp.SSDPScanner;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Usage after init:
 * DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
 *     discoveryManager.start(app);
 * After which it acts on event signals
 * DiscoveryManager.onWifiConnected()
 * DiscoveryManager.onWifiDisconnected()
 * DiscoveryManager.onConfigFetchSuccess()
 * DiscoveryManager.onConfigFetchFailure()
 * DiscoveryManager.onForeground()
 * DiscoveryManager.onBackground()
 * DiscoveryManager.onBelsarioUIShown()
 * DiscoveryManager.onBelsarioUIHidden()
 */
public class DiscoveryManager implements AppStateListener {
    public static final String LOG_TAG = "VZBDiscoveryManager";

    /**
     * Registered scanners keyed by type, at most one per type; a concurrent map, so the scan loops
     * iterate it without failing if entries are added or cleared from another thread.
     */
    public Map<ScannerType, Scanner> mAllScanners;
    /**
     * Application context taken in start and passed to the scanner factories, so start must run
     * before any init call.
     */
    private Context mContext;

    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * first calls getInstance, and that thread needs a Looper.
     */
    protected Handler mHandler;
    /**
     * True while the fall-back-to-passive runnable is posted and has neither run nor been
     * cancelled.
     */
    protected boolean mPassiveRunnable;

    private static DiscoveryManager sInstance;

    /**
     * Lazily creates the single instance on first call; nothing resets it, so its state lasts for
     * the process lifetime.
     */
    public static DiscoveryManager getInstance() {
        if (null == sInstance) {
            sInstance = new DiscoveryManager();
        }
        return sInstance;
    }

    // CONSTRUCT/INITIALIZE

    private DiscoveryManager() {
        mHandler = new Handler();
        mPassiveRunnable = false;
        mAllScanners = new ConcurrentHashMap<>();
    }

    /**
     * Must precede initScanPreConfig, because addPreConfigScanners hands mContext to the scanner
     * factories.
     */
    public void start(Application app) {
        mContext = app.getApplicationContext();

        // Monitor app state
        AppStateMonitor.getInstance().addListener(this);
    }

    /**
     * Epoch milliseconds of the latest switch into ACTIVE; 0 means scanning has never started.
     */
    private long scannersStartDate;

    /**
     * Track start up date.
     * Calculate time elapsed from a set point.
     *
     * @return a long time value for now - set point.
     */
    public Long timeSinceScannersStartedInSeconds() {
        // Before any ACTIVE switch there is no start point, so zero is reported.
        if (scannersStartDate == 0) {
            return 0L;
        }
        Date startDate = new Date(scannersStartDate);
        Date endDate = new Date();
        long millisecondsElapsed = endDate.getTime() - startDate.getTime();
        // Integer division truncates, so 61,500 ms elapsed gives 61 seconds; Math.abs keeps the
        // result non-negative if the wall clock was set back past the start.
        int secondsElapsed = (int)(millisecondsElapsed / 1000);
        return (long)Math.abs(secondsElapsed);
    }

    /**
     * Set once the config-free phase has run; it blocks a repeat of that phase and lets
     * changeScanMode proceed.
     */
    @VisibleForTesting
    boolean didInitScanPreConfig = false;
    /**
     * Set once the config-dependent scanners are added; only uninitScan clears the two flags.
     */
    @VisibleForTesting
    boolean didInitScanPostConfig = false;
    /**
     * Dot path into the config JSON for the lowest Android API level at which the mDNS scanner is
     * added.
     */
    private static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_mdns_androidMinSupportedVersion = "data.items.discoveryModule.scanners.mdns.androidMinSupportedVersion";

    /**
     * True after either phase; changeScanMode ignores every call while this is false.
     */
    public boolean didInitScan() {
        return didInitScanPreConfig || didInitScanPostConfig;
    }

    public void initScanPreConfig() {
        // Repeated Wi-Fi connect signals end here, so scanners and the queue INIT request are not
        // duplicated.
        if (didInitScanPreConfig) {
            return;
        }
        else {
            Logger.d(LOG_TAG, "Initializing scan pre config");
            // The flag is set before the changeScanMode call below, which would otherwise reject
            // the call because didInitScan is still false.
            didInitScanPreConfig = true;
        }

        // The INIT request is queued before any scanner starts, so the worker clears its
        // timestamps and inits the device cache ahead of the first service update.
        ServiceDiscoveryQueue.init();
        // initialize any scanners which do not require the config
        addPreConfigScanners();
        for (Scanner scanner : mAllScanners.values()) {
            scanner.initScanPreConfig();
        }
        // Switches every scanner to ACTIVE with the 30-second fall back; if the mode is already
        // ACTIVE, only the timeout handling runs.
        changeScanMode(Scanner.ScanMode.ACTIVE, true); /* this will enable the scanner */
    }

    public void initScanPostConfig() {
        // Runs the first phase if no Wi-Fi signal did, so a config success alone still brings up
        // SSDP and MSF first; if the first phase has already run, it returns at once.
        initScanPreConfig();

        if (didInitScanPostConfig) {
            return;
        }
        else {
            Logger.d(LOG_TAG, "Initializing scan post config");
            didInitScanPostConfig = true;
        }

        // now configure all the scanners which need the config
        addPostConfigScanners();
        // Reaches every registered scanner, including those added in the first phase.
        for (Scanner scanner : mAllScanners.values()) {
            scanner.initScanPostConfig();
        }

        // start the scanners only if the mode is active or passive
        if (Scanner.mScanMode != Scanner.ScanMode.STOPPED) {
            Scanner googleCastScanner = mAllScanners.get(ScannerType.GCAST);
            if (null != googleCastScanner) {
                Logger.d(LOG_TAG, "Starting scan (post config scanners)");
                googleCastScanner.startScan();
            }
        }

        // start the scanners only if the mode is active or passive
        if (Scanner.mScanMode != Scanner.ScanMode.STOPPED) {
            Scanner mdnsScanner = mAllScanners.get(ScannerType.MDNS);
            if (null != mdnsScanner) {
                Logger.d(LOG_TAG, "Starting scan (post config scanners)");
                mdnsScanner.startScan();
            }
        }
    }

    public void uninitScan() {
        // Does nothing unless a phase has run.
        if (didInitScan()) {
            // explicitly stop scan before destruction of scanners
            // some underlying scanners may be persist (listeners on a global queue)
            // rather than the scanner instance getting destroyed
            changeScanMode(Scanner.ScanMode.STOPPED);
            for (Scanner scanner : mAllScanners.values()) {
                scanner.uninitScan();
            }
            removePreAndPostConfigScanners();
            // Queued after the scanners are stopped, so the worker uninits the device cache after
            // any update requests already waiting.
            ServiceDiscoveryQueue.uninit();

            Logger.d(LOG_TAG, "Uninitializing scan");
            // Flags are cleared last because the STOPPED switch above returns early once
            // didInitScan is false.
            didInitScanPreConfig = false;
            didInitScanPostConfig = false;
        }
    }

    // START/STOP SCANNERS

    private void startScan() {
        /* Keep track of when scanning started */
        Date startDate = new Date();
        // Recorded on each transition into ACTIVE, so timeSinceScannersStartedInSeconds measures
        // from the latest one.
        scannersStartDate = startDate.getTime();

        Logger.d(LOG_TAG, "Starting scan");
        for (Scanner s: mAllScanners.values()) {
            s.startScan();
        }
    }

    /**
     * Reached only on a move from ACTIVE to PASSIVE.
     */
    private void startPassiveScan() {
        Logger.d(LOG_TAG, "Starting passive scan");
        for (Scanner s: mAllScanners.values()) {
            s.startPassiveScan();
        }
    }

    private void stopScan() {
        Logger.d(LOG_TAG, "Stopping scan");
        for (Scanner s: mAllScanners.values()) {
            s.stopScan();
        }
    }

    // ADD SCANNERS

    private void addPreConfigScanners() {
        // In test mode only the test scanner is registered and SSDP and MSF are skipped.
        if (BelsarioContext.getInstance().isInTestMode()) {
            Logger.i(LOG_TAG, "Adding TEST scanner");
            mAllScanners.put(ScannerType.TEST, TestScanner.getInstance());
            return;
        }

        // add the SSDP scanner
        Logger.d(LOG_TAG, "Adding SSDP scanner");
        mAllScanners.put(ScannerType.SSDP, SSDPScanner.getInstance(mContext));

        // add the MSF scanner
        Logger.d(LOG_TAG, "Adding MSF scanner");
        mAllScanners.put(ScannerType.MSF, MSFScanner.getInstance(mContext));
    }

    private void addPostConfigScanners() {
        addPostConfigGooglecastScanner();
        addPostConfigMdnsScanner();
    }

    private void addPostConfigGooglecastScanner() {
        if (mAllScanners.containsKey(ScannerType.GCAST)) {
            Logger.w(LOG_TAG, "initGooglecastScanner_postConfig - IGNORING as googlecast has already been added.");
            return;
        }

        // only add the googlecast scanner if it is allowed
        try {
            // The scanner is added only if at least one of the Chromecast or Sony Android TV
            // device configs exists; a config read failure also leaves it out.
            if ((null == ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.CHROMECAST.mConfigName)) &&
                    (null == ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.SONY_ANDROID_TV.mConfigName))) {
                Logger.d(LOG_TAG, "initGooglecastScanner_postConfig - NOT ADDING googlecast as neither Chromecast nor Sony Android TV are allowed");
                return;
            }
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "initGoogleCastScanner_postConfig - FAILED to fetch ScreenDeviceConfig " + e);
            return;
        }

        String chromecastAppId = DeviceType.CHROMECAST.getDeviceConfig().mAppStoreId;
        // An empty or null Chromecast app store ID leaves the scanner out as well.
        if (!TextUtils.isEmpty(chromecastAppId)) {
            Logger.d(LOG_TAG, "Adding GCAST scanner");
            GoogleCastScanner googleCastScanner = GoogleCastScanner.create(mContext, chromecastAppId);
            mAllScanners.put(ScannerType.GCAST, googleCastScanner);
        }

        logState();
    }

    private void addPostConfigMdnsScanner() {
        // uninitScan empties the map, so a later init cycle re-checks config and can add it again.
        if (mAllScanners.containsKey(ScannerType.MDNS)) {
            Logger.w(LOG_TAG, "initMdnsScanner_postConfig - IGNORING as mdns has already been added.");
            return;
        }

        // initialize the mdns scanner only if allowed
        try {
            if (null == ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.VIZIO_SMARTCAST.mConfigName)) {
                Logger.d(LOG_TAG, "initMdnscanner_postConfig - NOT ADDING mdns as VIZIO_SMARTCAST is not an allowed device");
                return;
            }
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "initMdnsScanner_postConfig - FAILED to fetch ScreenDeviceConfig " + e);
        }

        // The third argument, LOLLIPOP, is the value passed to JSONReader as the default.
        int minSupportedVersion = JSONReader.getInteger(ConfigManager.getInstance().getJson(),
                CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_mdns_androidMinSupportedVersion,
                Build.VERSION_CODES.LOLLIPOP);

        // initialize the mdns scanner only if the api level is new enough
        if (Build.VERSION.SDK_INT >= minSupportedVersion) {
            Logger.d(LOG_TAG, "Adding MDNS scanner");
            MdnsScanner mdnsScanner = MdnsScanner.getInstance(mContext);
            mAllScanners.put(ScannerType.MDNS, mdnsScanner);
        }
        else {
            Logger.d(LOG_TAG, "NOT initializing MDNS scanner as version " + Build.VERSION.SDK_INT +
                    " is less than " + minSupportedVersion);
        }

        logState();
    }

    private void removePreAndPostConfigScanners() {
        Logger.d(LOG_TAG, "Removing all scanners");
        // Empties the map so the next init cycle rebuilds the scanner set from scratch.
        mAllScanners.clear();

        logState();
    }

    // EVENT HANDLERS

    /*-------------*/
    /* EVENTS      */
    /*-------------*/

    // Internet connectivity / wi-fi connectivity changes

    public void onWifiConnected() {
        Logger.i(LOG_TAG, "External signal - onWifiConnected");
        // Kicks off device discovery
        initScanPreConfig();
    }

    public void onWifiDisconnected() {
        Logger.i(LOG_TAG, "External signal - onWifiDisconnected");
        // Stops scanning and tears down both phases; the next Wi-Fi connect starts again from the
        // first phase.
        uninitScan();
    }

    // Config-related events

    public void onConfigFetchSuccess() {
        Logger.i(LOG_TAG, "External signal - onConfigFetchSuccess");
        // Initialize scanners now that config has been fetched
        initScanPostConfig();

        MetricsAdapter.deviceDiscoveryStarted();

        // Now that all screen device configs have been fetched, find out which
        // of the devices have been detected so far should be added to the allowed devices
        ServiceDiscoveryQueue.pushEarlyDetectedDevices();
    }

    public void onConfigFetchFailure() {
        Logger.i(LOG_TAG, "External signal - onConfigFetchFailure");
        // Without config, discovery is torn down completely rather than left in the first phase.
        uninitScan();
    }

    // App background / foreground events

    public void onForeground() {
        Logger.i(LOG_TAG, "External signal - onAppForeground");
        // Foregrounding scans actively, and 30 seconds later the timer drops the mode to PASSIVE.
        changeScanMode(Scanner.ScanMode.ACTIVE, true);
    }

    public void onBackground() {
        Logger.i(LOG_TAG, "External signal - onAppBackground");
        // Backgrounding stops every scanner and cancels any pending fall back.
        changeScanMode(Scanner.ScanMode.STOPPED);
    }

    // Belsario UI Shown / Hidden events

    public void onBelsarioUIShown() {
        Logger.i(LOG_TAG, "External signal - onBelsarioUIShown");
        // No timeout, so the mode stays ACTIVE while the UI is shown, and a fall back pending from
        // onForeground is cancelled.
        changeScanMode(Scanner.ScanMode.ACTIVE);
    }

    public void onBelsarioUIHidden() {
        Logger.i(LOG_TAG, "External signal - onBelsarioUIHidden");
        // Has effect only from ACTIVE; stopped scanning stays stopped.
        changeScanMode(Scanner.ScanMode.PASSIVE);
    }

    /*-------------*/
    /* STATE MGMT  */
    /*-------------*/

    private final Runnable mChangeToPassiveModeRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on mHandler's thread 30 seconds after an ACTIVE switch with timeout, unless it
            // is cancelled first.
            changeScanMode(Scanner.ScanMode.PASSIVE);
            mPassiveRunnable = false;
        }
    };

    /**
     * This method will change the scan mode of the {@link DiscoveryManager}
     *
     * @param mode the scan mode to switch to
     */
    private void changeScanMode(Scanner.ScanMode mode) {
        changeScanMode(mode, false);
    }

    /* PARAM withTimeout is only valid when mode == Active.
     * When set, the mode falls back to passive after 30 seconds.
     */
    @VisibleForTesting
    synchronized void changeScanMode(Scanner.ScanMode mode, boolean withTimeout) {

        // Calls made before either init phase or after uninitScan are ignored.
        if (!didInitScan()) {
            Logger.e(LOG_TAG, "Called change scan mode when didInitScan is false");
            return;
        }

        switch (mode) {
            case ACTIVE:
                // Re-entering ACTIVE does not restart the scanners; only the timeout handling
                // below runs.
                if (Scanner.mScanMode != Scanner.ScanMode.ACTIVE) {
                    Logger.i(LOG_TAG, "Changing mode - ACTIVE");
                    Scanner.setScanMode(Scanner.ScanMode.ACTIVE);
                    startScan();
                }

                // Acts only when the request differs from the pending state. Example: onForeground
                // at t=0 posts the timer, a second onForeground at t=20 s changes nothing, so
                // PASSIVE still arrives at t=30 s; onBelsarioUIShown in between would cancel it.
                if (withTimeout != mPassiveRunnable) {
                    if (withTimeout) {
                        // Removing before posting keeps at most one copy of the runnable queued.
                        mHandler.removeCallbacks(mChangeToPassiveModeRunnable);
                        mHandler.postDelayed(mChangeToPassiveModeRunnable, 30000);
                        mPassiveRunnable = true;

                        Logger.v(LOG_TAG, "Set 30 secs timeout to go to passive state");
                    } else {
                        mHandler.removeCallbacks(mChangeToPassiveModeRunnable);
                        mPassiveRunnable = false;
                    }
                }
                break;
            case PASSIVE:
                // PASSIVE is entered only from ACTIVE; from STOPPED the mode stays STOPPED.
                if (Scanner.mScanMode == Scanner.ScanMode.ACTIVE) {
                    Logger.i(LOG_TAG, "Changing mode - PASSIVE");
                    Scanner.setScanMode(Scanner.ScanMode.PASSIVE);
                    startPassiveScan();
                }
                // Any pending timer is cancelled because the target mode has been reached.
                mHandler.removeCallbacks(mChangeToPassiveModeRunnable);
                mPassiveRunnable = false;
                break;
            case STOPPED:
                if (Scanner.mScanMode != Scanner.ScanMode.STOPPED) {
                    Logger.i(LOG_TAG, "Changing mode - STOPPED");
                    Scanner.setScanMode(Scanner.ScanMode.STOPPED);
                    stopScan();
                }
                // Cancelled so that mPassiveRunnable stays in step with the handler queue.
                mHandler.removeCallbacks(mChangeToPassiveModeRunnable);
                mPassiveRunnable = false;
                break;
            default:
                Logger.e(LOG_TAG, "Unexpected scan mode!");
                break;
        }

        logState();
    }

    /**
     * Builds a space-separated list such as [SSDP MSF] in the map's iteration order; an empty map
     * gives [].
     */
    private String scannerList() {
        StringBuilder scanners = new StringBuilder();
        for (ScannerType s : mAllScanners.keySet()) {
            // An empty builder marks the first entry, which starts the text without a leading
            // space.
            if (scanners.toString().equals("")) {
                scanners = new StringBuilder(s.toString());
            }
            else {
                scanners.append(" ").append(s.toString());
            }
        }
        return "[" + scanners + "]";
    }

    private void logState() {
        Logger.v(LOG_TAG, "Scanners=" + scannerList() + " mode=" + Scanner.mScanMode.toString() + " passiveRunnable=" + mPassiveRunnable);
    }

}
