package tv.belsario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: TVs found over SSDP (Roku), Samsung MSF and mDNS (Vizio SmartCast) land in the device cache,
 * which broadcasts each change; liveness checks drop a TV that goes away; in UI testing mode only the
 * enabled test devices are listed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class DiscoveryTest {

    @Test
    public void tvsAreFoundCachedBroadcastAndDroppedWhenGone() throws Exception {
        final List<String> broadcastIds = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastIds.add(String.valueOf(intent.getStringExtra("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID")));
            }
        }, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        TestHost.startActive();
        DeviceInstance roku = device(DeviceType.ROKU);
        TestHost.waitForInTime("cache broadcast", () -> broadcastIds.contains(roku.mBelsarioUniqueDeviceID));
        // Google Cast: its scanner is joined after the config (routes need Play services and a Chromecast)
        assertTrue(DiscoveryManager.getInstance().mAllScanners.containsKey(ScannerType.GCAST));

        // Liveness: a TV that goes away is dropped, and listed again when it is back
        tv.powerOff();
        TestHost.waitForInTime("TV dropped", () -> 0 == DeviceCache.getInstance().getAllowedDeviceCount());
        tv.powerOn();
        device(DeviceType.ROKU);

        // Samsung MSF
        TestHost.setWifi(false);
        StandIns.startTv(StandInTv.Model.SAMSUNG_TIZEN, new String[]{"3201700000001"});
        TestHost.setWifi(true);
        device(DeviceType.SAMSUNGTV_TIZEN);

        // mDNS: Android's NsdManager reports the SmartCast TV's service, the scanner resolves it
        StandIns.startTv(StandInTv.Model.VIZIO_SMARTCAST);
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
        device(DeviceType.VIZIO_SMARTCAST);

        // UI testing mode: only the enabled test device is listed
        TestHost.setWifi(false);
        StandIns.stopTv();
        BelsarioContext.getInstance().enableUiTesting();
        BelsarioContext.getInstance().enableTestDevices(TestScanner.DEVICE_2);
        TestHost.setWifi(true);
        DeviceInstance testDevice = device(DeviceType.TEST_DEVICE);
        assertEquals("Device 2", testDevice.mFriendlyName);
        assertEquals(1, DeviceCache.getInstance().getAllowedDeviceCount());
        BelsarioContext.getInstance().disableUiTesting();
    }

    /** Waits until the allowed devices hold an ON device of the type with its controller. */
    static DeviceInstance device(DeviceType type) {
        AtomicReference<DeviceInstance> found = new AtomicReference<>();
        TestHost.waitForInTime("a " + type, () -> {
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
}
