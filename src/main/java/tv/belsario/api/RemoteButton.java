/*
 * A cast button that shows one of three icons (not connected, connecting, connected) and hides,
 * shows, enables or disables itself to match the casting state. The state is worked out in one
 * chain: updateBasedOnSDKMode checks whether the SDK is active, then updateBasedOnDeviceCache
 * checks the allowed device count, then updateBasedOnSelectedDeviceState reads the selected
 * device's state, and setCastingState applies the result through onStateUpdated and loadDrawable.
 * The chain runs when the window's visibility changes and whenever one of three local broadcasts
 * arrives. Those receivers are registered while the view is attached to a window and are removed
 * when it is detached. A tap opens the entry point's cast-icon flow on the host Activity, with or
 * without video metadata, and a long press shows the content description as a toast.
 */
package tv.belsario.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Only the casting state decides visibility, because the public setVisibility does nothing and
 * every internal change calls super.setVisibility.
 */
public class RemoteButton extends FrameLayout {

    private static final String LOG_TAG = RemoteButton.class.getSimpleName();

    /**
     * Child view that carries the icon as its left compound drawable, centred in this frame.
     */
    private TextView mTextView;
    /**
     * Icon for the current state, chosen by onStateUpdated and drawn by loadDrawable; it stays
     * null until the first state change away from DEACTIVATED.
     */
    private Drawable mDrawable;

    // Used for natural size of remote button in xml
    private int remoteButtonDefaultSize;
    /**
     * Icon edge length in pixels, from the vzb_remoteButtonIconSize attribute or 24dp by default.
     */
    private int castIconSize;
    /**
     * Colour applied to every state icon; it comes from the vzb_remoteButtonTint attribute or,
     * failing that, from the theme's vzb_castIconColor.
     */
    private int mDrawableTintColor;

    /**
     * One of the three state icons, all loaded once in the constructor and reused on every state
     * change.
     */
    private final Drawable mNotConnectedDrawable;
    private final Drawable mConnectedDrawable;
    private final AnimationDrawable mConnectingAnimationDrawable;

    /**
     * Starts at DEACTIVATED to match the GONE visibility set in the constructor, so a first
     * computed state of DEACTIVATED changes nothing.
     */
    private CastingState mCastingState = CastingState.DEACTIVATED;
    /**
     * Receivers registered since the last attach, kept so onDetachedFromWindow can unregister
     * exactly these.
     */
    private ArrayList<BroadcastReceiver> mBroadcastReceivers;

    /**
     * Both flags start true, so the cloud setting decides visibility until
     * hideOnNoAvailableDevices switches both off.
     */
    private boolean clientShouldShowOnNoAvailableDevices;
    private boolean useCloudValueForShouldShowOnNoAvailableDevices;

    public RemoteButton(@NonNull Context context) {
        this(context, null);
    }

