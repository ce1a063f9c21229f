package tv.belsario.api;

/**
 * Told when the mini cast bar shows or hides.
 */
public interface MiniCastBarVisibilityListener {

    void miniCastBarVisible();

    void miniCastBarHidden();
}
