/*
 * Horizontal bar holding a confirm button and a cancel button that split the available width
 * evenly. Both buttons are created and added in the constructor with their own style attributes
 * and ids. setLayoutOption then chooses between showing only confirm or showing both, and the
 * getters hand the buttons to callers so they can attach text and click handlers.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.R;

public class ActionControlsView extends LinearLayoutCompat {

    /**
     * Shows only the confirm button and hides the cancel button.
     */
    public static final int LAYOUT_OPTION_CONFIRM_ACTION = 0;

    /**
     * Shows both the confirm and the cancel button side by side.
     */
    public static final int LAYOUT_OPTION_CONFIRM_AND_CANCEL_ACTION = 1;

    final BelsarioButton confirmActionButton;

    final BelsarioButton cancelActionButton;

    public ActionControlsView(Context context) {
        this(context, null);
    }

    public ActionControlsView(Context context, @Nullable AttributeSet attrs) {
        // Falls back to the theme attribute for this view's style when none is given.
        this(context, attrs, R.attr.vzb_overlayActionsControlsView);
    }

    public ActionControlsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);

        // Passing a null AttributeSet means the button's look comes only from the style attribute
        // given here.
        confirmActionButton =
                new BelsarioButton(context, null, R.attr.vzb_overlayCallToActionButtonStyle);
        confirmActionButton.setId(R.id.vzb_actionControls_confirm);
        // Zero width with weight 1 gives each visible button an equal share of the row; with
        // cancel GONE, confirm takes the whole width.
        addView(confirmActionButton,
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        cancelActionButton =
                new BelsarioButton(context, null, R.attr.vzb_overlayCallToActionButtonCancelStyle);
        cancelActionButton.setId(R.id.vzb_actionControls_cancel);
        addView(cancelActionButton,
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    }

    public void setLayoutOption(@LayoutOption int option) {

        // Any value other than the two constants leaves both visibilities unchanged.
        if (LAYOUT_OPTION_CONFIRM_ACTION == option) {
            confirmActionButton.setVisibility(View.VISIBLE);
            cancelActionButton.setVisibility(View.GONE);
        } else if (LAYOUT_OPTION_CONFIRM_AND_CANCEL_ACTION == option) {
            confirmActionButton.setVisibility(View.VISIBLE);
            cancelActionButton.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    public Button getConfirmActionButton() {
        // Declared as Button, but the object returned is the BelsarioButton created in the
        // constructor.
        return confirmActionButton;
    }

    @NonNull
    public BelsarioButton getCancelActionButton() {
        return cancelActionButton;
    }

    /**
     * Lint uses this to flag callers of setLayoutOption that pass other ints; with SOURCE
     * retention the check does not exist at runtime.
     */
    @IntDef({
            LAYOUT_OPTION_CONFIRM_ACTION,
            LAYOUT_OPTION_CONFIRM_AND_CANCEL_ACTION
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayoutOption {
    }
}
