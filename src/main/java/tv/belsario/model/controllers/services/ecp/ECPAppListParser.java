package tv.belsario.model.controllers.services.ecp;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ECPAppListParser for parsing the query/apps response, e.g.
 * <apps><app id="12" type="appl" version="4.1.1">Netflix</app>...</apps>
 * mFound is set when an app with the given id is listed.
 */
public class ECPAppListParser extends DefaultHandler {

	public boolean mFound = false;

	private String mAppId;

	/**
	 * Constructor
	 *
	 * @param appId ECP app id to look for
	 */
	public ECPAppListParser(String appId) {
		mAppId = appId;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String nodeName = !TextUtils.isEmpty(localName) ? localName : qName;
		if ("app".equalsIgnoreCase(nodeName) && mAppId.equals(attributes.getValue("id"))) {
			mFound = true;
		}
	}
}
