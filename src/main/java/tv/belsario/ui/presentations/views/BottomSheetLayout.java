/*
 * Presents content in a hideable bottom sheet over a dimmer layer, with a header, a drag indicator
 * and a blur layer, all inflated from one layout. The sheet starts hidden; setContentView adds
 * content to the sheet's container and expands it shortly afterwards, and tapping the dimmer hides
 * it again. Every state change and slide is forwarded to the registered callbacks. Slides also
 * fade the dimmer and refresh the indicator and the blur layer, and reaching the hidden state
 * reports dismissal to the overlay listener.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;

public class BottomSheetLayout extends OverlayLayout {

    private BottomSheetBehavior bottomSheetBehavior;
    private DimmerLayer dimmerLayer;
    private View headerView;
    private DraggableIdentificationView draggableIdentificationView;
    private BlurLayer blurLayer;

    /**
     * Extra callbacks, notified in the order they were registered; one added twice is called
     * twice. A callback must not add or remove entries while it is being notified, or the loop
     * throws ConcurrentModificationException.
     */
    private final List<BottomSheetBehavior.BottomSheetCallback> bottomSheetCallbacks = new ArrayList<>();

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.vzb_bottom_sheet_layout, this);

        dimmerLayer = (DimmerLayer) findViewById(R.id.vzb_bottom_sheet_dimmer_layer);
        // Hiding the sheet here also fires the dismissal listener, through the state callback.
        dimmerLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        headerView = findViewById(R.id.vzb_bottom_sheet_header);

        draggableIdentificationView = (DraggableIdentificationView) findViewById(R.id.vzb_bottom_sheet_draggable_indicator);
        blurLayer = (BlurLayer) findViewById(R.id.vzb_bottom_sheet_content_blur_layer);

        clipBackground();

        setupBottomSheetBehavior();
    }

    @Override
    public void setContentView(@LayoutRes int layout) {
        // With no parent given, the inflated root's layout_* attributes are not applied; addView
        // gives it the container's default layout parameters instead.
        View content = inflate(getContext(), layout, null);
        ViewGroup container = (ViewGroup) findViewById(R.id.vzb_bottom_sheet_content_container);
        container.addView(content);

        showContentView();
    }

    @Override
    public void showContentView() {
        // The expansion runs from the view's message queue 100 ms later instead of immediately; if
        // the view is not yet attached, the runnable waits until it is.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }, 100);
    }

    private void setupBottomSheetBehavior() {
        View bottomSheet = findViewById(R.id.vzb_bottom_sheet_bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // setBottomSheetCallback replaces any callback already on the behavior, so other listeners
        // must register through addBottomSheetCallback on this class.
        bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(false);
        // setHideable(true) has to come first for the hidden state to be accepted.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @NonNull
    public BottomSheetBehavior getBottomSheetBehavior() {
        return bottomSheetBehavior;
    }

    public void addBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        bottomSheetCallbacks.add(callback);
    }

    public void removeBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        bottomSheetCallbacks.remove(callback);
    }

    private void notifyOnStateChanged(@NonNull View bottomSheet, int newState) {
        for (BottomSheetBehavior.BottomSheetCallback bottomSheetCallback : bottomSheetCallbacks) {
            bottomSheetCallback.onStateChanged(bottomSheet, newState);
        }
    }

    private void notifyOnSlide(@NonNull View bottomSheet, float slideOffset) {
        for (BottomSheetBehavior.BottomSheetCallback bottomSheetCallback : bottomSheetCallbacks) {
            bottomSheetCallback.onSlide(bottomSheet, slideOffset);
        }
    }

    /**
     * Because this is a field initializer, it already exists when the constructor body calls
     * setupBottomSheetBehavior after super returns.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            notifyOnStateChanged(bottomSheet, newState);
            // Registered callbacks hear the change before the overlay listener is told of the
            // dismissal.
            if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                Listener listener = getListener();
                if (null != listener) {
                    listener.onOverlayDismissed();
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            setDimmerLayerAlphaWithOffset(slideOffset);
            draggableIdentificationView.refresh();
            blurLayer.refresh();

            notifyOnSlide(bottomSheet, slideOffset);
        }
    };

    public View getHeaderView() {
        return headerView;
    }

    private void clipBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View bottomSheetContentBackground = findViewById(R.id.vzb_bottom_sheet_content);
            bottomSheetContentBackground.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The rectangle extends 35 px below the view, so only the top two corners show
                    // the 35 px rounding.
                    outline.setRoundRect(0, 0, view.getWidth(), (int) (view.getHeight() + 35.0f), 35.0f);
                }
            });
            // Outline clipping exists only from Lollipop, so older devices keep square corners.
            bottomSheetContentBackground.setClipToOutline(true);
        }
    }

    private void setDimmerLayerAlphaWithOffset(float slideOffset) {
        // BottomSheetBehavior reports offsets from -1 (hidden) through 0 (collapsed) to 1
        // (expanded). At 0 and above the dimmer stays at its maximum; below 0 it fades linearly,
        // so a maximum of 0.6 at offset -0.5 gives 0.3.
        float alpha = dimmerLayer.getAlphaMax();
        if (slideOffset < 0) {
            alpha = alpha * (slideOffset + 1);
        }
        dimmerLayer.setAlpha(alpha);
    }

}
