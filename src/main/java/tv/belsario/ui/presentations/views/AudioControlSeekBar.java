/*
 * Volume slider with min and max buttons that reads and writes the volume of a DeviceController.
 * User input from the hardware volume keys, the buttons and slider drags all go through
 * updateProgress, which moves the 0 to 100 seek bar and sends value divided by 100 to the
 * controller. Controller callbacks through onVolumeChanged only move the slider. The view is shown
 * only when VISIBLE has been requested and the controller supports volume control; the requested
 * value is remembered so setDeviceController can apply it again. Key and volume listeners are
 * registered on attach and removed on detach.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.core.graphics.drawable.DrawableCompat;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;

public class AudioControlSeekBar extends FrameLayout implements IVolumeStatusListener {

    /**
     * Step in slider units, 0 to 100, applied for each volume key press and each max button click
     * while not muted.
     */
    public static final int VOLUME_INTERVAL = 5;

    private BelsarioImageView mMinButton;
    private BelsarioImageView mMaxButton;
    private BelsarioSeekBar mSeekBar;

    /**
     * Last requested visibility, not the applied one; it starts GONE so the view stays hidden
     * until someone asks for it.
     */
    private int mVisibility = View.GONE;
    /**
     * Volume captured just before the min button mutes, restored by the max button.
     */
    private int mSavedVolumeLevel;
    /**
     * True whenever the last slider or volume value was 0.
     */
    private boolean mIsMuted;
    private DeviceController mDeviceController;

    public AudioControlSeekBar(Context context) {
        this(context, null);
    }

    public AudioControlSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_audioControlSeekBarStyle);
    }

    public AudioControlSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        LayoutInflater.from(getContext()).inflate(R.layout.vzb_view_audio_controller_slider, this);

        mMinButton = findViewById(R.id.audioControlSlider_min_button);
        mMinButton.setOnClickListener(mOnMinButtonClickListener);

        mSeekBar = findViewById(R.id.audioControlSlider_seekbar);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangedListener);
        // A max of 100 lets progress map straight to the controller's 0 to 1 volume through
        // division by 100.
        mSeekBar.setMax(100);

        mMaxButton = findViewById(R.id.audiocontrolslider_max_button);
        mMaxButton.setOnClickListener(mOnMaxButtonClickListener);

        // Goes through the override below, so this also stores GONE as the requested visibility.
        setVisibility(View.GONE);

        applyAttributeSet(context, attrs, defStyle, defStyleRes);
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Resources.Theme theme = context.getTheme();
        TypedArray attributes = theme.obtainStyledAttributes(attrs, R.styleable.VZBAudioControlSeekBar, defStyleAttr, defStyleRes);

        // Only attributes actually set in XML or the style are visited, so an unset colour leaves
        // the icon untinted.
        int count = attributes.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = attributes.getIndex(i);

            if (R.styleable.VZBAudioControlSeekBar_vzb_minButtonColor == attr) {
                if (null != mMinButton.getDrawable()) {
                    int color = attributes.getColor(R.styleable.VZBAudioControlSeekBar_vzb_minButtonColor, Color.WHITE);
                    Drawable icon = DrawableCompat.wrap(mMinButton.getDrawable());
                    DrawableCompat.setTint(icon, color);
                }
            } else if (R.styleable.VZBAudioControlSeekBar_vzb_maxButtonColor == attr) {
                if (null != mMaxButton.getDrawable()) {
                    int color = attributes.getColor(R.styleable.VZBAudioControlSeekBar_vzb_maxButtonColor, Color.WHITE);
                    Drawable icon = DrawableCompat.wrap(mMaxButton.getDrawable());
                    DrawableCompat.setTint(icon, color);
                }
            }
        }
        // The TypedArray has to be recycled once read.
        attributes.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Key events reach this view only when it is hosted by a RemoteActivity that forwards
        // them.
        if (getContext() instanceof RemoteActivity) {
            RemoteActivity remoteActivity = (RemoteActivity) getContext();
            remoteActivity.registerKeyEventListener(this);
        }

        // Registration is repeated on attach because detach removes it; without volume support no
        // listener is added.
        if (null != mDeviceController) {
            if (mDeviceController.supportsVolumeControl()) {
                mDeviceController.addVolumeStatusListener(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (getContext() instanceof RemoteActivity) {
            RemoteActivity remoteActivity = (RemoteActivity) getContext();
            remoteActivity.unregisterKeyEventLister(this);
        }

        if (null != mDeviceController) {
            mDeviceController.removeVolumeStatusListener(this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Without a controller that supports volume, the event is not passed to super and false is
        // returned.
        if (null != mDeviceController) {
            if (mDeviceController.supportsVolumeControl()) {

                int action = event.getAction();
                int keyCode = event.getKeyCode();

                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        // Only key-down changes volume; for example 98 plus 5 is clamped to 100.
                        // Key-up falls through to super.
                        if (action == KeyEvent.ACTION_DOWN) {
                            int currVal = getDeviceControllerVolume();
                            int newVal = incrementVolume(currVal);
                            updateProgress(newVal);
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (action == KeyEvent.ACTION_DOWN) {
                            int currVal = getDeviceControllerVolume();
                            int newVal = decrementVolume(currVal);
                            updateProgress(newVal);
                            return true;
                        }
                        break;
                    default: // @NOOP
                }

                // Other keys, and key-up of the volume keys, get the normal dispatch.
                return super.dispatchKeyEvent(event);
            }
        }

        return false;
    }

    public void setDeviceController(DeviceController controller) {
        // The old controller stops calling back before the new one takes over.
        if (null != mDeviceController) {
            mDeviceController.removeVolumeStatusListener(this);
        }
        mDeviceController = controller;

        if (null != controller) {
            if (controller.supportsVolumeControl()) {
                controller.addVolumeStatusListener(this);
                int progress = getDeviceControllerVolume();
                // Seeds the slider with the current device volume; this change is not from the
                // user, so nothing is written back.
                mSeekBar.setProgress(progress);
            }
        }
        // Applies the stored request again, because whether the view can show depends on the new
        // controller.
        setVisibility(mVisibility);
    }

    @Override
    public void setVisibility(int visibility) {
        // A VISIBLE request without a volume-capable controller is shown as GONE.
        if (View.VISIBLE == visibility && mDeviceController != null && mDeviceController.supportsVolumeControl()) {
            super.setVisibility(visibility);
        } else {
            super.setVisibility(View.GONE);
        }

        mVisibility = visibility;
    }

    private int getDeviceControllerVolume() {
        // Rounds up to whole slider units, so 0.5 gives 50; with no controller the result is 0.
        return mDeviceController != null ? (int) Math.ceil(mDeviceController.getVolume() * 100) : 0;
    }

    private int incrementVolume(int currentValue) {
        int newValue = currentValue + VOLUME_INTERVAL;
        // Clamped so that 100 stays the ceiling.
        return Math.min(newValue, 100);
    }

    private int decrementVolume(int currentValue) {
        int newValue = currentValue - VOLUME_INTERVAL;
        // Clamped so that 0 stays the floor.
        return Math.max(newValue, 0);
    }

    /**
     * Updates all references to the media volume level.
     *
     * @param updatedProgress The updated audio progress / volume level.
     */
    private void updateProgress(int updatedProgress) {

        // Ui
        mSeekBar.setProgress(updatedProgress);

        // Save
        updateVolumeLevel(updatedProgress);
    }

    /**
     * Updates the device volume level based on the given value.
     *
     * @param newVolumeLevel 0 - 100
     */
    private void updateVolumeLevel(int newVolumeLevel) {
        if (null != mDeviceController) {
            mIsMuted = newVolumeLevel == 0;

            if (mDeviceController != null) {
                // A level of 55 is sent as 0.55, and 0 is sent as exactly 0.
                mDeviceController.setVolume(mIsMuted ? 0 : (float) newVolumeLevel / 100);
            }
        }
    }

    private View.OnClickListener mOnMinButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mutes only once: the current volume is saved first so the max button can restore it.
            if (!mIsMuted) { // only handle if not muted
                mSavedVolumeLevel = getDeviceControllerVolume();
                updateProgress(0);
            }
        }
    };

    private View.OnClickListener mOnMaxButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While muted, max restores the saved level instead of stepping up from 0.
            if (mIsMuted) {
                updateProgress(mSavedVolumeLevel);
            } else {
                int currVal = getDeviceControllerVolume();
                int newVal = incrementVolume(currVal);
                updateProgress(newVal);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangedListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Updated for every change, including programmatic ones; only user drags are written
            // to the controller, so setProgress calls from updateProgress and onVolumeChanged do
            // not loop back to the device.
            mIsMuted = progress == 0;
            if (fromUser) {
                updateProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // @NOOP
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // @NOOP
        }
    };

    @Override
    public void onVolumeChanged(float volume, boolean muted) {
        // The slider reads the volume from the controller through getDeviceControllerVolume rather
        // than using the volume argument.
        if (muted) {
            mSeekBar.setProgress(0);
        } else {
            mSeekBar.setProgress(getDeviceControllerVolume());
        }
    }
}
