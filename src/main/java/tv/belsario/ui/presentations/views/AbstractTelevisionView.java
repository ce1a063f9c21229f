/*
 * Base frame layout for a television tile, which subclasses fill in with a poster image, an icon
 * and a connection-state look. Callers change the look through setUiState, which records the new
 * State in the shared state field and then calls the matching abstract hook, so each subclass only
 * has to supply the four per-state methods and the image and icon setters.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;

import tv.belsario.utils.ICommandCallback;

/**
 * Defines the contract to identify and represent a Television in Belsario UI
 *
 * */
public abstract class AbstractTelevisionView extends FrameLayout {

    /**
     * Opacity on a 0 to 1 scale for the Belsario icon overlay, made available to subclasses.
     */
    protected final float BELSARIO_ICON_OVERLAY_ALPHA = 0.65f;

    /**
     * The UI states a television tile can show; setUiState maps each one to exactly one protected
     * hook below.
     */
    public enum State {
        CONNECTED,
        CONNECTING_TO_DEVICE,
        DEFAULT,
        POWERING_ON_DEVICE
    }

    /**
     * Starts at DEFAULT, but no hook runs until setUiState is first called, so a subclass must
     * draw its own initial look.
     */
    protected State state = State.DEFAULT;

    public AbstractTelevisionView(Context context) {
        super(context);
    }

    public AbstractTelevisionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractTelevisionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This four-argument FrameLayout constructor exists only from Lollipop, so callers must check
     * the API level before using it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractTelevisionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void setTelevisionPosterImage(String imageUrl);

    public abstract void setTelevisionPosterImage(String imageUrl, ICommandCallback<Boolean> callback);

    public abstract void setTelevisionPosterImage(Drawable drawable);

    public abstract void setTelevisionIcon(Drawable drawable);

    public abstract void setTelevisionIcon(Drawable drawable, @ColorRes int color);

    public abstract void setTelevisionIcon(Drawable drawable, @ColorRes int color, float alpha);

    public abstract void setBelsarioIconAsOverlay();

    /**
     * Sets the view to reflect the UI state
     * @param state the new UI state
     */
    public void setUiState(State state) {
        // The field is updated before the hook runs, so a hook that reads state already sees the
        // new value.
        this.state = state;
        switch (state) {
            case CONNECTED:
                setConnectedToDeviceState();
                break;
            case CONNECTING_TO_DEVICE:
                setConnectingToDeviceState();
                break;
            case DEFAULT:
                setDefaultState();
                break;
            case POWERING_ON_DEVICE:
                setPoweringOnState();
                break;
            // Unreachable with the four current constants; it falls back to the default look if
            // the enum grows without a matching case.
            default:
                setDefaultState();
                break;
        }
    }

    protected abstract void setConnectingToDeviceState();

    protected abstract void setConnectedToDeviceState();

    protected abstract void setDefaultState();

    protected abstract void setPoweringOnState();
}
