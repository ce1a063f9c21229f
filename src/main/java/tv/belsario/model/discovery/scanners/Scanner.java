/*
 * Holds one process-wide scan mode shared by every scanner, plus a base type that each concrete
 * scanner extends with its own start and stop behaviour. The mode is a single static field, so a
 * call to setScanMode changes what isActiveMode and isPassiveMode report to all scanners at once.
 * Subclasses may override the three lifecycle hooks, which do nothing by default.
 */
package tv.belsario.model.discovery.scanners;

/**
 * Scanner Superclass
 * Defined by its type and scan, stop functions.
 *
 */
public abstract class Scanner {
	/** Public References **/

    public static enum ScanMode {
        ACTIVE,
        PASSIVE,
        STOPPED;
    }

	/** Static Variables **/
	private static final String LOG_TAG = Scanner.class.getName();

    /** Static Methods **/
    // TODO - should we synchronize these?
    public static ScanMode mScanMode = ScanMode.STOPPED;

    public static void setScanMode(ScanMode scanMode) {
        mScanMode = scanMode;
    }

    /**
     * Returns true only for ACTIVE; PASSIVE and STOPPED both give false.
     */
    public static boolean isActiveMode() {
        if (mScanMode == ScanMode.ACTIVE) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPassiveMode() {
        if (mScanMode == ScanMode.PASSIVE) {
            return true;
        } else {
            return false;
        }
    }

    public static String getScanModeString() {
        switch(mScanMode) {
            case ACTIVE:
                return "ACTIVE";
            case PASSIVE:
                return "PASSIVE";
            case STOPPED:
                return "STOPPED";
        }

        return "UNKNOWN";
    }

    /** Private Variables **/
	private ScannerType mScannerType;

	public Scanner(ScannerType scannerType) {
		mScannerType = scannerType;
	}

    public void initScanPreConfig() {
    	// Default: No-op
    }

    public void initScanPostConfig() {
        // Default: No-op
    }

    public void uninitScan() {
        // Default: No-op
    }

    public abstract void startScan();

    /**
     * Both subclasses in this package leave this empty and pick active or passive behaviour
     * elsewhere.
     */
    public abstract void startPassiveScan();

    public abstract void stopScan();

}
