/*
 * Shows the state of a connection to a playback device: a status header, a cancel/disconnect
 * button, device details, a volume slider and one of two progress indicators. The constructor
 * inflates the layout, looks up the subviews and reads styled attributes that pick the progress
 * style and decide whether the slider may appear. setState then maps each
 * CurrentDeviceModel.DeviceState to header and button texts from UiConfigManager and starts or
 * stops the indicator. The attributes are read during construction, before any setState call,
 * because showSpinner and showAudioController consult the fields they set.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.R;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;

/**
 * Encapsulates the device-status view showing various connect/play states
 * Subviews include:
 * 1. DeviceInfoView
 * 2. An animated icon view (BelsarioAnimatedIconView)
 * 3. AudioControlSlider for audio/volume control
 */

public class DeviceStatusView extends FrameLayout {

    private BelsarioTextView mConnectionStatus;
    private BelsarioButton mDisconnectButton;
    private DeviceInfoView mDeviceInfoView;
    private BelsarioAnimatedIconView mAnimatedIconView;
    private BelsarioProgressSpinner mProgressSpinner;
    private AudioControlSeekBar mAudioControlSlider;

    private boolean mIsPlayingVideo;
    /**
     * Style-level permission for the volume slider; showAudioController shows the slider only when
     * this flag and its argument are both true.
     */
    private boolean mShouldShowAudioControlSeekBar = true;

