package tv.belsario;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.analytics.BelsarioAnalyticsListener;
import tv.belsario.api.analytics.BelsarioAnalyticsManager;
import tv.belsario.api.analytics.BelsarioAnalyticsManager.VZBAnalyticsEventType;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;
import tv.example.samplevideos.SampleVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's metrics events reach the metrics endpoint of the config stand-in, and the
 * whitelisted ones (here play on phone) reach the host's analytics listener; disable stops the
 * posts but not the listener, enable starts them again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class AnalyticsTest {

    @Test
    public void eventsReachListenerAndEndpointUntilDisabled() throws Exception {
        final List<VZBAnalyticsEventType> types = new CopyOnWriteArrayList<>();
        final List<JSONObject> attributes = new CopyOnWriteArrayList<>();
        BelsarioAnalyticsListener listener = (type, attrs) -> {
            types.add(type);
            attributes.add(attrs);
        };
        BelsarioAnalyticsManager analytics = BelsarioContext.getInstance().getAnalyticsManager();
        analytics.addAnalyticsListener(listener);

        // The Wi-Fi the phone joins has its BSSID, by which the SDK keys the network's events
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("02:00:5e:10:00:01");
        shadowOf((WifiManager) TestHost.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // Start, then SmartPlay with no TV around: the host is told to play on the phone (NEW_MOBILE_VIEW)
        TestHost.startActive();
        SampleActivity host = TestHost.showHostScreen();
        assertFalse(BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(0), 0));
        TestHost.waitFor("mobile view posted", () -> hasEvent("NEW_MOBILE_VIEW", "sample-1"));

        // Every event reaches the endpoint, also those that are not whitelisted for the host;
        // discovery's carries the Wi-Fi network's id as its distinct_id
        TestHost.waitFor("discovery start posted", () -> hasEvent("DEVICE_DISCOVERY_STARTED", null));
        assertEquals("02:00:5e:10:00:01", events("DEVICE_DISCOVERY_STARTED", null).get(0).getString("distinct_id"));
        // Only the whitelisted one reaches the host, with the whitelisted attributes only
        TestHost.waitFor("listener told", () -> !types.isEmpty());
        assertEquals(1, types.size());
        assertEquals(VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnPhoneSelected, types.get(0));
        assertEquals("sample-1", attributes.get(0).getString("VIDEO_ID"));
        assertEquals("Big River", attributes.get(0).getString("VIDEO_TITLE"));
        assertFalse(attributes.get(0).has("EVENT"));
        assertFalse(attributes.get(0).has("VIA_SMART_PLAY"));

        // Disabled: the listener is still told, the endpoint gets nothing
        analytics.disable();
        BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(1), 0);
        TestHost.waitFor("listener told again", () -> types.size() == 2);
        assertEquals("sample-2", attributes.get(1).getString("VIDEO_ID"));

        // Enabled again: posts resume; the event sent while disabled never arrives
        analytics.enable();
        BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(2), 0);
        TestHost.waitFor("posted after enable", () -> hasEvent("NEW_MOBILE_VIEW", "sample-3") && 3 == types.size());
        assertFalse(hasEvent("NEW_MOBILE_VIEW", "sample-2"));

        // A removed listener hears nothing more
        analytics.removeAnalyticsListener(listener);
        BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(0), 0);
        TestHost.waitFor("posted after removal", () -> countEvents("NEW_MOBILE_VIEW", "sample-1") == 2);
        assertEquals(3, types.size());
    }

    private static boolean hasEvent(String name, String videoId) {
        return countEvents(name, videoId) > 0;
    }

    private static int countEvents(String name, String videoId) {
        return events(name, videoId).size();
    }

    private static List<JSONObject> events(String name, String videoId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : StandIns.config.getMetricsEvents()) {
            if (name.equals(event.optString("EVENT")) && (null == videoId || videoId.equals(event.optString("VIDEO_ID")))) {
                found.add(event);
            }
        }
        return found;
    }
}
