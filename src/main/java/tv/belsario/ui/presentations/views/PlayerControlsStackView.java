/*
 * Builds a vertical control panel whose children are created from an ordered list of widget ids
 * chosen through a style attribute. Construction flows from the constructors through init and
 * applyAttributeSet into setWidgets, which adds one child per recognised id in list order. The
 * device info view, playback controls and both seek bars are kept in fields that stay null when
 * their id is not in the list. Each public setter and updateStatus forwards only to children that
 * exist, so calls for widgets left out of the list have no effect.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.RequiresApi;
import androidx.appcompat.view.ContextThemeWrapper;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.helpers.StyleResHelper;
import tv.belsario.utils.Logger;

/**
 * A vertical player controls panel that contains all the views used to
 * control the video playback on the connected device.
 */
public class PlayerControlsStackView extends LinearLayout implements VideoControlWidget {

    private static final String LOG_TAG = "PlayerControlsStackView";

    // Views
    public DeviceInfoView mDeviceInfoView;
    /**
     * Each of these fields is set only when setWidgets meets the matching id; if an id is listed
     * twice, the field refers to the view added last.
     */
    private PlaybackControlsView mPlaybackControlsView;
    private VideoControlSeekBar mVideoControlSeekBar;
    private AudioControlSeekBar mAudioControlSeekBar;

    public PlayerControlsStackView(Context context) {
        this(context, null);
    }

    public PlayerControlsStackView(Context context, AttributeSet attrs) {
        // The default style attribute lets the theme supply the widget order and child styles when
        // the XML does not.
        this(context, attrs, R.attr.vzb_playerControlsStackViewStyle);
    }

