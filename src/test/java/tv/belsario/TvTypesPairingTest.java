package tv.belsario;

import android.net.nsd.NsdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import standin.StandIns;
import standin.tv.StandInTv;
import standin.tv.StandInTv.Model;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static tv.belsario.TvTypesTest.announceSmartCast;
import static tv.belsario.TvTypesTest.call;
import static tv.belsario.TvTypesTest.connect;
import static tv.belsario.TvTypesTest.discovered;
import static tv.belsario.TvTypesTest.last;
import static tv.belsario.TvTypesTest.startTv;
import static tv.belsario.TvTypesTest.unlaunch;
import static tv.belsario.TvTypesTest.wrong;

/**
 * The TVs that pair before anything else: Sony Scalar (JSON-RPC, PIN as the password of its
 * register call, rendezvous, app control), Vizio SmartCast (HTTPS pairing and app launch; found by
 * mDNS, which Android's NsdManager reports here as Robolectric's shadow is told), and the SDK's own
 * test app device in test mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class TvTypesPairingTest {

    @Test
    public void pairingTvsOverTheirProtocols() throws Exception {
        TestHost.startActive();

        // Sony Scalar: the register call shows a PIN, a wrong one is refused, the right one pairs;
        // then the app check, rendezvous and app launch
        StandInTv sony = startTv(Model.SONY_TV, new String[]{"com.example.samplevideos"});
        DeviceInstance sonyTv = discovered(DeviceType.SONYTV_2014);
        DeviceController scalar = sonyTv.mDeviceController;
        assertEquals(Boolean.FALSE, call(scalar::checkPairing));
        assertEquals(4, sony.getShownPin().length());
        assertEquals(Boolean.FALSE, call(cb -> scalar.confirmPairing(wrong(sony.getShownPin()), cb)));
        assertEquals(Boolean.TRUE, call(cb -> scalar.confirmPairing(sony.getShownPin(), cb)));
        assertEquals(Boolean.TRUE, call(scalar::isAppInstalled));
        connect(sonyTv, sony, null);
        assertEquals(sonyTv.mBelsarioUniqueDeviceID, last(StandIns.config.getRendezvous()).getString("screen_device_id"));
        unlaunch();

        // Vizio SmartCast: found by mDNS; pairing with the PIN on screen, then the app launch
        StandInTv vizio = startTv(Model.VIZIO_SMARTCAST, new String[]{"77"});
        announceSmartCast();
        DeviceInstance smartcastTv = discovered(DeviceType.VIZIO_SMARTCAST);
        DeviceController smartcast = smartcastTv.mDeviceController;
        assertEquals(Boolean.FALSE, call(smartcast::checkPairing));
        assertEquals(4, vizio.getShownPin().length());
        assertEquals(Boolean.FALSE, call(cb -> smartcast.confirmPairing(wrong(vizio.getShownPin()), cb)));
        assertEquals(Boolean.TRUE, call(cb -> smartcast.confirmPairing(vizio.getShownPin(), cb)));
        assertEquals(Boolean.TRUE, call(smartcast::checkPairing));
        connect(smartcastTv, vizio, "77");
        unlaunch();

        // The test app device (test mode): its controller pairs with the test PINs and connects
        StandIns.stopTv();
        TestHost.setWifi(false);
        BelsarioContext.getInstance().enableUiTesting();
        BelsarioContext.getInstance().enableTestDevices(TestScanner.DEVICE_2);
        TestHost.setWifi(true);
        DeviceInstance testDevice = discovered(DeviceType.TEST_DEVICE);
        DeviceController test = testDevice.mDeviceController;
        assertEquals(Boolean.FALSE, call(cb -> test.confirmPairing("999", cb)));
        assertEquals(Boolean.TRUE, call(cb -> test.confirmPairing("123", cb)));
        assertEquals(Boolean.TRUE, call(test::isAppInstalled));
        CurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        model.select(testDevice);
        model.launchAndConnect(testDevice);
        TestHost.waitForInTime("test device connected",
                () -> model.getSelectedDeviceState() == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED);
        BelsarioContext.getInstance().disableUiTesting();
    }
}