    public RemoteButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_remoteButtonStyle);
    }

    /**
     * The two shorter constructors end up here with the vzb_remoteButtonStyle default style
     * attribute, so theme defaults and XML attributes are resolved the same way.
     */
    public RemoteButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContentDescription(getResources().getString(R.string.vzb_cast_icon));

        this.clientShouldShowOnNoAvailableDevices = true;
        this.useCloudValueForShouldShowOnNoAvailableDevices = true;

        mBroadcastReceivers = new ArrayList<>();

        mTextView = new TextView(getContext());
        // WRAP_CONTENT plus centre gravity keeps the icon centred however large the measured frame
        // is.
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mTextView.setLayoutParams(layoutParams);
        mTextView.setCompoundDrawablePadding(0);
        addView(mTextView);

        // The background drawable is set as the foreground, so it is drawn on top of the child
        // TextView.
        setForeground(ContextCompat.getDrawable(getContext(), R.drawable.vzb_cast_icon_background));

        // Special processing to allow the client to provide a tint color
        // Allows us to reuse our light/dark icon but tint it according
        // to the client's app
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VZBRemoteButton);

        // The tint, icon size and all state drawables must be read before a.recycle() below,
        // because the TypedArray cannot be used after that.
        mDrawableTintColor = a.getColor(
                R.styleable.VZBRemoteButton_vzb_remoteButtonTint,
                UiUtils.resolveColorFromAttr(context, R.attr.vzb_castIconColor));

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // For example, at density 2.0 the default icon is 48px.
        float defaultCastIconSize = 24 * displayMetrics.density;
        castIconSize = (int)a.getDimension(R.styleable.VZBRemoteButton_vzb_remoteButtonIconSize, defaultCastIconSize);

        mNotConnectedDrawable = ContextCompat.getDrawable(getContext(), a.getResourceId(
                R.styleable.VZBRemoteButton_vzb_remoteButtonIconNotConnected,
                R.drawable.vzb_ic_media_route_off_mono_dark));

        // Frames are 0, 1, 2 and then 1 again, each shown for 500ms and looping, so the icon
        // swings back and forth in a 2-second cycle.
        mConnectingAnimationDrawable = new AnimationDrawable();
        mConnectingAnimationDrawable.setOneShot(false);
        Drawable mConnectingAnimationDrawableItem;
        mConnectingAnimationDrawableItem = ContextCompat.getDrawable(getContext(), a.getResourceId(
                R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnecting0,
                R.drawable.vzb_ic_media_route_on_0_mono_dark));
        mConnectingAnimationDrawable.addFrame(mConnectingAnimationDrawableItem, 500);
        mConnectingAnimationDrawableItem = ContextCompat.getDrawable(getContext(), a.getResourceId(
                R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnecting1,
                R.drawable.vzb_ic_media_route_on_1_mono_dark));
        mConnectingAnimationDrawable.addFrame(mConnectingAnimationDrawableItem, 500);
        mConnectingAnimationDrawableItem = ContextCompat.getDrawable(getContext(), a.getResourceId(
                R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnecting2,
                R.drawable.vzb_ic_media_route_on_2_mono_dark));
        mConnectingAnimationDrawable.addFrame(mConnectingAnimationDrawableItem, 500);
        mConnectingAnimationDrawableItem = ContextCompat.getDrawable(getContext(), a.getResourceId(
                R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnecting1,
                R.drawable.vzb_ic_media_route_on_1_mono_dark));
        mConnectingAnimationDrawable.addFrame(mConnectingAnimationDrawableItem, 500);

        mConnectedDrawable = ContextCompat.getDrawable(getContext(), a.getResourceId(
                R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnected,
                R.drawable.vzb_ic_media_route_on_mono_dark));

        a.recycle();

        // At density 2.0 with the default icon, the padding is 24px and the natural size is 48 +
        // 2*24 = 96px on each side.
        int defaultRemoteButtonPadding = (int)(12 * displayMetrics.density);
        remoteButtonDefaultSize = castIconSize + 2*defaultRemoteButtonPadding;

        // Hidden until the casting state decides otherwise
        super.setVisibility(GONE);

        // Show the button if we're using the layout editor
        if (isInEditMode()) {
            // The layout editor has no SDK or broadcasts, so a visible DISCONNECTED icon is forced
            // for preview.
            super.setVisibility(VISIBLE);
            setCastingState(CastingState.DISCONNECTED);
        }
    }

    /**
     * Holds weak references so that a metadata fetch still pending does not keep the Activity or
     * the VideoInfo alive; if either has been collected, both callbacks do nothing.
     */
    private static class MetadataCallback implements ICommandCallback<VideoMetadata> {

        @NonNull WeakReference<Context> contextWeakReference;
        @NonNull WeakReference<VideoInfo> videoInfoWeakReference;
        long startPosition;

        MetadataCallback(Context context, VideoInfo videoInfo, long startPosition) {
            this.contextWeakReference = new WeakReference<>(context);
            this.videoInfoWeakReference = new WeakReference<>(videoInfo);
            this.startPosition = startPosition;
        }

        @Override
        public void onSuccess(VideoMetadata videoMetadata) {
            // Play on TV since we have metadata

            Context context = contextWeakReference.get();
            VideoInfo videoInfo = videoInfoWeakReference.get();
            // A null context also covers the case where getActivity found no Activity when
            // click(video, position) was called.
            if ((null != context) && (null != videoInfo)) {
                videoInfo.setMetadata(videoMetadata);
                // The requested video and its start position are stored on the shared video model
                // before the cast-icon flow opens, so that flow can pick them up.
                CurrentVideoModel.getInstance().setRequestedCastIconVideo(videoInfo, startPosition);

                EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
                // The context is the host Activity found by getActivity in click, so this cast
                // holds even when the button's own context is a ContextWrapper.
                epm.castIcon((Activity)context);
            }
        }

        /**
         * A failed metadata fetch still opens the plain cast-icon flow, without storing a
         * requested video.
         */
        @Override
        public void onFailure(BelsarioError belsarioError) {
            Context context = contextWeakReference.get();
            VideoInfo videoInfo = videoInfoWeakReference.get();
            if ((null != context) && (null != videoInfo)) {
                Logger.d(LOG_TAG,
                        String.format("Got error while trying to fetch metadata for %s. Failing over to regular Cast Icon entry point",
                                videoInfo));

                EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
                epm.castIcon((Activity)context);
            }
        }
    }

    /**
     * The natural size is measured for both sides, so the button is square unless the parent sets
     * it exactly: UNSPECIFIED gives 96px in the density-2.0 example, AT_MOST 60 gives 60 with the
     * too-small flag set, and EXACTLY gives the given size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = resolveSizeAndState(remoteButtonDefaultSize, widthMeasureSpec, 0);
        int h = resolveSizeAndState(remoteButtonDefaultSize, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    /**
     * Plays the click sound itself because it is reached from performClick only when no
     * OnClickListener handled the tap.
     */
    public void click() {
        logV("In click");
        playSoundEffect(SoundEffectConstants.CLICK);
        showSelectCard();
    }

    /**
     * Runs no sound and opens no flow right away; the flow opens from MetadataCallback after
     * fetchMetadata reports success or failure.
     */
    public void click(Object video, long startPosition) {
        logV("In click with video");

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(video);

        // Fetch metadata for calling EPM for video with metadata
        MetadataCallback mMetadataCallback = new MetadataCallback(getActivity(), videoInfo, startPosition);
        // The VideoInfo wraps the app's own video object, and the callback sets the metadata on it
        // once the fetch returns.
        videoInfo.fetchMetadata(mMetadataCallback);
    }

    /**
     * super.performClick returns true only when an OnClickListener was called, so a client
     * listener replaces the built-in cast flow instead of running alongside it.
     */
    @Override
    public boolean performClick() {
        logV("In performClick");
        final boolean result = super.performClick();
        if (!result) {
            click();
        }
        return result;
    }

    /**
     * A client long-click listener takes priority; otherwise the content description, which
     * onStateUpdated changes on each state, is shown as a short toast.
     */
    @Override
    public boolean performLongClick() {
        logV("In performLongClick");

        boolean handled = super.performLongClick();
        if (handled) {
            return true;
        }

        CharSequence contentDescription = getContentDescription();
        if (TextUtils.isEmpty(contentDescription)) {
            logV("No cheat sheet");
            return false;
        }

        final int[] screenPos = new int[2];
        final Rect displayFrame = new Rect();
        getLocationOnScreen(screenPos);
        getWindowVisibleDisplayFrame(displayFrame);

        final Context context = getContext();
        final int width = getWidth();
        final int height = getHeight();
        // midy is the button's vertical centre in screen coordinates.
        final int midy = screenPos[1] + height / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        Toast cheatSheet = Toast.makeText(context, contentDescription, Toast.LENGTH_SHORT);
        // For a centre above the visible frame's height, the toast is anchored top-end; its x
        // offset is the distance from the right screen edge to the button centre (1080 - 960 - 48
        // = 72 for a 96px button at x 960 on a 1080px screen), and its y offset is one button
        // height.
        if (midy < displayFrame.height()) {
            // Show along the top; follow action buttons
            cheatSheet.setGravity(Gravity.TOP | Gravity.END,
                    screenWidth - screenPos[0] - width / 2, height);
        } else {
            // Show along the bottom center
            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                    height);
        }
        cheatSheet.show();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }

    /**
     * Always returns true, and does nothing when the view is not hosted in an Activity.
     */
    private boolean showSelectCard() {

        logV("showSelectCard invoked");
        // Find the activity host for this button and use it as a basis
        // for showing this card
        Activity hostActivity = getActivity();
        if (null != hostActivity) {
            // Show card
            EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
            epm.castIcon(hostActivity);
        }

        return true;
    }

    /**
     * Unwraps the chain of ContextWrapper base contexts until it finds an Activity; it returns
     * null if the chain ends first, for example at an Application context.
     */
    @Nullable
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void loadDrawable() {
        if (null != mDrawable) {
            // mutate() keeps the tint on this drawable instance, so other users of the same
            // resource drawable are not recoloured.
            mDrawable.mutate().setColorFilter(mDrawableTintColor, PorterDuff.Mode.SRC_ATOP);
            // setCompoundDrawables uses the drawable's current bounds and not its intrinsic size,
            // so the bounds must be set first or the icon would be drawn at 0x0.
            mDrawable.setBounds(0, 0, castIconSize, castIconSize);
            mTextView.setCompoundDrawables(mDrawable, null, null, null);

            // The animation is always stopped first, so leaving CONNECTING stops it, and it is
            // restarted below only when it is again the current drawable.
            mConnectingAnimationDrawable.stop();
            synchronized (RemoteButton.class) {
                if (mDrawable instanceof AnimationDrawable) {
                    try {
                        AnimationDrawable drawable = (AnimationDrawable)mDrawable;
                        drawable.start();
                    } catch (Exception ex) {
                        logW("Drawable animation exception " + ex);
                    }
                }
            }
        }
    }

    // MARK: Cast Icon Tint

    @SuppressWarnings("deprecation")
    public void setDrawableTintColor(int tintColor) {
        // The argument is read as a colour resource id, not as a colour value; onStateUpdated then
        // redraws the current icon with the new tint.
        mDrawableTintColor = getResources().getColor(tintColor);
        onStateUpdated();
    }

    public void setDrawableTintColor(@NonNull String tintColor) {
        // Accepts forms such as "#RRGGBB" or "#AARRGGBB"; Color.parseColor throws
        // IllegalArgumentException for text it cannot parse.
        mDrawableTintColor = Color.parseColor(tintColor);
        onStateUpdated();
    }

    // MARK: Cast Icon State Management / Broadcast Receivers

    @Override
    public void onAttachedToWindow() {
        // Each registered receiver also runs once right away, so attaching brings the icon up to
        // date without waiting for a broadcast.
        super.onAttachedToWindow();
        logV("Window attached");
        registerBroadcastReceivers();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        logV("Window detached");
        unregisterBroadcastReceivers();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // The state is recomputed whatever the new window visibility value is.
        super.onWindowVisibilityChanged(visibility);
        logV("External signal - Window visibility changed = " + visibility +
                " with isSDKActive = " + BelsarioContext.getInstance().isSDKActive() +
                " and deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        updateBasedOnSDKMode();
    }

    /**
     * Keeps layouts and client code from overriding the state-driven visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        // Ignored; visibility is driven by the casting state only
    }

    /**
     * All three receivers ignore the intent's contents and rerun the full updateBasedOnSDKMode
     * chain, so any one signal brings the whole state up to date.
     */
    private void registerBroadcastReceivers() {

        logV("Registering for external signals");

        // Register for broadcast when SDK mode changes
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logI("External signal - SDK mode changed with isSDKActive = " + BelsarioContext.getInstance().isSDKActive());
                updateBasedOnSDKMode();
            }
        }, new IntentFilter("tv.belsario.action.SDK_MODE_CHANGED"));

        // Register for broadcast when selected device and/or it's connection state changes
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logI("External signal - Selected device state changed = " + CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
                updateBasedOnSDKMode();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        // Register for broadcast when device cache changes
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logI("External signal - Device cache changed with deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
                updateBasedOnSDKMode();
            }
        }, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

    }

    /**
     * Receivers go through LocalBroadcastManager, so only in-process broadcasts sent with that
     * manager reach them.
     */
    private void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        mBroadcastReceivers.add(broadcastReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, intentFilter);
        // Calling onReceive directly with an empty Intent syncs the state at registration; this is
        // safe because the receivers never read the intent.
        broadcastReceiver.onReceive(getContext(), new Intent());
    }

    private void unregisterBroadcastReceivers() {
        logV("Unregistering from external signals");
        for (BroadcastReceiver broadcastReceiver: mBroadcastReceivers) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        }
        // Clearing the list after unregistering lets the next attach register a fresh set without
        // the list growing.
        mBroadcastReceivers.clear();
    }

    /**
     * Order of checks: an inactive SDK means DEACTIVATED whatever the devices are; only an active
     * SDK goes on to the device checks.
     */
    private void updateBasedOnSDKMode() {
        BelsarioContext belsario = BelsarioContext.getInstance();
        if (belsario.isSDKActive()) {
            updateBasedOnDeviceCache();
        } else  {
            setCastingState(CastingState.DEACTIVATED);
        }
    }

    /**
     * Zero allowed devices gives UNAVAILABLE before the selected device is looked at, even if one
     * had been selected.
     */
    private void updateBasedOnDeviceCache() {
        int allowedDeviceCount = DeviceCache.getInstance().getAllowedDeviceCount();
        if (0 == allowedDeviceCount) {
            setCastingState(CastingState.UNAVAILABLE);
        } else {
            updateBasedOnSelectedDeviceState();
        }
    }

    /**
     * Every in-progress step from selection to connection shows the connecting animation;
     * PHONE_CONNECTED, DISCONNECTED and any other state show the not-connected icon.
     */
    private void updateBasedOnSelectedDeviceState() {
        CurrentDeviceModel currentDeviceModel = CurrentDeviceModelFactory.getInstance();
        switch (currentDeviceModel.getSelectedDeviceState()) {
            case SCREEN_SELECTED:
            case SCREEN_PAIRING_STARTED:
            case SCREEN_INSTALL_STARTED:
            case SCREEN_APP_LAUNCH_STARTED:
            case SCREEN_CONNECTION_STARTED:
                setCastingState(CastingState.CONNECTING);
                break;
            case SCREEN_CONNECTED:
                setCastingState(CastingState.CONNECTED);
                break;
            case PHONE_CONNECTED:
            case DISCONNECTED:
                setCastingState(CastingState.DISCONNECTED);
                break;
            default:
                setCastingState(CastingState.DISCONNECTED);
                break;
        }
    }

    public CastingState getCastingState() {
        return mCastingState;
    }

    /**
     * Setting the same state again is a no-op, so repeated broadcasts cause no redraw and no log
     * line.
     */
    private void setCastingState(CastingState newCastingState) {
        if (newCastingState != mCastingState) {
            logD("Changing state from [" + mCastingState + "] to [" + newCastingState + "]");
            mCastingState = newCastingState;

            onStateUpdated();
        }
    }

    /**
     * Also called directly by the tint setters, to redraw the current state without a state
     * change.
     */
    private void onStateUpdated() {

        switch (mCastingState) {
            case DEACTIVATED:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_deactivated));
                super.setVisibility(View.GONE);
                setClickable(false);
                mDrawable = mNotConnectedDrawable;
                break;
            // Visibility and clickability come from shouldShowOnNoAvailableDevices, and alpha is
            // left as it is, unlike the three visible states, which reset it to 1.0.
            case UNAVAILABLE:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_unavailable));
                updateVisibilityOnNoAvailableDevices();
                mDrawable = mNotConnectedDrawable;
                break;
            case DISCONNECTED:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_disconnected));
                super.setVisibility(View.VISIBLE);
                setClickable(true);
                this.setAlpha(1.0f);
                mDrawable = mNotConnectedDrawable;
                break;
            case CONNECTING:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_connecting));
                super.setVisibility(View.VISIBLE);
                setClickable(true);
                this.setAlpha(1.0f);
                mDrawable = mConnectingAnimationDrawable;
                break;
            case CONNECTED:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_connected));
                super.setVisibility(View.VISIBLE);
                setClickable(true);
                this.setAlpha(1.0f);
                mDrawable = mConnectedDrawable;
                break;
        }

        // Runs after the switch so the icon chosen for the new state gets its tint, bounds and
        // animation start.
        loadDrawable();
    }

    // MARK: Hide Cast Icon on No Available Devices

    private void updateVisibilityOnNoAvailableDevices() {
        // The same flag sets both visibility and clickability, so a hidden button can never take
        // taps.
        boolean shouldShowOnNoAvailableDevices = shouldShowOnNoAvailableDevices();
        logV("No available devices - shouldShowOnNoAvailableDevices = " + shouldShowOnNoAvailableDevices);
        super.setVisibility(shouldShowOnNoAvailableDevices ? View.VISIBLE : View.GONE);
        setClickable(shouldShowOnNoAvailableDevices);
    }

    /**
     * If the client calls this, the RemoteButton no longer uses the cloud config
     * value and stays hidden when no devices are available.
     */
    public void hideOnNoAvailableDevices() {
        // Neither flag change triggers onStateUpdated, so a button that is already UNAVAILABLE
        // stays as it is until it next enters that state.
        clientShouldShowOnNoAvailableDevices = false;
        useCloudValueForShouldShowOnNoAvailableDevices = false;
    }

    /**
     * The cloud value is read from UiConfigManager each time, so config changes apply on the next
     * UNAVAILABLE update.
     */
    private boolean shouldShowOnNoAvailableDevices() {
        if (useCloudValueForShouldShowOnNoAvailableDevices) {
            return UiConfigManager.getInstance().getFlowCastIconShouldShowOnNoAvailableDevices();
        } else {
            return clientShouldShowOnNoAvailableDevices;
        }
    }

    // MARK: Logging

    private void logV(String message) {
        Logger.v(LOG_TAG, prependContext(message));
    }

    private void logI(String message) {
        Logger.i(LOG_TAG, prependContext(message));
    }

    private void logW(String message) {
        Logger.w(LOG_TAG, prependContext(message));
    }

    private void logD(String message) {
        Logger.d(LOG_TAG, prependContext(message));
    }

    /**
     * Uses the parent view's class name, or an empty string when the view has no parent, to tell
     * several buttons apart in the logs.
     */
    private String prependContext(String message) {
        String parentString = null != getParent() ? getParent().getClass().getSimpleName() : "";
        return "[context: " + parentString + "] " + message;
    }

    /**
     * Reports only the casting state, for logs and debugging.
     */
    @Override
    @NotNull
    public String toString() {
        return String.format("Casting state: %s", mCastingState);
    }
}
