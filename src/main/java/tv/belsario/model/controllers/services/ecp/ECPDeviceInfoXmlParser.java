package tv.belsario.model.controllers.services.ecp;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.model.types.services.SSDPServiceInstance;

/**
 * ECPDeviceInfoXmlParser for parsing device-info response
 */
public class ECPDeviceInfoXmlParser extends DefaultHandler {

	private SSDPServiceInstance ecp;
	private String nodeName;
	private StringBuffer strBuf;

	/**
	 * Constructor
	 *
	 * @param ecpServiceInstance ecp service object
	 */
	public ECPDeviceInfoXmlParser(SSDPServiceInstance ecpServiceInstance) {
		this.ecp = ecpServiceInstance;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// qName is preferred, and localName is the fallback when qName is empty. If both are
		// empty, the previous element name stays in effect.
		if (!TextUtils.isEmpty(qName)) {
			nodeName = qName;
		} else if (!TextUtils.isEmpty(localName)) {
			nodeName = localName;
		}
		strBuf = new StringBuffer();
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// The parser may deliver one element's text in several chunks, so the text gathered since
		// the element started is used, after trimming. Whitespace-only text is ignored, so
		// indentation between elements does not overwrite fields.
		if (length > 0) {
			strBuf.append(ch, start, length);
		}
		String nodeText = strBuf.toString().trim();

		if (nodeText.length() > 0) {

			// Only these five elements are copied into the service instance; all others are
			// ignored.
			switch (nodeName) {
				case "advertising-id":
					this.ecp.mIdfa = nodeText;
					break;
				case "serial-number":
					this.ecp.mSerialNumber = nodeText;
					break;
				case "network-name":
					this.ecp.mWifiSSID = nodeText;
					break;
				case "wifi-mac":
					this.ecp.mWifiMac = nodeText;
					break;
				case "ethernet-mac":
					this.ecp.mEthMac = nodeText;
					break;
				default:
					break;
			}

		}
	}
}
