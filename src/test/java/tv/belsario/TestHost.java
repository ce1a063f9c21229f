package tv.belsario;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import standin.StandIns;
import tv.belsario.api.BelsarioContext;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test's part of the host: the example app (SampleApplication, run by Robolectric as the
 * application of each test) starts the SDK; this joins the phone to Wi-Fi, starts the stand-ins and
 * waits on the main looper.
 */
public final class TestHost {

    private TestHost() {
    }

    public static SampleApplication app() {
        return (SampleApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins and joins Wi-Fi; the SDK fetches its config and turns active. */
    public static void startActive() throws Exception {
        StandIns.start();
        setWifi(true);
        waitFor("SDK active", () -> BelsarioContext.getInstance().isSDKActive());
    }

    /** Joins or leaves the Wi-Fi network, as Android tells the SDK's network callbacks. */
    @SuppressWarnings("deprecation")
    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        shadow.setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            if (connected) {
                callback.onAvailable(cm.getActiveNetwork());
            } else {
                callback.onLost(ShadowNetwork.newInstance(0));
            }
        }
        idle();
    }

    public static SampleActivity showHostScreen() {
        return Robolectric.buildActivity(SampleActivity.class).setup().get();
    }

    /** Starts the activity that the last startActivity call asked for, of the given class. */
    public static <T extends Activity> T startNextActivity(Class<T> activityClass) {
        android.content.Intent intent = shadowOf(app()).getNextStartedActivity();
        assertTrue("no activity was started", null != intent);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
