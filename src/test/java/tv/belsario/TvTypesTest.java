package tv.belsario;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;
import standin.tv.StandInTv;
import standin.tv.StandInTv.Model;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.example.samplevideos.SampleApplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TVs found by SSDP that speak DIAL (with Roku ECP and LG UDAP beside it): each is
 * discovered from the SDK's start, gets its controller from the SDK's factory, and its controller
 * checks the app, launches the receiver on the stand-in TV and joins the sync channel, then opens
 * the store, presses keys and pairs where its type does, and unlaunches. The helpers serve the
 * other TvTypes classes too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class TvTypesTest {

    @Test
    public void dialTvsOverTheirProtocols() throws Exception {
        TestHost.startActive();

        // Roku: ECP app query, DIAL launch, ECP store (Home, then the store page), keys, install
        StandInTv tv = startTv(Model.ROKU, new String[]{"123456"});
        DeviceController roku = discovered(DeviceType.ROKU).mDeviceController;
        assertEquals(Boolean.TRUE, call(roku::isAppInstalled));
        connect(discovered(DeviceType.ROKU), tv, "123456");
        assertEquals(Boolean.TRUE, call(cb -> roku.sendKey(KeyCode.KEY_CODE_5, cb)));
        assertEquals("Lit_5", last(tv.getKeys()));
        unlaunch();
        tv.addStoreApp("654321");
        assertEquals(Boolean.FALSE, call(cb -> roku.isAppInstalled("654321", "654321", cb)));
        assertEquals(Boolean.TRUE, call(roku::launchAppStore));
        assertEquals("654321", tv.getStorePage());
        assertEquals(Boolean.TRUE, call(roku::confirmAppInstall));
        assertEquals(Boolean.TRUE, call(roku::pollAppInstalled));

        // Fire TV: DIAL check and launch with the device id; its store needs Amazon's install service
        tv = startTv(Model.FIRE_TV, new String[]{"SampleVideos"});
        DeviceInstance fireTv = discovered(DeviceType.FIRETV);
        assertEquals(Boolean.TRUE, call(fireTv.mDeviceController::isAppInstalled));
        connect(fireTv, tv, "SampleVideos");
        unlaunch();
        assertTrue(call(fireTv.mDeviceController::launchAppStore) instanceof BelsarioError);

        // Xbox One: DIAL with the device id
        tv = startTv(Model.XBOX_ONE, new String[]{"SampleVideos"});
        DeviceInstance xbox = discovered(DeviceType.XBOX_ONE);
        assertEquals(Boolean.TRUE, call(xbox.mDeviceController::isAppInstalled));
        connect(xbox, tv, "SampleVideos");
        unlaunch();

        // Sony Blu-ray: rendezvous set in the cloud, then DIAL
        tv = startTv(Model.SONY_BDP, new String[]{"SampleVideos"});
        DeviceInstance bdp = discovered(DeviceType.SONY_BDP);
        assertEquals(Boolean.TRUE, call(bdp.mDeviceController::isAppInstalled));
        connect(bdp, tv, "SampleVideos");
        JSONObject rendezvous = last(StandIns.config.getRendezvous());
        assertEquals(bdp.mBelsarioUniqueDeviceID, rendezvous.getString("screen_device_id"));
        unlaunch();

        // LG NetCast: UDAP pairing with the key on screen, DIAL on 56789, UDAP store page
        StandInTv netcastTv = startTv(Model.LG_NETCAST, new String[]{"SampleVideos"});
        DeviceController netcast = discovered(DeviceType.LG_NETCAST).mDeviceController;
        assertEquals(Boolean.FALSE, call(netcast::checkPairing));
        assertEquals(6, netcastTv.getShownPin().length());
        assertEquals(Boolean.FALSE, call(cb -> netcast.confirmPairing(wrong(netcastTv.getShownPin()), cb)));
        assertEquals(Boolean.TRUE, call(cb -> netcast.confirmPairing(netcastTv.getShownPin(), cb)));
        assertEquals(Boolean.TRUE, call(netcast::isAppInstalled));
        connect(discovered(DeviceType.LG_NETCAST), netcastTv, "SampleVideos");
        unlaunch();
        AtomicReference<Object> store = new AtomicReference<>();
        netcast.launchAppStore(result(store));
        TestHost.waitForInTime("store page", () -> "100000001".equals(netcastTv.getStorePage()));
        // The SDK answers 7 s after the store opened; step the clock past it until the answer comes
        TestHost.waitFor("store answer", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
            return null != store.get();
        });
        assertEquals(Boolean.TRUE, store.get());
    }

    //////////////////////////////////////////////////////////////
    // Helpers for the TvTypes classes
    //////////////////////////////////////////////////////////////

    /**
     * The TV before leaves the network (and the SDK's cache, which keys devices by address); a new one joins.
     * Discovery stays active as while the SDK's UI shows (else, 30 s of clock after Wi-Fi joins, it
     * searches once a minute only, and a slow run would miss the new TV).
     */
    static StandInTv startTv(Model model, String[]... apps) throws Exception {
        DiscoveryManager.getInstance().onBelsarioUIShown();
        StandIns.stopTv();
        DeviceCache.getInstance().testClear();
        return StandIns.startTv(model, apps);
    }

    /** Waits until discovery lists a device of the type that is on and has its controller. */
    static DeviceInstance discovered(DeviceType type) {
        AtomicReference<DeviceInstance> found = new AtomicReference<>();
        TestHost.waitForInTime(type + " discovered with a controller", () -> {
            for (DeviceInstance d : DeviceCache.getInstance().getAllowedDeviceList()) {
                if (d.getDeviceType() == type && null != d.mDeviceController && d.isOn()) {
                    found.set(d);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Android's NsdManager reports the stand-in SmartCast TV's mDNS service and resolves it to 127.0.0.1. */
    static void announceSmartCast() {
        NsdManager nsd = (NsdManager) TestHost.app().getSystemService(Context.NSD_SERVICE);
        TestHost.waitFor("mDNS discovery", () -> !shadowOf(nsd).getDiscoveryListeners("_viziocast._tcp.").isEmpty());
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners("_viziocast._tcp.");
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("VIZIO P65-C1");
        found.setServiceType("_viziocast._tcp.");
        listeners.get(listeners.size() - 1).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("VIZIO P65-C1");
        resolved.setServiceType("._viziocast._tcp");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(7345);
        resolved.setAttribute("cid", "standin-smartcast");
        resolved.setAttribute("mdl", "P65-C1");
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
    }

    /** A copy of a discovered device (same services) typed as the given type, with the factory's controller. */
    static DeviceInstance typed(DeviceInstance discovered, DeviceType type) {
        DeviceInstance device = new DeviceInstance(discovered);
        device.setDeviceType(type);
        device.mDeviceController = null;
        assertTrue("factory made no controller for " + type, device.setController());
        return device;
    }

    /**
     * Selects the device and launches and connects as the SDK does: the TV starts the app (under
     * the id given, if one is) and the receiver it started answers the hello on the sync channel.
     */
    static void connect(DeviceInstance device, StandInTv tv, String appId) {
        int launches = tv.getLaunches().size();
        CurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        model.select(device);
        model.launchAndConnect(device);
        TestHost.waitForInTime(device.getDeviceType() + " connected",
                () -> model.getSelectedDeviceState() == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED);
        assertEquals(launches + 1, tv.getLaunches().size());
        if (null != appId) {
            assertEquals(appId, last(tv.getLaunches()));
        }
        assertTrue(StandIns.receiver.getReceived().toString().contains("\"hello\""));
    }

    /** The user disconnects: the receiver is told to exit and leaves the channel. */
    static void unlaunch() {
        CurrentDeviceModelFactory.getInstance().deselect();
        TestHost.waitForInTime("receiver exited", () -> StandIns.receiver.hasExited());
        assertTrue(CurrentDeviceModelFactory.getInstance().isLocalDeviceSelected());
    }

    interface Call {
        void run(ICommandCallback<Boolean> callback);
    }

    /** Runs a controller command and returns its answer: the Boolean, or the BelsarioError. */
    static Object call(Call call) {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.run(result(answer));
        TestHost.waitForInTime("answer", () -> null != answer.get());
        return answer.get();
    }

    static ICommandCallback<Boolean> result(AtomicReference<Object> answer) {
        return new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                answer.set(value);
            }

            @Override
            public void onFailure(BelsarioError error) {
                answer.set(error);
            }
        };
    }

    /** A PIN of the same length that is not the one shown. */
    static String wrong(String pin) {
        return pin.startsWith("1") ? pin.replaceFirst("1", "2") : "1" + pin.substring(1);
    }

    static <T> T last(java.util.List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