    /**
     * Source-retained marker, so lint checks that ints used as a progress style are one of the two
     * constants below; it has no runtime effect.
     */
    @IntDef({STATUS_PROGRESS_BELSARIO, STATUS_PROGRESS_NATIVE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATUS_PROGRESS_Type {}
    public static final int STATUS_PROGRESS_BELSARIO = 0;
    public static final int STATUS_PROGRESS_NATIVE = 1;
    /**
     * Starts at 0, the same as STATUS_PROGRESS_BELSARIO, and changes only if the style attribute
     * is set.
     */
    private int mStatusProgressStyle = 0;

    public DeviceStatusView(Context context) {
        this(context, null);
    }

    public DeviceStatusView(Context context, AttributeSet attrs) {
        // Falls back to the theme's vzb_deviceStatusViewStyle, so every instance can be styled
        // through the app theme.
        this(context, attrs, R.attr.vzb_deviceStatusViewStyle);
    }

    public DeviceStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // No default style resource is passed, so the theme attribute is the only fallback below
        // the XML attributes.
        init(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflates directly into this FrameLayout, so every findViewById below searches the
        // inflated children and must run after this line.
        LayoutInflater.from(getContext()).inflate(R.layout.vzb_view_device_status, this);

        // Text to display connection status text
        mConnectionStatus = (BelsarioTextView)findViewById(R.id.devicestatus_connection_status);

        // Device info view
        mDeviceInfoView = (DeviceInfoView)findViewById(R.id.devicestatus_device_info);

        // Spinner
        mAnimatedIconView = (BelsarioAnimatedIconView)findViewById(R.id.devicestatus_spinner);
        mProgressSpinner = (BelsarioProgressSpinner) findViewById(R.id.devicestatus_progress_spinner);

        // Audio control Slider
        mAudioControlSlider = (AudioControlSeekBar)findViewById(R.id.devicestatus_audio_control_slider);

        // Cancel button
        mDisconnectButton = (BelsarioButton)findViewById(R.id.devicestatus_disconnect_button);
        // Initial label only; each setState call replaces it with text from UiConfigManager.
        mDisconnectButton.setText("Disconnect");

        // styled-attributes
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);

        // No state is ever set in the layout editor, so fixed preview texts are shown there
        // instead of the configured ones.
        if (isInEditMode()) {
            mConnectionStatus.setText("Connected To");
            mDisconnectButton.setText("Disconnect");
        }
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Resources.Theme theme = context.getTheme();
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.VZBDeviceStatusView, defStyleAttr, defStyleRes);
        // Only attributes that are actually set are visited. Unset ones keep the field defaults:
        // audio slider shown, Belsario progress style.
        final int N = ta.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = ta.getIndex(i);
            if (R.styleable.VZBDeviceStatusView_vzb_statusLabelStyle == attr) {
                // -1 marks an attribute that names no style resource; in that case the label keeps
                // the appearance it has from the layout.
                int statusLabelStyleResId = ta.getResourceId(attr, -1);

                if (-1 != statusLabelStyleResId) {
                    mConnectionStatus.setTextAppearance(context, statusLabelStyleResId);
                }
            }
            else if (R.styleable.VZBDeviceStatusView_vzb_showAudioControlSeekBar == attr) {
                mShouldShowAudioControlSeekBar = ta.getBoolean(attr, true);
            }
            else if (R.styleable.VZBDeviceStatusView_vzb_statusProgressStyle == attr) {
                // showSpinner treats 0 as the animated Belsario icon and any other value as the
                // native progress spinner.
                mStatusProgressStyle = ta.getInt(R.styleable.VZBDeviceStatusView_vzb_statusProgressStyle,
                        STATUS_PROGRESS_BELSARIO);
            }
        }
        // Returns the TypedArray to the framework pool; it must not be read after this.
        ta.recycle();
    }

    /**
     * Called to show the provided device properties on the device-info view
     */
    public void setDevice(DeviceInstance device) {
        // A null device is ignored, and the previous device details and slider state stay as they
        // were.
        if (null != device) {
            // Set device
            mDeviceInfoView.setDevice(device);

            // The slider gets the device's controller first and is then shown, subject to the
            // style flag.
            mAudioControlSlider.setDeviceController(device.mDeviceController);
            showAudioController(true);
        }
    }

    public void showAudioController(boolean show) {
        // Example: with vzb_showAudioControlSeekBar set to false, showAudioController(true) still
        // gives GONE. GONE also frees the slider's layout space.
        mAudioControlSlider.setVisibility(mShouldShowAudioControlSeekBar && show ? VISIBLE : GONE);
    }

    public void setIsPlayingVideo(boolean isPlayingVideo) {
        // The flag is only recorded. true also forces the connected state, while false leaves the
        // current display as it is.
        mIsPlayingVideo = isPlayingVideo;

        if (isPlayingVideo) {
            setState(CurrentDeviceModel.DeviceState.SCREEN_CONNECTED);
        }
    }

    /**
     * Updates the device-state
     * @param deviceState
     */

    public void setState(CurrentDeviceModel.DeviceState deviceState) {

        // Defaults for states that don't override them: the connecting header and the cancel
        // button text. Only SCREEN_CONNECTED switches the button to the disconnect text.
        String header = UiConfigManager.getInstance().getCardDeviceStatusConnectingText();
        String buttonTitle = UiConfigManager.getInstance().getCardDeviceStatusCancelButtonText();

        // deviceState must not be null, because switching on a null enum throws
        // NullPointerException. Example: SCREEN_PAIRING_STARTED gives the pairing header, the
        // cancel label and a running indicator. SCREEN_CONNECTED gives the connected header and
        // the disconnect label, and hides the indicator.
        switch (deviceState) {

            case SCREEN_SELECTED:
                header = UiConfigManager.getInstance().getCardDeviceStatusSelectedText();
                showSpinner();
                break;

            case SCREEN_POWER_ON_STARTED:
                header = UiConfigManager.getInstance().getCardDeviceStatusPoweringOnText();
                showSpinner();
                break;

            case SCREEN_PAIRING_STARTED:
                header = UiConfigManager.getInstance().getCardDeviceStatusPairingText();
                showSpinner();
                break;

            case SCREEN_INSTALL_STARTED:
                header = UiConfigManager.getInstance().getCardDeviceStatusInstallingText();
                showSpinner();
                break;

            case SCREEN_APP_LAUNCH_STARTED:
                header = UiConfigManager.getInstance().getCardLDeviceStatusLaunchingText();
                showSpinner();
                break;

            case SCREEN_CONNECTION_STARTED:
                header = UiConfigManager.getInstance().getCardDeviceStatusConnectingText();
                showSpinner();
                break;

            case SCREEN_CONNECTED:
                header = UiConfigManager.getInstance().getCardDeviceStatusConnectedText();
                buttonTitle = UiConfigManager.getInstance().getCardDeviceStatusDisconnectButtonText();
                hideSpinner();
                break;

            // These two states change only the texts and leave the indicator as the previous call
            // left it.
            case DISCONNECTED:
            case PHONE_CONNECTED:
                header = UiConfigManager.getInstance().getCardDeviceStatusNotConnectedText();
                break;

            // Any other state is shown like a connection in progress.
            default:
                header = UiConfigManager.getInstance().getCardDeviceStatusConnectingText();
                buttonTitle = UiConfigManager.getInstance().getCardDeviceStatusCancelButtonText();
                showSpinner();
                break;
        }

        // Update header && disconnect-title
        mConnectionStatus.setText(header);
        // The button text is written on every call, so the listener from
        // setOnDisconnectionButtonClickListener handles both cancel and disconnect.
        mDisconnectButton.setText(buttonTitle);
    }

    /**
     * Set listener on disconnection button click
     * @param onClickListener
     */

    public void setOnDisconnectionButtonClickListener(View.OnClickListener onClickListener) {
        mDisconnectButton.setOnClickListener(onClickListener);
    }

    /**
     * Shows one of the two indicators, chosen by mStatusProgressStyle, and hides the other.
     * Because of the visibility check, repeated calls across several in-progress states start the
     * icon animation only once, when it first becomes visible.
     */
    private  void showSpinner() {
        // Spinner
        if (mStatusProgressStyle == STATUS_PROGRESS_BELSARIO) {
            mProgressSpinner.setVisibility(GONE);
            if (mAnimatedIconView.getVisibility() != VISIBLE) {
                mAnimatedIconView.setVisibility(VISIBLE);
                mAnimatedIconView.startAnimating();
            }
        } else {
            mAnimatedIconView.setVisibility(GONE);
            if (mProgressSpinner.getVisibility() != VISIBLE) {
                mProgressSpinner.setVisibility(VISIBLE);
                mProgressSpinner.setIndeterminate(true);
            }
        }
    }

    /**
     * Hides both indicators. The icon's animation is stopped only if the icon was not already
     * GONE, so a second hide in a row changes nothing.
     */
    private void hideSpinner() {
        // Spinner
        if (null != mAnimatedIconView && mAnimatedIconView.getVisibility() != GONE) {
            mAnimatedIconView.setVisibility(GONE);
            mAnimatedIconView.stopAnimating();
        }

        boolean isNativeSpinnerVisible = (null != mProgressSpinner)
                & (mProgressSpinner.getVisibility() != GONE);

        if (isNativeSpinnerVisible) {
            mProgressSpinner.setVisibility(GONE);
        }
    }
}
