/*
 * Lays out a player screen: a poster image with an overlay container holding a video status view,
 * playback buttons centred over the image, a video position seek bar under it, and an audio seek
 * bar either above the image or below the video seek bar. Construction inflates the base layout,
 * adds the status view and all three control widgets, reads styled attributes, shows only the
 * widgets named in a resource array, then sets a backup poster. onMeasure sizes the image to the
 * largest box with the drawable's aspect ratio that still leaves room for the seek bars, and
 * onLayout places every child by hand. loadImageURL swaps in a fetched poster when its ratio fits,
 * and the intrinsic size it records drives the next measure pass.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Objects;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Besides arranging its children, it acts as a VideoControlWidget by passing status updates on to
 * the status view, playback buttons and video seek bar.
 */
public class BodyPlayerLayout extends ConstraintLayout implements VideoControlWidget {
    private static final String LOG_TAG = "BodyPlayerLayout";
    /**
     * Holds the status view and takes the dimmer background; it is measured and placed with
     * exactly the same box as mImageView so the overlay always covers the image.
     */
    private ConstraintLayout mImageContainer;
    private BelsarioImageView mImageView;
    private VideoStatusView mVideoStatusView;
    private VideoControlSeekBar mVideoControlSeekBar;
    private PlaybackControlsView mPlaybackControlsView;
    private AudioControlSeekBar mAudioControlSeekBar;

    /**
     * Intrinsic size of whatever drawable mImageView currently shows; both stay 0 until a backup
     * or poster image is set, and onMeasure then falls back to a square ratio.
     */
    private int drawableIntrinsicWidth;
    private int drawableIntrinsicHeight;
    /**
     * -1 means no backup drawable was configured, in which case initDefaultPosterImage does
     * nothing.
     */
    private int backupImageDrawableResId;
    /**
     * Only applied when hasBackupImageTint is true, because -1 here is also the int value of
     * opaque white and so cannot mark "no tint".
     */
    private int backupImageTintColor;
    private boolean hasBackupImageTint;
    /**
     * -1 marks "not set"; a set value is a 0..1 fraction that initDefaultPosterImage scales to the
     * 0..255 drawable alpha range.
     */
    private float backupImageAlpha;
    /**
     * A loaded poster is only accepted when width divided by height is at most this value, so the
     * default 1.0 admits square or taller images only.
     */
    private float imageMaxAllowedAspectRatio;

    /**
     * Painted as the overlay container's background once a poster load succeeds; the -1 default
     * read for it is opaque white.
     */
    private int imageOverlayDimmerColor;
    /**
     * Selects between two placements in onLayout: audio bar above the image, or audio bar below
     * the video seek bar.
     */
    private boolean showAudioControlsSeekbarAboveImage;

    public BodyPlayerLayout(Context context) {
        // Passes null attributes, so only the theme's default style supplies values.
        this(context, null);
    }

    public BodyPlayerLayout(Context context, AttributeSet attrs) {
        // Pulls defaults from the theme attribute vzb_bodyPlayerLayoutStyle when the XML does not
        // set them.
        this(context, attrs, R.attr.vzb_bodyPlayerLayoutStyle);
    }

