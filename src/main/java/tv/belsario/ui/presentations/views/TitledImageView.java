package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.DrawableCompat;

import tv.belsario.R;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Displays Title, Optional-Subtitle and an Image in that order
 */
public class TitledImageView extends FrameLayout {
    public static final String LOG_TAG = "TitledImageView";

    private BelsarioTextView mTitle;

    /**
     * Optional subtitle, collapsed to zero height when empty
     */
    private BelsarioTextView mSubtitle;

    /**
     * Image we always show
     */
    private BelsarioImageView mImage;

    /**
     * Container image to stack the image
     */
    private RelativeLayout mImageContainer;

    /**
     * Default image resource id
     */
    int backupImageDrawableResId;
    int backupImageTintColor;
    boolean hasBackupImageTint;
    float backupImageAlpha;
    
    int mImageContainerHeight;
    int mImageContainerWidth;

    boolean mLayoutUpdated;

    public TitledImageView(Context context) {
        this(context, null);
    }

    public TitledImageView(Context context, AttributeSet attrs){
        this(context, attrs, R.attr.vzb_titledImageViewStyle);
    }

    public TitledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, R.attr.vzb_titledImageViewStyle, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        // Inflate layout
        LayoutInflater.from(context).inflate(R.layout.vzb_view_titled_image, this);

        // Keep handles to the child views
        mTitle =  findViewById(R.id.titledimage_title);
        mSubtitle = findViewById(R.id.titledimage_subtitle);
        // The subtitle starts collapsed to zero height rather than GONE. setSubTitle() restores
        // WRAP_CONTENT when it gets text.
        mSubtitle.getLayoutParams().height = 0;

        mImage = findViewById(R.id.titledimage_image);
        mImageContainer = findViewById(R.id.titledimage_container);

        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);

        initDefaultPosterImage();

        if (isInEditMode()) {
            showInEditMode();
        }
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        final Resources.Theme theme = context.getTheme();

        // Load and apply attributes
        TypedArray attributes = theme.obtainStyledAttributes(
                attrs,
                R.styleable.VZBTitledImageView,
                defStyleAttr,
                defStyleRes);

        // Backup image drawable
        // Fetch attributes set on the layout
        backupImageDrawableResId = -1;
        backupImageDrawableResId = attributes.getResourceId(
                R.styleable.VZBTitledImageView_vzb_defaultImageDrawable,
                backupImageDrawableResId);

        // Fetch attributes set on the layout
        backupImageTintColor = -1;
        backupImageTintColor = attributes.getColor(
                R.styleable.VZBTitledImageView_vzb_defaultImageDrawableTint,
                backupImageTintColor);
        hasBackupImageTint = attributes.hasValue(
                R.styleable.VZBTitledImageView_vzb_defaultImageDrawableTint);

        // Fetch attributes set on the layout
        backupImageAlpha = -1;
        backupImageAlpha = attributes.getFloat(
                R.styleable.VZBTitledImageView_vzb_defaultImageDrawableAlpha,
                backupImageAlpha);

        // Once done, recycle it.
        attributes.recycle();
    }


    private void initDefaultPosterImage() {
        // -1 is the "not set" marker for the drawable and alpha backup attributes, because it is
        // the fallback passed to each getter. The tint is tracked by hasBackupImageTint.
        if (backupImageDrawableResId != -1) {
            // Backup image
            Drawable mBackupImage = DrawableCompat.wrap(
                    getResources().getDrawable(backupImageDrawableResId)
            ).mutate();
            if (hasBackupImageTint) {
                DrawableCompat.setTint(mBackupImage, backupImageTintColor);
            }
            if (backupImageAlpha != -1) {
                // The attribute is a 0..1 fraction scaled to the 0..255 drawable range. For
                // example, 0.5 gives (int) 127.5 = 127.
                mBackupImage.setAlpha((int) (255 * backupImageAlpha));
            }
            mImage.setImageDrawable(mBackupImage);
            // The image currently displayed is the backupImage
            mImage.setTag(getResources().getString(backupImageDrawableResId));
        }
    }

    private void showInEditMode() {
        mTitle.setText("Star Wars");
        mTitle.setBackgroundColor(Color.parseColor("#63C675"));
        setSubTitle("Rogue Squadron");
        mSubtitle.setBackgroundColor(Color.parseColor("#C64E52"));
        mImage.setBackgroundColor(Color.parseColor("#2379C6"));
    }
