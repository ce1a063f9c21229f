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

    private static final long WAIT_MILLIS = 60000;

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

    /** Runs the main looper until the condition holds; fails after a minute (slow machines). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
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

    /**
     * As waitFor, but the main looper's clock moves on with real time, so delayed UI tasks (resent
     * hellos, countdowns) run as they would on a phone.
     */
    public static void waitForInTime(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for: " + what, now < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first shown view under root whose text is the given one (a TextView or button), or null. */
    public static android.view.View findText(android.view.View root, String text) {
        if (root.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findText(group.getChildAt(i), text);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of a device list (ListView) in the activity that shows the given name. */
    public static void tapListRow(Activity activity, String name) {
        android.view.View row = findText(activity.getWindow().getDecorView(), name);
        assertTrue("no row shows " + name, null != row);
        while (!(row.getParent() instanceof android.widget.ListView)) {
            row = (android.view.View) row.getParent();
        }
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }
}