    public BodyPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Always passes 0 as defStyleRes, so styling comes from the XML attributes and the theme
        // attribute only.
        init(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflation must come first: the findViewById calls below need the inflated children, and
        // addVideoControlSeekBar later constrains to mImageContainer's id.
        LayoutInflater.from(context).inflate(R.layout.vzb_layout_body_player, this);
        // Get measured padding
        final int actionBarHeight = actionBarHeight(context);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        Logger.d(LOG_TAG, "paddingLeft = " + paddingLeft + " paddingTop = " + paddingTop + " paddingRight = " + paddingRight + " paddingBottom = " + paddingBottom + " actionBarHeight = " + actionBarHeight);
        // Re-applies the padding values just read, unchanged.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        mImageView = findViewById(R.id.body_player_image);
        mImageContainer = findViewById(R.id.body_player_overlay_container);

        mVideoStatusView = new VideoStatusView(context);
        mVideoStatusView.setId(R.id.vzb_body_player_layout_video_status);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Added to the overlay container rather than to this layout, so it is positioned by the
        // container and moves with the image box.
        mImageContainer.addView(mVideoStatusView, layoutParams);

        // Cloning the container's current constraints keeps those of the inflated children while
        // the four connections below centre the status view in the container.
        ConstraintSet videoStatusViewConstraintSet = new ConstraintSet();
        videoStatusViewConstraintSet.clone(mImageContainer);
        videoStatusViewConstraintSet.connect(mVideoStatusView.getId(), ConstraintSet.TOP, mImageContainer.getId(), ConstraintSet.TOP, 0);
        videoStatusViewConstraintSet.connect(mVideoStatusView.getId(), ConstraintSet.BOTTOM, mImageContainer.getId(), ConstraintSet.BOTTOM, 0);
        videoStatusViewConstraintSet.connect(mVideoStatusView.getId(), ConstraintSet.START, mImageContainer.getId(), ConstraintSet.START, 0);
        videoStatusViewConstraintSet.connect(mVideoStatusView.getId(), ConstraintSet.END, mImageContainer.getId(), ConstraintSet.END, 0);
        videoStatusViewConstraintSet.applyTo(mImageContainer);

        // Runs after mImageContainer is found, since setWidgets, called from here, builds a
        // constraint against that container's id.
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);

