package tv.belsario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import static tv.belsario.TvTypesTest.announceSmartCast;
import static tv.belsario.TvTypesTest.discovered;

/**
 * TVs found over SSDP (Roku), Samsung MSF and mDNS (Vizio SmartCast) land in the device cache,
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
        DeviceInstance roku = discovered(DeviceType.ROKU);
        TestHost.waitForInTime("cache broadcast", () -> broadcastIds.contains(roku.mBelsarioUniqueDeviceID));
        // Google Cast: its scanner is joined after the config (routes need Play services and a Chromecast)
        assertTrue(DiscoveryManager.getInstance().mAllScanners.containsKey(ScannerType.GCAST));

        // Liveness: a TV that goes away is dropped, and listed again when it is back
        tv.powerOff();
        TestHost.waitForInTime("TV dropped", () -> 0 == DeviceCache.getInstance().getAllowedDeviceCount());
        tv.powerOn();
        discovered(DeviceType.ROKU);

        // Samsung MSF
        TestHost.setWifi(false);
        StandIns.startTv(StandInTv.Model.SAMSUNG_TIZEN, new String[]{"3201700000001"});
        TestHost.setWifi(true);
        discovered(DeviceType.SAMSUNGTV_TIZEN);

        // mDNS: Android's NsdManager reports the SmartCast TV's service, the scanner resolves it
        StandIns.startTv(StandInTv.Model.VIZIO_SMARTCAST);
        announceSmartCast();
        discovered(DeviceType.VIZIO_SMARTCAST);

        // UI testing mode: only the enabled test device is listed
        TestHost.setWifi(false);
        StandIns.stopTv();
        BelsarioContext.getInstance().enableUiTesting();
        BelsarioContext.getInstance().enableTestDevices(TestScanner.DEVICE_2);
        TestHost.setWifi(true);
        DeviceInstance testDevice = discovered(DeviceType.TEST_DEVICE);
        assertEquals("Device 2", testDevice.mFriendlyName);
        assertEquals(1, DeviceCache.getInstance().getAllowedDeviceCount());
        BelsarioContext.getInstance().disableUiTesting();
    }
}
