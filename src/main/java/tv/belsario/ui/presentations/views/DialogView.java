/*
 * Full-screen overlay dialog made of a dimmed background and a rounded content panel, into which a
 * caller's layout is inflated. The view starts transparent and fades in over 300 ms once content
 * is set. Tapping the dimmer fades it out, and the OverlayLayout listener is told only after that
 * fade ends.
 */
package tv.belsario.ui.presentations.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;

import androidx.annotation.Nullable;

import tv.belsario.R;

public class DialogView extends OverlayLayout {
    /**
     * Tapping it dismisses the dialog; its opacity is capped by its own alphaMax style attribute.
     */
    final DimmerLayer dimmerLayer;

    public DialogView(Context context) {
        this(context, null);
    }

    public DialogView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.vzb_view_dialog, this);

        dimmerLayer = findViewById(R.id.vzb_dialog_dimmer_layer);
        dimmerLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        //This is done because DimmerLayer allows to control the maximum alpha through xml attributes.
        dimmerLayer.setAlpha(1);

        // The whole dialog starts invisible so that animateIn can fade it from 0 to 1.
        setAlpha(0f);

        clipBackground();
    }

    @Override
    public void setContentView(int contentViewResId) {
        ViewGroup contentContainer = findViewById(R.id.vzb_dialog_content_container);
        // The layout is appended to the container, so a second call adds another layout beside the
        // first rather than replacing it.
        inflate(getContext(), contentViewResId, contentContainer);
        showContentView();
    }

    @Override
    public void showContentView() {
        animateIn();
    }

    private void dismiss() {
        animateOut(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is fetched when the fade ends, so the listener set at that moment
                // is the one notified; if it is null, nobody is told.
                Listener listener = getListener();
                if (null != listener) {
                    listener.onOverlayDismissed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void animateIn() {
        // ViewPropertyAnimator keeps its listener between animations, so clearing it stops a
        // dismiss listener left by an earlier fade-out from firing again when this fade-in ends.
        animate()
            .setDuration(300)
            .setListener(null)
            .alpha(1)
            .start();
    }

    private void animateOut(@Nullable Animator.AnimatorListener listener) {
        ViewPropertyAnimator animator = animate()
            .setDuration(300)
            .alpha(0);
        if (null != listener) {
            animator.setListener(listener);
        }
        animator.start();
    }

    private void clipBackground() {
        //21 is the first version of the SDK that supports elevation and clipping of views with the outline provider.
        if (Build.VERSION.SDK_INT >= 21) {
            View bottomSheetContentBackground = findViewById(R.id.vzb_dialog_content);
            bottomSheetContentBackground.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is computed from the panel's current size each time it is
                    // requested, so the 25-pixel corner radius holds at any size.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 25);
                }
            });
            bottomSheetContentBackground.setClipToOutline(true);
        }
    }
}
