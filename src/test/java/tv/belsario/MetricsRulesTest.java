package tv.belsario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.analytics.BelsarioAnalyticsManager.VZBAnalyticsEventType;
import tv.belsario.metrics.BelsarioMetrics;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;

/**
 * Rules of metrics: a device is reported discovered no more often than the config's limit, and the
 * device selection card reaches the host's analytics listener as the entry point it was shown from.
 * One method: the SDK's singletons outlive Robolectric's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class MetricsRulesTest {

    @Test
    public void discoveredLimitFromConfigAndSelectionCardByEntryPoint() throws Exception {
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    events.add(new JSONObject(intent.getStringExtra(BelsarioMetrics.EXTRA_METRICS_EVENT)));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(BelsarioMetrics.ACTION_METRICS_EVENT_NOTIFICATION));
        List<VZBAnalyticsEventType> heard = new CopyOnWriteArrayList<>();
        BelsarioContext.getInstance().getAnalyticsManager().addAnalyticsListener((type, attributes) -> heard.add(type));
        StandIns.start();
        StandIns.config.getConfig(SampleApplication.APP_ID).getJSONObject("metricsParams").put("deviceDiscoveredEventLimit", 2);
        TestHost.startActive();

        DeviceInstance device = new DeviceInstance();
        device.mBelsarioUniqueDeviceID = "metrics-rules-device";
        for (int i = 0; i < 3; i++) {
            MetricsAdapter.newDeviceDiscovered(device);
        }
        TestHost.idle();
        int discovered = 0;
        for (JSONObject event : events) {
            if ("DEVICE_DISCOVERED".equals(event.optString("EVENT")) && device.mBelsarioUniqueDeviceID.equals(event.optString("SCREEN_DEVICE_ID"))) {
                discovered++;
            }
        }
        assertEquals(2, discovered);

        heard.clear();
        selectionCardShown("CAST_ICON", false);
        selectionCardShown("SMART_PLAY", false);
        selectionCardShown("SMART_PLAY", true);
        TestHost.idle();
        assertEquals(Arrays.asList(VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown,
                VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown,
                VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartNotificationDeviceSelectionCardShown), heard);
    }

    private static void selectionCardShown(String entryPoint, boolean fromSmartNotification) {
        MetricsProperties properties = new MetricsProperties();
        properties.put(MetricsProperties.Key.SDK_ENTRY_POINT, entryPoint);
        properties.put(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION, fromSmartNotification);
        MetricsAdapter.log(MetricsEvent.DEVICE_SELECTION_CARD_SHOWN, properties);
    }
}
