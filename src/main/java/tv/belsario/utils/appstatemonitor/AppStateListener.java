package tv.belsario.utils.appstatemonitor;

/**
 * Hears when the host app comes to the foreground or goes to the background.
 */
public interface AppStateListener {

    void onForeground();

    void onBackground();
}
