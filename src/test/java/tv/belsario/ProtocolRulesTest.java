package tv.belsario;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.controllers.services.dial.DIALGetResponseParser;
import tv.belsario.model.controllers.services.ecp.ECPDeviceInfoXmlParser;
import tv.belsario.model.controllers.services.smartcast.SmartcastResponseParser;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModel.DeviceState;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * TV protocol rules: the error replies of a TV (a DIAL 404 reads as "not there", a refused launch
 * drops the device, a reconnect doesn't launch an app that isn't running) against the Roku
 * stand-in; and the parsers of what TVs report about themselves. The SDK starts once a JVM, so the
 * test that starts it runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class ProtocolRulesTest {

    @Test
    public void errorRepliesDial404RefusedLaunchReconnectWithoutLaunch() throws Exception {
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU);
        TestHost.startActive();
        DeviceInstance roku = TvTypesTest.discovered(DeviceType.ROKU);
        DeviceController controller = roku.mDeviceController;

        // DIAL answers 404 for an app the TV doesn't have: an answer (not running), not an error
        assertEquals(Boolean.FALSE, TvTypesTest.call(controller::isAppRunning));

        // The launch is refused: the selection is dropped and nothing runs on the TV
        CurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        model.select(roku);
        model.launchAndConnect(roku);
        TestHost.waitForInTime("launch refused", () -> model.getSelectedDeviceState() == DeviceState.DISCONNECTED);
        assertNull(model.getSelectedDevice());
        assertNull(tv.getRunningApp());

        // Installed but not running: a reconnect fails without launching it
        tv.installApp("123456");
        model.select(roku);
        model.launchAndConnect(roku, true);
        TestHost.waitForInTime("reconnect failed", () -> model.getSelectedDeviceState() == DeviceState.DISCONNECTED);
        assertTrue(tv.getLaunches().isEmpty());
    }

    @Test
    public void parsersOfDeviceReplies() throws Exception {
        // ECP device-info: the five fields, a name with an entity read whole, whitespace between
        // elements doesn't overwrite them
        SSDPServiceInstance ecp = new SSDPServiceInstance();
        parse(new ECPDeviceInfoXmlParser(ecp), "<device-info>\n  <serial-number>X00ABC</serial-number>\n"
                + "  <network-name>Home &amp; Garden</network-name>\n  <wifi-mac>aa:bb</wifi-mac>\n  <model-name>Ultra</model-name>\n"
                + "  <advertising-id>ad-1</advertising-id>\n</device-info>");
        assertEquals("X00ABC", ecp.mSerialNumber);
        assertEquals("Home & Garden", ecp.mWifiSSID);
        assertEquals("aa:bb", ecp.mWifiMac);
        assertEquals("ad-1", ecp.mIdfa);

        // DIAL app resource: name matched in any case; an installable app keeps its whole store URL;
        // a state padded with whitespace is read
        DIALGetResponseParser dial = new DIALGetResponseParser("samplevideos");
        parse(dial, "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\"><name>SampleVideos</name>"
                + "<state>installable=http://store.example/app?id=7&amp;ref=tv</state></service>");
        assertTrue(dial.mFound);
        assertEquals(AppState.INSTALLABLE, dial.mDialAppState);
        assertEquals("http://store.example/app?id=7&ref=tv", dial.mDialInstallURI);
        DIALGetResponseParser other = new DIALGetResponseParser("Other");
        parse(other, "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\"><name>SampleVideos</name><state>running</state></service>");
        assertFalse(other.mFound);
        assertEquals(AppState.RUNNING, other.mDialAppState);
        DIALGetResponseParser padded = new DIALGetResponseParser("SampleVideos");
        parse(padded, "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\"><name>SampleVideos</name><state> running </state></service>");
        assertEquals(AppState.RUNNING, padded.mDialAppState);

        // SmartCast replies: SUCCESS in any case; a failed reply yields no token even if it has one
        SmartcastResponseParser smartcast = new SmartcastResponseParser();
        JSONObject ok = new JSONObject("{\"STATUS\":{\"RESULT\":\"success\"},\"ITEM\":{\"PAIRING_REQ_TOKEN\":42,\"AUTH_TOKEN\":\"Zm9v\"}}");
        assertEquals(42, smartcast.getPairingRequestToken(ok));
        assertEquals("Zm9v", smartcast.getAuthToken(ok));
        JSONObject refused = new JSONObject("{\"STATUS\":{\"RESULT\":\"INVALID_PARAMETER\"},\"ITEM\":{\"PAIRING_REQ_TOKEN\":42}}");
        assertEquals(0, smartcast.getPairingRequestToken(refused));
        assertNull(smartcast.getAuthToken(refused));
        assertNull(smartcast.getAuthToken(new JSONObject("{\"STATUS\":{\"RESULT\":\"SUCCESS\"},\"ITEM\":{}}")));
    }

    /** Parses as the SDK's XML response handler does: namespace-aware SAX; an early stop is a success. */
    private static void parse(DefaultHandler handler, String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        } catch (AsyncXMLHttpResponseHandler.SAXParserSuccessInterruptionException e) {
            // the handler has what it needs
        }
    }
}
