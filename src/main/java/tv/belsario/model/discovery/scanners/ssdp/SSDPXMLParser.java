package tv.belsario.model.discovery.scanners.ssdp;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.model.types.services.SSDPServiceInstance;

/**
 * Parses a UPnP device description into the service instance. Only the fields of the root
 * device are read, not those of embedded devices or service lists. mModelDetails collects the text
 * of all of them, so type inference can look for words such as "blu-ray" or "tizen".
 */
public class SSDPXMLParser extends DefaultHandler {

	private SSDPServiceInstance mServiceInstance;
	private StringBuilder mText = new StringBuilder();
	private StringBuilder mModelDetails = new StringBuilder();
	private int mDepth = 0;
	// Depth of the root <device> element, 0 until it starts
	private int mDeviceDepth = 0;

	public SSDPXMLParser(SSDPServiceInstance serviceInstance) {
		mServiceInstance = serviceInstance;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mDepth++;
		if (0 == mDeviceDepth && "device".equals(getName(localName, qName))) {
			mDeviceDepth = mDepth;
		}
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = mText.toString().trim();
		mText.setLength(0);
		if (0 != mDeviceDepth && mDepth == mDeviceDepth + 1 && !text.isEmpty()) {
			setField(getName(localName, qName), text);
			mModelDetails.append(text).append(' ');
		}
		mDepth--;
	}

	@Override
	public void endDocument() {
		mServiceInstance.mModelDetails = mModelDetails.toString().trim();
	}

	private void setField(String name, String text) {
		switch (name) {
			case "deviceType":
				mServiceInstance.mDeviceServiceType = text;
				break;
			case "friendlyName":
				mServiceInstance.mFriendlyName = text;
				break;
			case "manufacturer":
				mServiceInstance.mManufacturer = text;
				break;
			case "modelName":
				mServiceInstance.mModelName = text;
				break;
			case "modelNumber":
				mServiceInstance.mModelNumber = text;
				break;
			case "modelDescription":
				mServiceInstance.mModelDescription = text;
				break;
			case "serialNumber":
				mServiceInstance.mSerialNumber = text;
				break;
			case "UDN":
				mServiceInstance.mDeviceID = text;
				break;
			default:
				break;
		}
	}

	// The parser is namespace aware, so localName is set; qName may carry a prefix ("sec:...")
	private static String getName(String localName, String qName) {
		if (!TextUtils.isEmpty(localName)) {
			return localName;
		}
		int colon = qName.indexOf(':');
		return colon >= 0 ? qName.substring(colon + 1) : qName;
	}
}
