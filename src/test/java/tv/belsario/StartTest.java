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

import tv.belsario.api.BelsarioContext;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: the host's init + start fetch the config and turn the SDK active; Wi-Fi and stop follow. */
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
    }
}