    public PlayerControlsStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr, 0);
    }

    /**
     * Available from API 21 only, where defStyleRes is passed on as a second fallback source of
     * attribute values.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PlayerControlsStackView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Initialize this class
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Orientation and gravity are set before the attributes are read because reading them adds
        // the children.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads all XML attributes applied on an instance of this class.
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        Resources.Theme theme = context.getTheme();
        // Values are resolved from the XML attributes first, then the style named by defStyleAttr
        // in the theme, then defStyleRes.
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.VZBPlayerControlsStackView, defStyleAttr, defStyleRes);

        // Only attributes that resolved to a value are visited, so no widgets are added at all
        // when vzb_widgetOrder is not set anywhere; the default array is used only when the
        // attribute is present but is not a resource reference.
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = typedArray.getIndex(i);

            if (R.styleable.VZBPlayerControlsStackView_vzb_widgetOrder == attr) {
                int widgetArrayResId = typedArray.getResourceId(attr, R.array.belsario_player_control_widgets_default);
                setWidgets(widgetArrayResId, attrs, defStyleAttr);
            }
        }

        // The array can be recycled here because setWidgets opens its own TypedArray for the
        // widget list.
        typedArray.recycle();

        if (isInEditMode()) {

        }
    }

    /**
     * Turns an array resource of ids into children: resolves the id list, then dispatches each
     * entry to the matching add method in order.
     */
    private void setWidgets(int resourceResId, AttributeSet attrs, int defStyleAttr) {

        int[] widgetList;

        // In the layout editor a fixed list of four widgets is used and no resources are read.
        if (isInEditMode()) {
            // This is only displayed in the Layout editor.
            int[] widgets = {
                    R.id.vzb_player_control_device_details,
                    R.id.vzb_player_control_playback_buttons,
                    R.id.vzb_player_control_video_seek_bar,
                    R.id.vzb_player_control_audio_seek_bar
            };
            widgetList = widgets;
        } else {
            TypedArray typedArray;
            try {
                // The application context's resources are tried first; on any exception the lookup
                // is repeated against this view's own context, and an exception from that second
                // lookup is not caught.
                typedArray = BelsarioContext.getInstance().getApplicationContext().getResources().obtainTypedArray(resourceResId);
            } catch (Exception e) {
                Logger.w(LOG_TAG, "Widget array not specified in application's resources, defaulting to Belsario SDK's resources");
                typedArray = getContext().getResources().obtainTypedArray(resourceResId);
            }

            widgetList = new int[typedArray.length()];
            for (int i = 0; i < widgetList.length; i++) {
                // Entries that are not resource references become android.R.id.empty, which
                // matches no branch below and is skipped.
                widgetList[i] = typedArray.getResourceId(i, android.R.id.empty);
            }
            typedArray.recycle();
        }

        // Array order is top-to-bottom order; unknown ids are ignored and duplicates add one view
        // each.
        for (int resId : widgetList) {
            if (R.id.vzb_player_control_device_details == resId) {
                addDeviceInfoView(resId, attrs, defStyleAttr);
            } else if (R.id.vzb_player_control_playback_buttons == resId) {
                addPlaybackControlsView(resId);
            } else if (R.id.vzb_player_control_video_seek_bar == resId) {
                addVideoControlSeekBar(resId);
            } else if (R.id.vzb_player_control_audio_seek_bar == resId) {
                addAudioControlSeekBar(resId);
            } else if (R.id.vzb_player_control_empty == resId) {
                addEmptyView();
            }
        }
    }

    /**
     * The device info view is themed by wrapping the context in the style resource named by
     * vzb_deviceInfoViewStyle; null attrs and a zero style attribute leave that wrapper theme as
     * its only style source.
     */
    private void addDeviceInfoView(@IdRes int resId, AttributeSet attrs, int defStyleAttr) {

        int deviceViewResId = StyleResHelper.getStyleResource(
                R.styleable.VZBPlayerControlsStackView_vzb_deviceInfoViewStyle,
                getContext(),
                attrs,
                R.styleable.VZBPlayerControlsStackView,
                defStyleAttr);

        mDeviceInfoView = new DeviceInfoView(new ContextThemeWrapper(getContext(), deviceViewResId), null, 0);
        mDeviceInfoView.setId(resId);
        // Zero height with weight 1 makes this child share leftover height equally with the other
        // weighted children; for example, with 300 px left after the playback buttons and three
        // weighted children, each gets 100 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                1);
        addView(mDeviceInfoView, lp);
    }

    private void addPlaybackControlsView(@IdRes int resId) {
        mPlaybackControlsView = new PlaybackControlsView(getContext());
        mPlaybackControlsView.setId(resId);
        // The playback controls are the only child sized to their content and not weighted, so
        // they keep their natural height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mPlaybackControlsView, lp);
    }

    private void addVideoControlSeekBar(@IdRes int resId) {
        mVideoControlSeekBar = new VideoControlSeekBar(getContext());
        mVideoControlSeekBar.setId(resId);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1);
        addView(mVideoControlSeekBar, lp);
    }

    private void addAudioControlSeekBar(@IdRes int resId) {
        mAudioControlSeekBar = new AudioControlSeekBar(getContext());
        mAudioControlSeekBar.setId(resId);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1);
        addView(mAudioControlSeekBar, lp);
    }

    /**
     * The empty view takes a weighted share of height like the seek bars, acting as a spacer; it
     * gets no id.
     */
    private void addEmptyView() {
        View emptyView = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1);
        addView(emptyView, lp);
    }

    /**
     * The listener is not stored, so it is dropped if no device info view was built.
     */
    public void setOnDeviceInfoClickListener(View.OnClickListener onClickListener) {
        if (mDeviceInfoView != null) {
            mDeviceInfoView.setOnClickListener(onClickListener);
        }
    }

    public void setOnVideoControlButtonClickListener(PlaybackControlsView.OnVideoControlButtonClickListener onVideoControlButtonClickListener) {
        if (null != mPlaybackControlsView) {
            mPlaybackControlsView.setOnVideoControlButtonClickListener(onVideoControlButtonClickListener);
        }
    }

    /**
     * Sets the seek bar position change listener.
     *
     * @param onVideoPositionChangeListener
     */
    public void setOnVideoPositionChangeListener(VideoControlSeekBar.OnVideoPositionChangeListener onVideoPositionChangeListener) {
        if (null != mVideoControlSeekBar) {
            mVideoControlSeekBar.setOnVideoPositionChangeListener(onVideoPositionChangeListener);
        }
    }

    /**
     * A null device is ignored; otherwise the device info view shows it, and the audio seek bar
     * gets the device's controller and is made visible.
     */
    public void setDevice(DeviceInstance device) {
        if (null != device) {
            if (null != mDeviceInfoView) {
                mDeviceInfoView.setDevice(device);
            }

            if (null != mAudioControlSeekBar) {
                mAudioControlSeekBar.setDeviceController(device.mDeviceController);
                mAudioControlSeekBar.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Sets the playback buttons and seek bar states.
     *
     * @param status
     */
    @Override
    public void updateStatus(VideoStatusMessage status) {
        // A null status is ignored; a status goes only to the playback controls and the video seek
        // bar.
        if (null == status) {
            return;
        }

        if (null != mPlaybackControlsView) {
            mPlaybackControlsView.updateStatus(status);
        }

        if (null != mVideoControlSeekBar) {
            mVideoControlSeekBar.updateStatus(status);
        }
    }
}