        // Must follow applyAttributeSet because it reads the backup drawable, tint and alpha
        // fields that method fills in.
        initDefaultPosterImage();
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Logger.d(LOG_TAG, "applyAttributeSet");
        final Resources.Theme theme = context.getTheme();
        // Resolves values in the usual order: XML attributes, then the style named by defStyleAttr
        // in the theme, then defStyleRes.
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.VZBBodyPlayerLayout, defStyleAttr, defStyleRes);
        backupImageDrawableResId = ta.getResourceId(R.styleable.VZBBodyPlayerLayout_vzb_defaultImageDrawable, -1);
        // There is no default tint
        backupImageTintColor = ta.getColor(R.styleable.VZBBodyPlayerLayout_vzb_defaultImageDrawableTint, -1);
        // Tracked separately from the colour because getColor cannot tell an unset value from a
        // tint of -1.
        hasBackupImageTint = ta.hasValue(R.styleable.VZBBodyPlayerLayout_vzb_defaultImageDrawableTint);
        // There is no default alpha
        backupImageAlpha = ta.getFloat(R.styleable.VZBBodyPlayerLayout_vzb_defaultImageDrawableAlpha, -1F);
        // Defaults to 1.0 as maxAllowedAspectRatio
        imageMaxAllowedAspectRatio = ta.getFloat(R.styleable.VZBBodyPlayerLayout_vzb_imageMaxAllowedAspectRatio, 1.0F);

        imageOverlayDimmerColor = ta.getColor(R.styleable.VZBBodyPlayerLayout_vzb_imageOverlayDimmerColor, -1);
        // Does not show audio seek bar on top of image by default
        showAudioControlsSeekbarAboveImage = ta.getBoolean(R.styleable.VZBBodyPlayerLayout_vzb_showAudioControlsSeekbarAboveImage, false);

        /*
        Array of resource identifiers for each widget component on the player screen.
        Pass default array of resource identifiers set for Belsario SDK.
         */
        int widgetArrayResId = ta.getResourceId(R.styleable.VZBBodyPlayerLayout_vzb_widgetList, R.array.belsario_v3_player_control_widgets_default);
        // Called before recycle, while the TypedArray is still valid; setWidgets only needs the
        // array id already copied out.
        setWidgets(widgetArrayResId);

        // After this call ta must not be read again.
        ta.recycle();
    }

    /**
     * Takes the id of an array resource whose entries are widget ids; every widget is created
     * regardless, and the list only decides which ones end up VISIBLE.
     */
    private void setWidgets(int resourceResId) {
        TypedArray widgetsTypedArray;
        try {
            // Looks the array up in the application's resources first, so an app can supply its
            // own list.
            widgetsTypedArray = BelsarioContext.getInstance().getApplicationContext().getResources().obtainTypedArray(resourceResId);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Widget array not specified in application's resources, defaulting to Belsario SDK's resources");
            // This fallback call is not inside the try block, so an exception raised here
            // propagates out of view construction.
            widgetsTypedArray = getContext().getResources().obtainTypedArray(resourceResId);
        }
        int[] widgetResIds = new int[widgetsTypedArray.length()];
        for (int i = 0; i < widgetResIds.length; i++) {
            // Entries that are not resource references come back as android.R.id.empty, which
            // matches none of the ids tested below and so shows nothing.
            widgetResIds[i] = widgetsTypedArray.getResourceId(i, android.R.id.empty);
        }
        // The ids are already copied into widgetResIds, so the array can be released before the
        // loop.
        widgetsTypedArray.recycle();
        // Always add widgets before toggling their visibility state
        addPlaybackControlsView(R.id.vzb_player_control_playback_buttons);
        addAudioControlSeekBar(R.id.vzb_player_control_audio_seek_bar);
        addVideoControlSeekBar(R.id.vzb_player_control_video_seek_bar);
        // Start with the widgets going GONE
        mPlaybackControlsView.setVisibility(GONE);
        mAudioControlSeekBar.setVisibility(GONE);
        mVideoControlSeekBar.setVisibility(GONE);
        // Toggle visibility of individual widgets based on this list
        for (int widgetResId : widgetResIds) {
            if (R.id.vzb_player_control_playback_buttons == widgetResId) {
                mPlaybackControlsView.setVisibility(View.VISIBLE);
            } else if (R.id.vzb_player_control_audio_seek_bar == widgetResId){
                mAudioControlSeekBar.setVisibility(View.VISIBLE);
            } else if (R.id.vzb_player_control_video_seek_bar == widgetResId) {
                mVideoControlSeekBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the theme's action bar size in pixels, or 0 when the theme does not resolve
     * android.R.attr.actionBarSize; resolving with resolveRefs true follows references to the
     * final dimension.
     */
    private int actionBarHeight(Context context){
        int result = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return result;
    }

    private void initDefaultPosterImage() {
        if (backupImageDrawableResId != -1) {
            // Wrapping and mutating gives this view its own drawable state, so the tint and alpha
            // below do not leak onto other users of the same resource; requireNonNull throws at
            // construction if the id does not resolve to a drawable.
            Drawable mBackupImage = DrawableCompat.wrap(Objects.requireNonNull(ContextCompat.getDrawable(getContext(), backupImageDrawableResId))).mutate();
            if (hasBackupImageTint) {
                DrawableCompat.setTint(mBackupImage, backupImageTintColor);
            }
            if (backupImageAlpha != -1F) {
                // Converts the 0..1 fraction to 0..255; for example 0.5 gives (int) 127.5 = 127.
                mBackupImage.setAlpha((int) (255.0f * backupImageAlpha));
            }
            mImageView.setImageDrawable(mBackupImage);
            // Recording these lets the first onMeasure use the backup image's ratio instead of the
            // square fallback.
            drawableIntrinsicWidth = mBackupImage.getIntrinsicWidth();
            drawableIntrinsicHeight = mBackupImage.getIntrinsicHeight();
            Logger.d(LOG_TAG, "default image loaded - drawableIntrinsicWidth = " + drawableIntrinsicWidth + ", drawableIntrinsicHeight = " + drawableIntrinsicHeight);
            /*
            The backup image's resource is used as a tag for mImageView until a poster image
            is loaded, which then replaces the tag with its url. This tells whether the layout
            is still positioned from the backup image's dimensions.
             */
            mImageView.setTag(getResources().getString(backupImageDrawableResId));
        }
    }

    /**
     * Creates the playback buttons spanning the parent's width with all four sides pinned to this
     * layout; onLayout later overrides the final position, centring the view over the image.
     */
    private void addPlaybackControlsView(@IdRes int bodyPlayerComponentScopedId) {
        mPlaybackControlsView = new PlaybackControlsView(getContext());
        mPlaybackControlsView.setId(bodyPlayerComponentScopedId);
        // Add default constraint layout params
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Adding before cloning the ConstraintSet is required so the new view's id is part of the
        // cloned set that connect and applyTo work on.
        addView(mPlaybackControlsView, layoutParams);

        ConstraintSet videoControlsSeekBarConstraintSet = new ConstraintSet();
        videoControlsSeekBarConstraintSet.clone(this);
        videoControlsSeekBarConstraintSet.connect(mPlaybackControlsView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 0);
        videoControlsSeekBarConstraintSet.connect(mPlaybackControlsView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 0);
        videoControlsSeekBarConstraintSet.connect(mPlaybackControlsView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        videoControlsSeekBarConstraintSet.connect(mPlaybackControlsView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
        videoControlsSeekBarConstraintSet.applyTo(this);
    }

    /**
     * Uses the vzb_videoControlSeekBarStyleV3 theme attribute for styling and pins the bar's
     * bottom to the image container and its sides to this layout.
     */
    private void addVideoControlSeekBar(@IdRes int bodyPlayerComponentScopedId) {
        mVideoControlSeekBar = new VideoControlSeekBar(getContext(), null, R.attr.vzb_videoControlSeekBarStyleV3);
        mVideoControlSeekBar.setId(bodyPlayerComponentScopedId);
        // Add default constraint layout params
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        addView(mVideoControlSeekBar, layoutParams);

        ConstraintSet videoControlsSeekBarConstraintSet = new ConstraintSet();
        videoControlsSeekBarConstraintSet.clone(this);
        // Refers to mImageContainer, so this method must not run before the container is looked up
        // in init.
        videoControlsSeekBarConstraintSet.connect(mVideoControlSeekBar.getId(), ConstraintSet.BOTTOM, mImageContainer.getId(), ConstraintSet.BOTTOM, 0);
        videoControlsSeekBarConstraintSet.connect(mVideoControlSeekBar.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        videoControlsSeekBarConstraintSet.connect(mVideoControlSeekBar.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
        videoControlsSeekBarConstraintSet.applyTo(this);
    }

    /**
     * Uses the vzb_seekBarAudioStyleV3 theme attribute and pins the bar to the bottom and both
     * sides of this layout.
     */
    private void addAudioControlSeekBar(@IdRes int bodyPlayerComponentScopedId) {
        mAudioControlSeekBar = new AudioControlSeekBar(getContext(), null, R.attr.vzb_seekBarAudioStyleV3);
        mAudioControlSeekBar.setId(bodyPlayerComponentScopedId);
        // Add default constraint layout params
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        addView(mAudioControlSeekBar, layoutParams);

        ConstraintSet audioControlsSeekBarConstraintSet = new ConstraintSet();
        audioControlsSeekBarConstraintSet.clone(this);
        audioControlsSeekBarConstraintSet.connect(mAudioControlSeekBar.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 0);
        audioControlsSeekBarConstraintSet.connect(mAudioControlSeekBar.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        audioControlsSeekBarConstraintSet.connect(mAudioControlSeekBar.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
        audioControlsSeekBarConstraintSet.applyTo(this);
    }

    /**
     * Does nothing for an empty or null url or when the image view is missing; otherwise fetches
     * the bitmap through UiUtils.getImageAsync and handles the result in the callbacks below.
     */
    public void loadImageURL(String url) {
        Logger.d(LOG_TAG, "loadImageURL with url = " + url);
        if ((null != mImageView) && (!TextUtils.isEmpty(url))) {
            UiUtils.getImageAsync(url, new ICommandCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // Posting moves the work to this view's UI thread, where views may be changed,
                    // whichever thread delivered the callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            float bitmapAspectRatio = (bitmapWidth * 1.0f) / bitmapHeight;
                            Logger.d(LOG_TAG, "Bitmap loaded bitmap width = " + bitmapWidth + " bitmap height = " + bitmapHeight + " bitmap aspect ratio = " + bitmapAspectRatio + " max allowed aspect ratio = " + imageMaxAllowedAspectRatio);
                            // Example with the default 1.0 limit: a 600x900 bitmap has ratio 0.667
                            // and replaces the backup, while a 1920x1080 bitmap has ratio 1.78 and
                            // is ignored, leaving the backup image and its intrinsic size in
                            // place.
                            if (bitmapAspectRatio <= imageMaxAllowedAspectRatio) {
                                // Reset imageview layout height after the backup image was set
                                mImageView.getLayoutParams().height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                                mImageView.setImageBitmap(bitmap);
                                mImageView.setTag(url); // Reset tag to url as we are now using the poster image
                                // Updating the intrinsic size is what makes the next onMeasure
                                // size the image box to the poster's ratio rather than the
                                // backup's.
                                drawableIntrinsicWidth = mImageView.getDrawable().getIntrinsicWidth();
                                drawableIntrinsicHeight = mImageView.getDrawable().getIntrinsicHeight();
                                Logger.d(LOG_TAG, "Image loaded drawableIntrinsicWidth = " + drawableIntrinsicWidth + ", drawableIntrinsicHeight = " + drawableIntrinsicHeight);
                            } else {
                                Logger.d(LOG_TAG, "Aspect ratio does not meet the criteria. Sticking to the default image.");
                            }

                            // Apply the overlay dimmer color
                            mImageContainer.setBackgroundColor(imageOverlayDimmerColor);
                        }
                    });
                }

                @Override
                public void onFailure(BelsarioError error) {
                    // Failure is only logged; the backup image, if any, stays shown.
                    Logger.w(LOG_TAG, "image load failed");
                }
            });

        }
    }

    /**
     * Forwards to the playback buttons; the null check only matters if called before construction
     * has created them.
     */
    public void setOnVideoControlButtonClickListener(PlaybackControlsView.OnVideoControlButtonClickListener onVideoControlButtonClickListener) {
        if (null != mPlaybackControlsView) {
            mPlaybackControlsView.setOnVideoControlButtonClickListener(onVideoControlButtonClickListener);
        }
    }

    /**
     * Forwards position change events from the video seek bar to the given listener.
     */
    public void setOnVideoPositionChangeListener(VideoControlSeekBar.OnVideoPositionChangeListener onVideoPositionChangeListener) {
        if (null != mVideoControlSeekBar) {
            mVideoControlSeekBar.setOnVideoPositionChangeListener(onVideoPositionChangeListener);
        }
    }

    /**
     * Hands the device's controller to the audio seek bar for volume control.
     * @param deviceInstance
     */
    public void setDevice(DeviceInstance deviceInstance) {
        if ((null != deviceInstance) && (null != mAudioControlSeekBar)) {
            mAudioControlSeekBar.setDeviceController(deviceInstance.mDeviceController);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets ConstraintLayout produce this layout's own size first; the children are then
        // measured again below with specs computed here, and those later measurements are the ones
        // onLayout reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        // Space inside the padding that all stacked children share.
        final int usableWidth = measuredWidth - paddingLeft - paddingRight;
        final int usableHeight = measuredHeight - paddingTop - paddingBottom;

        Logger.v(LOG_TAG, "onMeasure()\n" +
                "measuredWidth = " + measuredWidth + "\n" +
                "measuredHeight = " + measuredHeight + "\n" +
                "paddingLeft = " + paddingLeft + "\n" +
                "paddingTop = " + paddingTop + "\n" +
                "paddingRight = " + paddingRight + "\n" +
                "paddingBottom = " + paddingBottom + "\n" +
                "usableWidth = " + usableWidth + "\n" +
                "usableHeight = " + usableHeight);

        // Hidden bars are not measured again, yet their getMeasuredHeight is still read below
        // whatever their visibility.
        if (mVideoControlSeekBar.getVisibility() == View.VISIBLE) {
            // Width and height are both bounded by the usable space
            int videoControlsSeekBarWidthMSpec = MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.AT_MOST);
            int videoControlsSeekBarHeightMSpec = MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST);
            mVideoControlSeekBar.measure(videoControlsSeekBarWidthMSpec, videoControlsSeekBarHeightMSpec);
        }


        if (mAudioControlSeekBar.getVisibility() == View.VISIBLE) {
            // Usable width is exact width since seekbar thumb has to move
            int audioControlsSeekBarWidthMSpec = MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY);
            int audioControlsSeekBarHeightMSpec = MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST);
            mAudioControlSeekBar.measure(audioControlsSeekBarWidthMSpec, audioControlsSeekBarHeightMSpec);
        }


        int imageWidth = 0, imageHeight = 0;
        int videoControlsSeekBarHeight = mVideoControlSeekBar.getMeasuredHeight();
        int audioControlsSeekBarHeight = mAudioControlSeekBar.getMeasuredHeight();
        // Width over height of the current drawable; stays 1.0, a square, while no image has set
        // the intrinsic size.
        float drawableAspectRatio = 1.0f;
        // If image is not loaded yet, intrinsic dimensions will be zero and in that case, we default back to square
        if ((drawableIntrinsicHeight != 0) && (drawableIntrinsicWidth != 0)) {
            drawableAspectRatio = (drawableIntrinsicWidth * 1.0f) / drawableIntrinsicHeight;
        }
        // Points to remember here:
        /*
        usableHeight = maxHeightAllowedForImageView + videoControlsSeekBarHeight + audioControlsSeekBarHeight
        ....where videoControlsSeekBarHeight and audioControlsSeekBarHeight were measured above with usableHeight, hence not necessarily wrap content
        */
        int maxHeightAllowedForImageView = usableHeight - videoControlsSeekBarHeight - audioControlsSeekBarHeight;
        // First, consider maxHeightAllowedForImageView as the height of mImageView, get width achievable
        int maxWidthAllowedForImageView = (int) (maxHeightAllowedForImageView * drawableAspectRatio);

        // Clamps to the usable width; in the example min(2524, 1000) = 1000 when usableWidth is
        // 1000.
        imageWidth = Math.min(maxWidthAllowedForImageView, usableWidth);
        // Re-adjust height to the width that was actually achievable
        imageHeight = (int) (imageWidth / drawableAspectRatio);
        // Keep the height within the space left for the image
        imageHeight = Math.min(imageHeight, maxHeightAllowedForImageView);

        int imageWidthMSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY);
        int imageHeightMSpec = MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY);

        // Image view and overlay container get identical exact specs so the overlay matches the
        // image box pixel for pixel.
        mImageView.measure(imageWidthMSpec, imageHeightMSpec);
        mImageContainer.measure(imageWidthMSpec, imageHeightMSpec);

        int playbackControlsViewWidthMSpec = MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.AT_MOST);
        int playbackControlsViewHeightMSpec = MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST);

        // Measured last and bounded only by the usable area, since it is drawn over the image
        // rather than stacked beside it.
        mPlaybackControlsView.measure(playbackControlsViewWidthMSpec, playbackControlsViewHeightMSpec);

        // Keeps the size ConstraintLayout computed; only the children's sizes were changed here.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Running ConstraintLayout's pass first lets it place children; every widget handled below
        // is then placed again by hand, so these coordinates win.
        super.onLayout(changed, left, top, right, bottom);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        final int usableWidth = measuredWidth - paddingLeft - paddingRight;
        final int usableHeight = measuredHeight - paddingTop - paddingBottom;
        final int audioControlsSeekBarHeight = mAudioControlSeekBar.getMeasuredHeight();
        final int videoControlsSeekBarHeight = mVideoControlSeekBar.getMeasuredHeight();
        final int imageHeight = mImageView.getMeasuredHeight();
        final int layoutHeight = audioControlsSeekBarHeight + videoControlsSeekBarHeight + imageHeight + paddingTop + paddingBottom;
        // Height left over once the stacked children and padding are placed; half of it goes above
        // the stack to centre it. Example: 1600 - (100 + 80 + 1000) = 420, so the stack starts 210
        // px below the top padding.
        final int emptySpaceAvailable = measuredHeight - layoutHeight;

        Logger.v(LOG_TAG, "onLayout() " +
                "measuredWidth = " + measuredWidth + "\n" +
                "measuredHeight = " + measuredHeight + "\n" +
                "paddingLeft = " + paddingLeft + "\n" +
                "paddingTop = " + paddingTop + "\n" +
                "paddingRight = " + paddingRight + "\n" +
                "paddingBottom = " + paddingBottom + "\n" +
                "usableWidth = " + usableWidth + "\n" +
                "usableHeight = " + usableHeight);

        int audioControlsSeekBarWidth = mAudioControlSeekBar.getMeasuredWidth();
        int audioControlsSeekBarTop = 0;
        int audioControlsSeekBarBottom = 0;
        int audioControlsSeekBarLeft = 0;
        int audioControlsSeekBarRight = 0;

        // Audio bar above the image: it takes the top of the centred stack and the image starts at
        // its bottom edge.
        if (showAudioControlsSeekbarAboveImage && (mAudioControlSeekBar.getVisibility() == VISIBLE)) {
            audioControlsSeekBarLeft = paddingLeft;
            audioControlsSeekBarTop = paddingTop + emptySpaceAvailable / 2; // Center the content vertically in the empty space
            audioControlsSeekBarBottom = audioControlsSeekBarTop + audioControlsSeekBarHeight;
            audioControlsSeekBarRight = audioControlsSeekBarWidth + paddingLeft;
            mAudioControlSeekBar.layout(audioControlsSeekBarLeft, audioControlsSeekBarTop, audioControlsSeekBarRight, audioControlsSeekBarBottom);
            Logger.v(LOG_TAG, "onLayout()\n" +
                    "audioControlsSeekBarWidth = " + audioControlsSeekBarWidth + "\n" +
                    "audioControlsSeekBarHeight = " + audioControlsSeekBarHeight + "\n" +
                    "audioControlsSeekBarLeft = " + audioControlsSeekBarLeft + "\n" +
                    "audioControlsSeekBarTop = " + audioControlsSeekBarTop + "\n" +
                    "audioControlsSeekBarRight = " + audioControlsSeekBarRight + "\n" +
                    "audioControlsSeekBarBottom = " + audioControlsSeekBarBottom
            );
        }

        int imageWidth = mImageView.getMeasuredWidth();
        int imageTop;
        if (showAudioControlsSeekbarAboveImage && (mAudioControlSeekBar.getVisibility() == VISIBLE)) {
            // Continuing the example, the audio bar covers 210..310, so the image starts at 310
            // instead of 210.
            imageTop = audioControlsSeekBarBottom;
        } else {
            // Center the content vertically in the empty space
            imageTop = paddingTop + emptySpaceAvailable / 2;
        }
        int imageBottom = imageTop + imageHeight;
        // Uses the full measured width, not the usable width, so unequal left and right padding
        // does not shift the image off centre.
        int imageLeft = (measuredWidth - imageWidth) / 2; // Center the image horizontally
        int imageRight = imageLeft + imageWidth;

        mImageView.layout(imageLeft, imageTop, imageRight, imageBottom);
        Logger.v(LOG_TAG, "onLayout()\n" +
                "imageWidth = " + imageWidth + "\n" +
                "imageHeight = " + imageHeight + "\n" +
                "imageLeft = " + imageLeft + "\n" +
                "imageTop = " + imageTop + "\n" +
                "imageRight = " + imageRight + "\n" +
                "imageBottom = " + imageBottom
        );

        // Gets the same box as the image so the status view and dimmer cover exactly the image.
        mImageContainer.layout(imageLeft, imageTop, imageRight, imageBottom);

        int playbackControlsViewWidth = mPlaybackControlsView.getMeasuredWidth();
        int playbackControlsViewHeight = mPlaybackControlsView.getMeasuredHeight();
        int horizontalSpaceLeftForPlaybackControlsView = usableWidth - playbackControlsViewWidth;
        int playbackControlsViewLeft = paddingLeft + (horizontalSpaceLeftForPlaybackControlsView / 2);
        // Centres the buttons vertically within the image box, and horizontally within the usable
        // width on the line above.
        int verticalSpaceLeftForPlaybackControlsView = imageHeight - playbackControlsViewHeight;
        int playbackControlsViewTop = imageTop + (verticalSpaceLeftForPlaybackControlsView / 2);
        int playbackControlsViewRight = playbackControlsViewLeft + playbackControlsViewWidth;
        int playbackControlsViewBottom = playbackControlsViewTop + playbackControlsViewHeight;

        mPlaybackControlsView.layout(playbackControlsViewLeft, playbackControlsViewTop, playbackControlsViewRight, playbackControlsViewBottom);
        Logger.v(LOG_TAG, "onLayout()\n" +
                "playbackControlsViewWidth = " + playbackControlsViewWidth + "\n" +
                "playbackControlsViewHeight = " + playbackControlsViewHeight + "\n" +
                "playbackControlsViewLeft = " + playbackControlsViewLeft + "\n" +
                "playbackControlsViewTop = " + playbackControlsViewTop + "\n" +
                "playbackControlsViewRight = " + playbackControlsViewRight + "\n" +
                "playbackControlsViewBottom = " + playbackControlsViewBottom
        );

        // Video controls seek bar onLayout
        int videoControlsSeekBarWidth = mVideoControlSeekBar.getMeasuredWidth();
        int horizontalSpaceLeftForVideoControlsSeekBar = usableWidth - videoControlsSeekBarWidth;
        int videoControlsSeekBarLeft = paddingLeft + (horizontalSpaceLeftForVideoControlsSeekBar / 2);
        int videoControlsSeekBarRight = videoControlsSeekBarLeft + videoControlsSeekBarWidth;
        // The video seek bar sits directly under the image in both placements of the audio bar.
        int videoControlsSeekBarTop = imageBottom;
        int videoControlsSeekBarBottom = videoControlsSeekBarTop + videoControlsSeekBarHeight;

        mVideoControlSeekBar.layout(videoControlsSeekBarLeft, videoControlsSeekBarTop, videoControlsSeekBarRight, videoControlsSeekBarBottom);
        Logger.v(LOG_TAG, "onLayout()\n" +
                "videoControlsSeekBarWidth = " + videoControlsSeekBarWidth + "\n" +
                "videoControlsSeekBarHeight = " + videoControlsSeekBarHeight + "\n" +
                "videoControlsSeekBarLeft = " + videoControlsSeekBarLeft + "\n" +
                "videoControlsSeekBarTop = " + videoControlsSeekBarTop + "\n" +
                "videoControlsSeekBarRight = " + videoControlsSeekBarRight + "\n" +
                "videoControlsSeekBarBottom = " + videoControlsSeekBarBottom

        );

        // Audio bar below: it goes right under the video seek bar; with the example numbers the
        // image covers 210..1210, the video bar 1210..1290 and the audio bar 1290..1390.
        if (!showAudioControlsSeekbarAboveImage && (mAudioControlSeekBar.getVisibility() == VISIBLE)) {
            audioControlsSeekBarLeft = paddingLeft;
            audioControlsSeekBarTop = videoControlsSeekBarBottom;
            audioControlsSeekBarBottom = audioControlsSeekBarTop + audioControlsSeekBarHeight;
            audioControlsSeekBarRight = audioControlsSeekBarWidth + paddingLeft;
            mAudioControlSeekBar.layout(audioControlsSeekBarLeft, audioControlsSeekBarTop, audioControlsSeekBarRight, audioControlsSeekBarBottom);
            Logger.v(LOG_TAG, "onLayout()\n" +
                    "audioControlsSeekBarWidth = " + audioControlsSeekBarWidth + "\n" +
                    "audioControlsSeekBarHeight = " + audioControlsSeekBarHeight + "\n" +
                    "audioControlsSeekBarLeft = " + audioControlsSeekBarLeft + "\n" +
                    "audioControlsSeekBarTop = " + audioControlsSeekBarTop + "\n" +
                    "audioControlsSeekBarRight = " + audioControlsSeekBarRight + "\n" +
                    "audioControlsSeekBarBottom = " + audioControlsSeekBarBottom
            );
        }
    }

    @Override
    public void updateStatus(VideoStatusMessage status) {
        if (null != mVideoStatusView) {
            mVideoStatusView.updateStatus(status);
        }
        if (null != mPlaybackControlsView) {
            mPlaybackControlsView.updateStatus(status);
        }
        if (null != mVideoControlSeekBar) {
            mVideoControlSeekBar.updateStatus(status);
        }
    }
}
