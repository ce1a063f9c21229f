package tv.belsario;

import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.UserId;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.versionCompat.CompatibilityUpdater;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * In sender-test mode (the config's testMode) the SDK answers a test receiver's getVideoInfo
 * requests on this phone's channel from the host's adapter; the init diagnostics run after start and
 * record their time; the update sanitizer wipes stored services once per new SDK version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class DiagnosticsTest {

    @Test
    public void senderTestDiagnosticsAndUpdateSanitizer() throws Exception {
        StandIns.start();
        StandIns.config.getConfig(StandIns.APP_ID).put("testMode", true);
        TestHost.startActive();
        assertTrue(ConfigManager.getInstance().isInTestMode());

        // The init diagnostics wait 15 s after start for the SDK to settle, then run and record when
        assertEquals(0, BelsarioStorage.getLong("key_last_diagnostics_time"));
        TestHost.waitFor("diagnostics ran", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
            return BelsarioStorage.getLong("key_last_diagnostics_time") > 0;
        });

        // A test receiver on the phone's device-id channel asks for a video's info
        JSONObject keys = StandIns.config.getSyncChannel(StandIns.APP_ID);
        String channel = ConfigManager.getInstance().getDeviceID();
        PNConfiguration config = new PNConfiguration(new UserId("sender-tester"));
        config.setPublishKey(keys.getString("publishKey"));
        config.setSubscribeKey(keys.getString("subscribeKey"));
        config.setOrigin(keys.getString("origin"));
        config.setSecure(false);
        PubNub tester = new PubNub(config);
        final List<JSONObject> replies = new CopyOnWriteArrayList<>();
        tester.addListener(new SubscribeCallback.BaseSubscribeCallback() {
            @Override
            public void status(PubNub pn, PNStatus status) {
            }

            @Override
            public void message(PubNub pn, PNMessageResult message) {
                try {
                    JSONObject json = new JSONObject(message.getMessage().toString());
                    if ("rsp".equals(json.optString("type"))) {
                        replies.add(json);
                    }
                } catch (org.json.JSONException e) {
                    // not a sync message
                }
            }
        });
        tester.subscribe().channels(Collections.singletonList(channel)).execute();
        String request = new JSONObject().put("name", "getVideoInfo").put("type", "req")
                .put("header", new JSONObject().put("ss", "receiver")).put("data", new JSONObject().put("guid", "sample-2")).toString();
        long[] sent = {0};
        TestHost.waitForInTime("getVideoInfo reply", () -> {
            if (replies.isEmpty() && System.currentTimeMillis() - sent[0] > 1000) {
                sent[0] = System.currentTimeMillis();
                tester.publish().channel(channel).message(JsonParser.parseString(request)).async((result, status) -> { });
            }
            return !replies.isEmpty();
        });
        tester.destroy();
        JSONObject info = replies.get(0).getJSONObject("data");
        assertEquals("sample-2", info.getString("guid"));
        assertEquals("Mountain Trail", info.getString("title"));
        assertEquals("http://videos.example/sample-2.m3u8", info.getString("videoURL"));

        // Services stored by an older SDK version are wiped once when the version changes
        HashMap<String, String> details = new HashMap<>();
        details.put("svc", "{}");
        HashMap<String, String> types = new HashMap<>();
        types.put("svc", "ECP");
        BelsarioStorage.putServiceTypeAndDetails("bssid-1", details, types);
        CompatibilityUpdater.performUpdateCheck();
        assertEquals(1, BelsarioStorage.getServiceTypes("bssid-1").size()); // same version: kept
        BelsarioStorage.removeKey("key_belsario_update_check_performed_6.4.6-rc1");
        CompatibilityUpdater.performUpdateCheck();
        assertTrue(BelsarioStorage.getServiceTypes("bssid-1").isEmpty());
    }
}
