package tv.belsario.api;

import tv.belsario.api.session.BelsarioScreen;

/**
 * Host callback of a BelsarioRequest: where the requested video ended up playing.
 */
public interface RequestCallback {

    /**
     * The video was not played on a TV; the app plays it on the phone.
     */
    void doPlayOnPhone(BelsarioStatus status);

    /**
     * The video started on the given TV.
     */
    void didPlayOnTV(BelsarioScreen screen);
}
