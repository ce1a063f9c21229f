/*
 * Shows a placeholder device-list row while a scan for TV devices runs, cycling the icon and
 * device name through a fixed list of types. show starts a countdown on a Handler bound to the
 * thread that built the view. Each tick of animationRunnable decrements the remaining seconds,
 * advances to the next type and reposts itself. When the count reaches zero it runs the runnable
 * given to setTimeoutOnFinishedRunnable instead. hide removes pending ticks, so the timeout
 * runnable doesn't run after a hide.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class BelsarioDeviceListScanningView extends FrameLayout {

    private final String LOG_TAG = getClass().getSimpleName();

    private ImageView scanningIcon;
    private TextView scanningTitle;
    private TextView scanningSubtitle;
    private ProgressBar progressBar;

    private Handler mHandler;

    private int mScanTimeout;
    /**
     * Index of the next device type to show; it wraps modulo the list length, so it stays within 0
     * to 3.
     */
    private int mScanningDeviceIndex = 0;

    private Runnable mTimeoutRunnable;

    private DeviceType[] mScanningDeviceList = {
            DeviceType.ROKU,
            DeviceType.FIRETV,
            DeviceType.CHROMECAST,
            DeviceType.SAMSUNGTV_SMART
    };

    public BelsarioDeviceListScanningView(Context context) {
        super(context);
        init(context);
    }

    public BelsarioDeviceListScanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsarioDeviceListScanningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public BelsarioDeviceListScanningView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Reuses the regular device-list item layout and repurposes its icon, name and type views
        // for the scanning message.
        View v = inflate(context, R.layout.vzb_layout_device_list_item, this);

        scanningIcon = v.findViewById(R.id.vzb_deviceListItem_iconView);
        scanningTitle = v.findViewById(R.id.vzb_deviceListItem_friendlyNameTextView);
        scanningSubtitle = v.findViewById(R.id.vzb_deviceListItem_deviceTypeTextView);
        progressBar = v.findViewById(R.id.device_loadingBar);
        progressBar.setVisibility(VISIBLE);

        final View dividerLeft = findViewById(R.id.divider);
        dividerLeft.setVisibility(INVISIBLE);

        mHandler = new Handler();

        // Fills the row at once with the first entry, before the first tick; this also advances
        // the index to 1.
        updateScanningDevices(false);
    }

    private void updateScanningDevices(boolean shouldAnimate) {
        DeviceType iconToShow = mScanningDeviceList[mScanningDeviceIndex];

        // The index advances before the icon is drawn, so it always points at the next type. For
        // example, at 3 the row shows SAMSUNGTV_SMART and the index wraps to (3+1)%4 = 0.
        mScanningDeviceIndex = (mScanningDeviceIndex + 1) % mScanningDeviceList.length;

        Drawable icon = null;
        switch (iconToShow) {
            case ROKU: {
                icon = ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_roku_active);
                break;
            }
            case FIRETV: {
                icon = ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_firetv_active);
                break;
            }
            case CHROMECAST : {
                icon = ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_googlecast_active);
                break;
            }
            case SAMSUNGTV_SMART: {
                icon = ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_samsung_active);
                break;
            }
            // Any type not handled above falls back to the Roku icon, while the subtitle still
            // uses that type's own name.
            default: {
                icon = ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_roku_active);
                break;
            }
        }

        scanningIcon.setImageDrawable(icon);
        scanningTitle.setText("Finding TV devices near you");
        scanningSubtitle.setText(iconToShow.getDeviceName().toUpperCase());

        if (shouldAnimate) {
            Animation slide_in_from_top = AnimationUtils.loadAnimation(getContext(), R.anim.vzb_slide_in_top_down);
            slide_in_from_top.setDuration(500);
            Animation slide_in_left = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
            slide_in_left.setDuration(500);

            scanningIcon.startAnimation(slide_in_from_top);
            scanningSubtitle.startAnimation(slide_in_left);
        }
    }

    public void setTimeoutOnFinishedRunnable(Runnable runnable) {
        // Runs once when the countdown reaches zero; with null, the countdown just stops.
        mTimeoutRunnable = runnable;
    }

    public void show(long scanTimeout) {
        setVisibility(VISIBLE);
        // The timeout counts whole ticks of one second each; the cast truncates a long that is
        // beyond int range.
        mScanTimeout = (int) scanTimeout;
        // The first tick comes one second later. So show(3) cycles the icon at 1s and 2s and runs
        // the timeout runnable at 3s; with 0 or less, the first tick runs it after 1s.
        mHandler.postDelayed(animationRunnable, 1000);
    }

    public void hide() {
        // Removing pending posts stops the countdown; mScanTimeout keeps its value until the next
        // show overwrites it.
        mHandler.removeCallbacks(animationRunnable);
        setVisibility(GONE);
    }

    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            if (getContext() != null) {
                mScanTimeout -= 1; // Decrement 1 second each iteration
                Logger.d(LOG_TAG, "Scanning devices countdown=" + mScanTimeout);
                if (mScanTimeout > 0) {
                    updateScanningDevices(false);
                    // Reposting from inside the runnable makes it a repeating one-second timer
                    // that runs until the count hits zero or hide removes it.
                    mHandler.postDelayed(animationRunnable, 1000);
                } else {
                    // Countdown finished
                    if (null != mTimeoutRunnable) {
                        mTimeoutRunnable.run();
                    }
                }
            }
        }
    };
}
