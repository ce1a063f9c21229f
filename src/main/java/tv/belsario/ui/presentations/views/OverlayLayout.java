/*
 * Serves as the base for overlay views: subclasses decide how a layout resource becomes content
 * and how it is shown, while this class only stores an optional dismissal listener that subclasses
 * read through getListener to report onOverlayDismissed.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

public abstract class OverlayLayout extends FrameLayout {

    private Listener listener;

    public OverlayLayout(Context context) {
        this(context, null);
    }

    public OverlayLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setContentView(@LayoutRes int layoutId);

    public abstract void showContentView();

    /**
     * Passing null clears the listener, so subclasses need to null-check getListener() before
     * calling it.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Nullable
    protected Listener getListener() {
        return listener;
    }

    public interface Listener {
        void onOverlayDismissed();
    }
}
