package tv.belsario.model.discovery.scanners;

/**
 * Possible types of Scanners 
 *  
 */
public enum ScannerType {

	/**
	 * GCAST is the type GoogleCastScanner registers with, and TEST is the type of the TestScanner
	 * singleton.
	 */
	SSDP, GCAST, MDNS, MSF, WPLAY, TEST,

	// TODO: Fix this and other ENUM as no one knows what this is
	// And can be easily misused
	ANY;

}
