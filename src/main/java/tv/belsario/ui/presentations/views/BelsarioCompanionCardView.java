/*
 * Shows a companion banner for an ad, driven by repeated update calls that carry an AdStatus. The
 * first update after construction or after clear resets the card and starts an async image fetch.
 * When the bitmap arrives the card becomes clickable, and a later update slides it in once the
 * image is present and the position is above 1. While visible, each update rewrites the
 * remaining-time label. The two flags alternate so the banner is fetched once per cycle and the
 * slide-out runs once per clear.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import tv.belsario.R;
import tv.belsario.model.controllers.services.sync.messages.AdStatus;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

public class BelsarioCompanionCardView extends FrameLayout {
    private static final String LOG_TAG = BelsarioCompanionCardView.class.getSimpleName();
    BelsarioImageView mCompanionImageView;
    BelsarioTextView mCompanionTextView;

    /**
     * True when the next update must start a fresh banner; only clear sets it again, so repeated
     * updates for the same cycle don't refetch the image.
     */
    boolean mShouldSetBanner = true;
    /**
     * True once a banner has been started, so clear animates out only the first time after each
     * update cycle.
     */
    boolean mShouldClear = true;

    public BelsarioCompanionCardView(Context context) {
        super(context);
        init();
    }

    public BelsarioCompanionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsarioCompanionCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public BelsarioCompanionCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.vzb_view_companion_card, this);
        mCompanionImageView = findViewById(R.id.companion_image);
        mCompanionTextView = findViewById(R.id.companion_text);
    }

    public void update(AdStatus adStatus) {
        if(mShouldSetBanner) {
            mShouldSetBanner = false;
            mShouldClear = true;
            // Dropping the old drawable and listener first keeps shouldShowView from showing the
            // previous image and stops clicks going to the previous target until the new fetch
            // succeeds.
            mCompanionImageView.setImageDrawable(null);
            setOnClickListener(null);
            setImageAndClickThrough(adStatus);
        }
        if(shouldShowView(adStatus)) {
            show();
        }
        if(getVisibility() == VISIBLE) {
            // Remaining time is duration minus position; for example 30 and 12 give 18, which
            // StringUtils formats for display.
            mCompanionTextView.setText("Ad: " + StringUtils.getDisplayTimeText(adStatus.mDuration - adStatus.mPosition));
        }
    }

    public void clear() {
        Logger.v(LOG_TAG, "Clearing companion card");
        if(mShouldClear) {
            mShouldClear = false;
            mShouldSetBanner = true;
            animateOut();
        }
        // Visibility becomes GONE on every call, even when the flags show no banner was started.
        setVisibility(GONE);
    }

    private void setImageAndClickThrough(final AdStatus adStatus) {
        if(isCompanionDataAvailable(adStatus)) {
            Logger.v(LOG_TAG, "Fetching companion card");
            UiUtils.getImageAsync(adStatus.mCompanionImageURL, new ICommandCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    Logger.v(LOG_TAG, "Companion card fetched");
                    mCompanionImageView.setImageBitmap(bitmap);
                    // The click-through is attached only after the image loads, so a card without
                    // an image has no listener.
                    setClickListener(adStatus);
                }

                @Override
                public void onFailure(BelsarioError error) {
                }
            });
        } else {
            Logger.v(LOG_TAG, "Companion card not available");
        }
    }

    private void setClickListener(final AdStatus adStatus) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW on the click URL lets the system pick a handler for it, such as a
                // browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adStatus.mCompanionClickURL));
                getContext().startActivity(browserIntent);
            }
        });
    }

    private void show() {
        Logger.v(LOG_TAG, "showing companion card");
        setVisibility(VISIBLE);
        animateIn();
    }

    private boolean isCompanionDataAvailable(AdStatus adStatus) {
        Logger.v(LOG_TAG, adStatus.toString());
        // A URL counts as missing when it is null, empty or the literal "UNKNOWN". In those cases
        // no fetch runs, so the drawable stays null and shouldShowView can't pass.
        return adStatus.mCompanionImageURL != null && !adStatus.mCompanionImageURL.isEmpty()
                                                   && !adStatus.mCompanionImageURL.equals("UNKNOWN");
    }

    private boolean shouldShowView(AdStatus adStatus) {
        // All three must hold: the card is currently GONE, the async image has arrived, and the
        // position is above 1. An update at position 1 or less leaves the card hidden.
        return getVisibility() == GONE && mCompanionImageView.getDrawable() != null && adStatus.mPosition > 1;
    }

    private void animateIn() {
        Animation slide_in = AnimationUtils.loadAnimation(getContext(), R.anim.vzb_slide_in_bottom);
        slide_in.setDuration(500);
        this.startAnimation(slide_in);
    }

    private void animateOut() {
        Animation slide_out = AnimationUtils.loadAnimation(getContext(), R.anim.vzb_slide_out_bottom);
        slide_out.setDuration(300);
        this.startAnimation(slide_out);
    }
}
