/*
 * Service states, each carrying a three-character label printed by the ServiceInstance string
 * formatters.
 */
package tv.belsario.model.types.services;

public enum Status {
	ON("ON "), OFF("OFF"), INVALID("INV"), VERIFYING("???");

	private final String mPrintString;
	Status(String p) {
		mPrintString = p;
	}
	
	public String getString() {
		return mPrintString;
	}
}
