package tv.belsario.model.controllers.services.dial;

import android.text.TextUtils;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Logger;

/**
 * Parser for parsing http get response.
 * <p>
 * A sample http get response is as follows:
 * <service xmlns="urn:dial-multiscreen-org:schemas:dial" dialVer="1.7">
 * <name>YouTube</name>
 * <options allowStop = "false" />
 * <state > stopped </state >
 * <link rel="run" href="run" />
 * </service >
 */
public class DIALGetResponseParser extends DefaultHandler {
    /**
     * Current DIAL app name that needs to be parsed
     */
    public String mDialName;

    /**
     * True if app corresponding to DIALName found in device
     */
    public Boolean mFound = false;

    /**
     * When app is found, this flag holds the dial app state
     */
    public AppState mDialAppState = AppState.INVALID;

    /**
     * When app is found in state 'installable', this flag points to the store url
     * where DIAL app can be downloaded from.
     */
    public String mDialInstallURI = null;

    /**
     * Private variable to note whether we are parsing DIAL name
     */
    private boolean mParsingName = false;

    /**
     * Private variable to note whether we are parsing DIAL state
     */
    private boolean mParsingState = false;

    /**
     * Private variable to store DIAL name parsed from device response
     */
    private StringBuilder mNameChars;

    /**
     * Private variable to store DIAL state parsed from device response
     */
    private StringBuilder mStateChars;

    /**
     * Static log prefix string
     */
    public static String LOG_TAG = DIALGetResponseParser.class.getName();

    public DIALGetResponseParser(String dialName) {
        mDialName = dialName;
        mNameChars = new StringBuilder();
        mStateChars = new StringBuilder();
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    /**
     * Both localName and qName are checked, case-insensitively. A SAX parser that is not
     * namespace-aware may pass an empty localName.
     */
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

            /*
             * Name parse is in between <name></name> tags,
             * There is no element start or /end
             */
        if ((!TextUtils.isEmpty(localName)
                && localName.equalsIgnoreCase("name"))
                || (!TextUtils.isEmpty(qName)
                && qName.equalsIgnoreCase("name"))) {
            mParsingName = true;
            return;
        } else if ((!TextUtils.isEmpty(localName)
                && localName.equalsIgnoreCase("state"))
                || (!TextUtils.isEmpty(qName)
                && qName.equalsIgnoreCase("state"))) {
            mParsingState = true;
            return;
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Only localName is compared here, unlike in startElement.
        if (localName.equalsIgnoreCase("name") && mParsingName) {
            // Close the parse
            mParsingName = false;
            Logger.v(LOG_TAG, "Name = " + mNameChars.toString());
            // The whole collected text is compared, case-insensitively, with the requested name,
            // including any surrounding whitespace.
            if (mNameChars.toString().equalsIgnoreCase(mDialName)) {
                mFound = true;
            }
            return;

        } else if (localName.equalsIgnoreCase("state")) {
            if (mParsingState) {
                // Expected to always hit this block, but protecting for staleness
                mParsingState = false;
                mDialAppState = getState(mStateChars.toString());
                Logger.v(LOG_TAG, "State = " + mStateChars.toString() + " " + mDialAppState.toString());
            }
            // It's the last tag we are interested in, let's stop parsing
            throw new AsyncXMLHttpResponseHandler.SAXParserSuccessInterruptionException();
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // SAX may split one element's text into several calls, so text is appended. Name text
        // takes precedence if both flags are set.
        if (mParsingName) {
            mNameChars.append(ch, start, length);
            return;
        } else if (mParsingState) {
            mStateChars.append(ch, start, length);
            return;
        }
    }

    /**
     * state string will be of state #commaseparatedvalues, for
     * eg: installable=abc://www.youtube.com
     * The application can be installed by navigating to a link specified in the href attribute to display a web page.
     * running, stopped, hidden or installable are the only valid states
     *
     * @param stateString string representing DIAl state and content
     * @return parsed dial state
     */
    public AppState getState(String stateString) {
        // Split only at the first '=' so that the install URL keeps its own '=' characters
        String[] state = stateString.split("=", 2);
        // Upper-casing maps "running" to RUNNING, after surrounding whitespace is trimmed. Text that
        // names no AppState constant makes valueOf throw IllegalArgumentException.
        AppState dialAppState = AppState.valueOf(state[0].trim().toUpperCase(Locale.US));
        if ((dialAppState == AppState.INSTALLABLE) && (state.length > 1) && (null != state[1])) {
            mDialInstallURI = state[1];
        }
        return dialAppState;
    }
}
