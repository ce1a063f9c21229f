package tv.belsario.api;

import androidx.appcompat.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.views.ActionBarStyler;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.Logger;

/**
 *
 * This activity is the remote controller screen
 */
public class RemoteActivity extends AppCompatActivity {

    private static final String LOG_TAG = RemoteActivity.class.getSimpleName();

    private static final String EXTRA_DUPLICATE = "tv.belsario.launcher.duplicate";

    public static final String EXTRA_PENDING_TRANSACTION = "tv.belsario.api.RemoteActivity.EXTRA_PENDING_TRANSACTION";
    public static final String EXTRA_SOURCE = "tv.belsario.api.RemoteActivity.EXTRA_SOURCE";

    private List<View> mKeyEventListeners = new ArrayList<View>();

    /**
     * Makes sure teardown runs only once. It is set when onPause clears a finishing activity and
     * reset in onResume, so onDestroy only clears when the activity is destroyed without having
     * finished during onPause.
     */
    private boolean isClearingPerformed = false;

    // --------------------------------------------------------------------------------
    // Life Cycle
    // --------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.v(LOG_TAG, "OnCreate");

        // Use a different theme if specified by dev
        int theme = BelsarioContext.getInstance().getTheme();
        // Zero means no theme was set. The theme is applied before setContentView so the inflated
        // layout picks it up.
        if (theme != 0)
            setTheme(theme);

        setContentView(R.layout.vzb_activity_remote);

        // Don't resize or pan the window when the on-screen keyboard appears
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }

        BelsarioUi.getStackManager().setActivity(this);

        // On first launch, ensure that we process any pending transactions
        checkForPendingTransaction();
    }

    /**
     * This is invoked when the activity is already launched and someone
     * calls startActivity() with this activity again
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.v(LOG_TAG, "OnNewIntent");
        // The previous intent would be lost unless we explicitly
        // replace it by setIntent()
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.v(LOG_TAG, "OnResume");

        setOrientation();
        // When onNewIntent has run, getIntent() already returns the new intent here.
        handleIntent();
        isClearingPerformed = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.v(LOG_TAG, "OnPause isFinishing = " + isFinishing()
                + " isClearingPerformed = " + isClearingPerformed);

        // Remove the transition animation
        overridePendingTransition(0, 0);

        // Clear everything if the activity is finishing
        if(isFinishing()) {
            Logger.v(LOG_TAG, "onPause - the activity is finishing, do clear things here");
            // Clear key event listener registry
            mKeyEventListeners.clear();
            // Clear stack manager state
            BelsarioUi.getStackManager().clear();
            // Clean up discovery
            DiscoveryManager.getInstance().onBelsarioUIHidden();
            isClearingPerformed = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.v(LOG_TAG, "OnDestroy - clearing things based on isClearingPerformed = " + isClearingPerformed);
        // This path covers a destroy that was not preceded by a finishing onPause, for example one
        // where isFinishing() was false.
        if (!isClearingPerformed) {
            Logger.v(LOG_TAG, "onDestroy - do clear things here");
            mKeyEventListeners.clear();
            BelsarioUi.getStackManager().clear();
            // Clean up discovery
            DiscoveryManager.getInstance().onBelsarioUIHidden();
        }
    }

    // --------------------------------------------------------------------------------
    // Options Menu
    // --------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarStyler.style(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both the home button and the dismiss item go through the same back handling as the
        // hardware back key.
        if (id == android.R.id.home
                || id == R.id.menu_item_dismiss) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // --------------------------------------------------------------------------------
    // Key Events
    // --------------------------------------------------------------------------------

    // Registered views also receive the key events dispatched to this activity
    public void registerKeyEventListener(View itemView) {
        // The list keeps duplicates, so a view registered twice receives each event twice, and
        // each unregister call removes only one entry.
        mKeyEventListeners.add(itemView);
    }

    public void unregisterKeyEventLister(View itemView) {
        mKeyEventListeners.remove(itemView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Every registered view receives the event, even after an earlier one has handled it. The
        // default dispatch runs only when none of them handled it.
        for (View v : mKeyEventListeners) {
            handled |= v.dispatchKeyEvent(event);
        }
        return handled || super.dispatchKeyEvent(event);
    }

    // --------------------------------------------------------------------------------
    // Intent handling
    // --------------------------------------------------------------------------------

    private void checkForPendingTransaction() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (null != extras
                && extras
                .getBoolean(EXTRA_PENDING_TRANSACTION)) {
            BelsarioUi.getStackManager().executePendingTransactions();
            intent.removeExtra(EXTRA_PENDING_TRANSACTION);
        }
    }

    private void handleIntent() {

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (null != extras) {
            boolean duplicateIntent = extras.getBoolean(EXTRA_DUPLICATE);
            if (duplicateIntent) {
                Logger.d(LOG_TAG, "Saw duplicate intent");
                return;
            }
        }

        // Handle deeplink first
        // If some other intent came along as duplicate, it would be ignored
        // as introduced above
        if (handleDeepLink(intent)) {
            Logger.d(LOG_TAG, "Handling new intent as deeplink");
        }
        // Cast handling as fallback
        else if (handleCastNotification(intent)) {
            Logger.d(LOG_TAG, "Handling new intent as cast notification tap");
        }

        // This is how to mark an intent as being used/examined/consumed
        intent.setAction("");
        // onResume calls this on every resume, so the intent is marked as consumed here; otherwise
        // coming back to this screen would run the same deep link or cast handling again.
        intent.putExtra(EXTRA_DUPLICATE, true);
    }

    private boolean handleCastNotification(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();

        // Any intent without EXTRA_SOURCE is treated as a cast notification tap, including one
        // with no extras at all. This makes it the fallback for plain launches.
        if (null != extras
                && extras
                .containsKey(EXTRA_SOURCE)) {
            return false;
        }
        BelsarioContext.getInstance().onCastIconClicked(this);
        return true;
    }

    private boolean handleDeepLink(Intent intent) {
        String action = intent.getAction();
        // The action is compared case-insensitively. A null action, as left by a plain launch,
        // skips deep link handling.
        if (null != action && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();

            if (uri != null) {
                String guid = uri.getLastPathSegment();
                Logger.d(LOG_TAG, "From DeepLink: " + uri.toString()
                        + " host: " + uri.getHost()
                        + " path: " + uri.getPath()
                        + " video:" + guid);

                String path = uri.getPath();
                // Only a single-segment path is accepted: "/abc123" gives guid "abc123" and
                // matches, while "/videos/abc123" has guid "abc123" but path "/videos/abc123", so
                // it is rejected.
                if (!TextUtils.isEmpty(path)
                        && (path.equals("/" + guid))) {
                    // Trigger deep link processing in workflow manager
                    EntryPointManager entryPointManager = BelsarioUi.getWorkflowManager().getEntryPointManager();
                    entryPointManager.deeplink(guid, this);
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Phones are always locked to portrait. Tablets are forced to landscape only when the layout
     * config asks for it, and otherwise the orientation is left unchanged.
     */
    private void setOrientation() {

        if (UiUtils.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (UiUtils.isTablet(this)
                && BelsarioUi.getLayoutsConfig().shouldForceTabletLandscapeOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }


    /**
     * The default back behaviour is not run, so pressing back does not finish this activity here.
     */
    @Override
    public void onBackPressed() {
        //
        // NOTE The back action can lead to transition to a new frame/activity. If we want to do cleanup of remote activity
        // when we close it, such clean up should be done in {onDestroy()}
        //
        BelsarioUi.getStackManager().onBackPressed();
    }
}
