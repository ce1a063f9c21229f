package tv.belsario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIns;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioOptions;
import tv.belsario.api.ISDKInitCallback;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.URLMode;
import tv.belsario.utils.BelsarioError;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The host's init + start fetch the config and turn the SDK active; Wi-Fi and stop follow;
 * bad input is refused and a failed fetch calls back onFailure. One method: Robolectric gives each
 * test method a new application, which the SDK's singletons would not follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class StartTest {

    @Test
    public void startFetchesConfigTurnsActiveAndFollowsWifi() throws Exception {
        final AtomicInteger modeChanges = new AtomicInteger();
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                modeChanges.incrementAndGet();
            }
        }, new IntentFilter("tv.belsario.action.SDK_MODE_CHANGED"));
        BelsarioContext sdk = BelsarioContext.getInstance();
        assertFalse(sdk.isSDKActive());

        TestHost.startActive();
        assertTrue(modeChanges.get() > 0);

        TestHost.setWifi(false);
        assertFalse(sdk.isSDKActive());
        TestHost.setWifi(true);
        TestHost.waitFor("active again", sdk::isSDKActive);

        sdk.stop();
        TestHost.idle();
        assertFalse(sdk.isSDKActive());

        // Bad start input is refused; an unknown app id or an unreachable server ends in onFailure
        BelsarioOptions options = new BelsarioOptions.Builder().build();
        ISDKInitCallback ignored = new Result();
        sdk.start("", TestHost.app().videos, options, ignored);
        sdk.start("other-app", null, options, ignored);
        sdk.start("other-app", TestHost.app().videos, null, ignored);
        assertNotEquals("other-app", ConfigManager.getInstance().getAppID());
        assertNotEquals("", ConfigManager.getInstance().getAppID());

        Result unknownApp = new Result();
        sdk.start("no-such-app", TestHost.app().videos, options, unknownApp);
        TestHost.waitForInTime("failure for an unknown app", () -> null != unknownApp.failure);
        assertFalse(unknownApp.succeeded);
        assertFalse(sdk.isSDKActive());

        Result unreachable = new Result();
        ConfigManager.setBaseURL(URLMode.PRODUCTION, "http://127.0.0.1:1");
        ConfigManager.setBaseURL(URLMode.STAGING, "http://127.0.0.1:1");
        sdk.start(SampleApplication.APP_ID, TestHost.app().videos, options, unreachable);
        TestHost.waitForInTime("failure for an unreachable server", () -> null != unreachable.failure);
        assertEquals("GENERIC_ERROR", unreachable.failure.getError());
        assertFalse(sdk.isSDKActive());

        Result reachable = new Result();
        ConfigManager.setBaseURL(URLMode.PRODUCTION, StandIns.config.getBaseURL());
        sdk.start(SampleApplication.APP_ID, TestHost.app().videos, options, reachable);
        TestHost.waitForInTime("onSuccess", () -> reachable.succeeded);
        assertTrue(sdk.isSDKActive());
    }

    private static class Result implements ISDKInitCallback {
        volatile boolean succeeded;
        volatile BelsarioError failure;

        @Override
        public void onSuccess() {
            succeeded = true;
        }

        @Override
        public void onFailure(BelsarioError error) {
            failure = error;
        }
    }
}