//------------------------------------------------------------------------------
// Public APIs
//------------------------------------------------------------------------------

    /**
     * Set Title
     * @param text title message
     */
    public void setTitle(final String text){
        if (null == mTitle) return;

        mLayoutUpdated = false;
        mTitle.setText(text);
    }

    /**
     * Set SubTitle and hide if sub title is empty or null
     * @param text message to show in subtitle
     */
    public void setSubTitle(final String text){
        if (null == mSubtitle) return;

        mLayoutUpdated = false;
        if(null == text || text.isEmpty()){
            // An empty subtitle collapses by height only. Its old text and visibility are left as
            // they were.
            mSubtitle.getLayoutParams().height = 0;
            mSubtitle.requestLayout();
        } else{
            mSubtitle.setVisibility(VISIBLE);
            mSubtitle.setText(text);
            mSubtitle.getLayoutParams().height =
                    ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Load image from the specified URL
     * Set width and height once image is loaded
     * @param url URL being loaded
     */
    public void loadImageURL(final String url){

        // An empty URL is ignored and the current image, possibly the backup, stays.
        if(null == mImage || TextUtils.isEmpty(url)){
            return;
        }

        mImage.setImageUrl(url, new ICommandCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                mLayoutUpdated = false;
                // The image height returns to WRAP_CONTENT so the next measure pass picks up the
                // bitmap's size and resizes the container.
                mImage.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                mImage.setImageBitmap(bitmap);
                mImage.setTag(url);
            }

            @Override
            public void onFailure(BelsarioError e) {

            }
        });
    }

    /**
     * Stack a view on top of image
     * @param view being stacked
     */
    public void stackViewOnImage(final View view){
        ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        // Keeps the view's own size if it already has layout params, otherwise WRAP_CONTENT. Only
        // the positioning rules below are replaced.
        int viewWidth = (null != viewParams) ? viewParams.width : RelativeLayout.LayoutParams.WRAP_CONTENT;
        int viewHeight = (null != viewParams) ? viewParams.height : RelativeLayout.LayoutParams.WRAP_CONTENT;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);

        // Check if the view supplied has some parameters that we can use
        // Position it on the ImageView like we want
         params.addRule(RelativeLayout.ALIGN_TOP, mImage.getId());
         params.addRule(RelativeLayout.ALIGN_RIGHT, mImage.getId());
         params.addRule(RelativeLayout.ALIGN_BOTTOM, mImage.getId());
         params.addRule(RelativeLayout.ALIGN_LEFT, mImage.getId());

        stackViewOnImage(view, params);
    }

    /**
     * Stack a view to the right bottom corner
     * @param view being stacked
     */
    public void stackViewOnImageBottomRight(final View view){
        // Default size is 56x56 dp

        int iconViewHeightPx = (int)  TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                56,
                getResources().getDisplayMetrics());
        // 56 dp converted to pixels for this display. At density 2.0 this gives 112 px. Used only
        // when the view has no layout params.
        int widthIconViewPx = (int)  TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                56,
                getResources().getDisplayMetrics());

        ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        int viewWidth = (null != viewParams) ? viewParams.width : widthIconViewPx;
        int viewHeight = (null != viewParams) ? viewParams.height : iconViewHeightPx;

        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(viewWidth, viewHeight);

        // Check if the view supplied has some parameters that we can use
        // Position it on the ImageView like we want
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        stackViewOnImage(view, params);
    }

    private void stackViewOnImage(final View view, final RelativeLayout.LayoutParams params){
        mLayoutUpdated = false;
        // Views are added on top of earlier children, so the most recently stacked view draws
        // last.
        mImageContainer.addView(view, params);
    }

    /**
     * Modify onMeasure to make Image fill the designated space
     * @param widthMeasureSpec Layout should receive
     * @param heightMeasureSpec Layout should receive
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Logger.v(LOG_TAG,
                String.format("onMeasure() ImageView %d x %d",
                        mImage.getMeasuredHeight(),
                        mImage.getMeasuredWidth()));

        // Measure the image has finished
        // Make the container be the same size as the image
        // Take the measured size of image and assign it to container
        if (mImage.getDrawable() != null && mImage.getMeasuredHeight()>0) {
            mImageContainerHeight = mImage.getMeasuredHeight();
            // Keeps the drawable's aspect ratio at the measured height. For example, a 300x200
            // drawable measured 400 px tall gives a width of 300*400/200 = 600 px. Integer
            // division truncates.
            mImageContainerWidth = (mImage.getDrawable().getIntrinsicWidth() * mImage.getMeasuredHeight())
                    / mImage.getDrawable().getIntrinsicHeight();
            Logger.v(LOG_TAG,
                    String.format("onMeasure() Image container width = %d",
                            mImageContainerWidth));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Logger.v(LOG_TAG,
                String.format("onLayout() Measured container %d x %d",
                        mImageContainerHeight,
                        mImageContainerWidth));

        // While layout, take the measured size of image and assign it to container
        mImageContainer.getLayoutParams().height = mImageContainerHeight;
        mImageContainer.getLayoutParams().width = mImageContainerWidth;

        // Calling requestLayout() from inside onLayout() would schedule another layout pass that
        // lands here again. The flag allows one relayout per change, and every setter clears it so
        // the next pass pushes the new container size.
        if (!mLayoutUpdated) {
            mLayoutUpdated = true;
            // Request layout of image container
            mImageContainer.requestLayout();
        }
    }
}
