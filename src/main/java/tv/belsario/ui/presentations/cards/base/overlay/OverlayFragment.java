/*
 * Card fragment that inflates a fixed overlay layout and forwards the overlay's dismissal to
 * dismiss(). Subclasses place their own layout inside the overlay with setContentView. The action
 * bar is hidden when the view is created, and the overlay listener is cleared on destroy.
 */
package tv.belsario.ui.presentations.cards.base.overlay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.OverlayLayout;

public class OverlayFragment<CONTROLLER extends BaseCardViewController> extends BaseFragment<CONTROLLER>
implements OverlayLayout.Listener {

    private OverlayLayout overlayLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // NOTE: Not calling the super
        return inflater.inflate(R.layout.vzb_fragment_overlay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Hides a showing action bar before any content appears.
        enableActionBar(false);
        super.onViewCreated(view, savedInstanceState);

        overlayLayout = (OverlayLayout) view.findViewById(R.id.vzb_overlay_layout);
        // If the layout lacks the overlay view, overlayLayout stays null and setContentView does
        // nothing.
        if (null != overlayLayout) {
            overlayLayout.setTag("overlay_layout");
            overlayLayout.setListener(this);
        }
    }

    @Override
    public void onDestroy() {
        if (null != overlayLayout) {
            // Clears the listener before super.onDestroy notifies the controller, so the layout no
            // longer calls back into this fragment.
            overlayLayout.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onOverlayDismissed() {
        dismiss();
    }

    // Protected methods

    protected void setContentView(@LayoutRes int layoutResID) {
        if (null != overlayLayout) {
            overlayLayout.setContentView(layoutResID);
        }
    }
}
