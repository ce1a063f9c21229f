/*
 * Stores the time each card was last shown as epoch milliseconds in BelsarioStorage, keyed by the
 * card's enum name, and stamps the ANY key on every show so callers can ask how long ago any card
 * appeared. The query methods read those keys back and turn the gap to the current time into a
 * yes/no answer, whole hours or whole days, returning a fixed large count when nothing is
 * recorded. A flag held in memory tracks whether any card was logged since this object was
 * created.
 */
package tv.belsario.ui.stack;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Date;

import tv.belsario.model.session.BelsarioStorage;

/**
 * Records when each card was last shown, as epoch milliseconds in BelsarioStorage keyed by the
 * card's enum name.
 */
public class CardStatManager {

    /**
     * Returned when no time is recorded; 876000 equals 36500 × 24, so it matches the day constant
     * below.
     */
    private static final int REALLY_LONG_TIME_IN_HOURS = 876000;
    private static final int REALLY_LONG_TIME_IN_DAYS = 36500;

    /**
     * Set only by logCardShown; reset() touches storage only and leaves this flag as it is.
     */
    public boolean hasAnyCardBeenShownInThisSession = false;

    public void logCardShown(@NonNull Card card) {
        if (null != card) {
            hasAnyCardBeenShownInThisSession = true;
            // A null card writes nothing and leaves the session flag unchanged; otherwise ANY is
            // refreshed along with the card's own key.
            BelsarioStorage.putLong(Card.ANY.name(), new Date().getTime());
            BelsarioStorage.putLong(card.name(), new Date().getTime());
        }
    }

    public boolean hasCardBeenShown(@NonNull Card card) {
        long value = BelsarioStorage.getLong(card.name());
        if (value > 0) {
            return true;
        }
        return false;
    }

    public long hoursSinceCardShown(@NonNull Card card) {
        if (null == card) {
            return REALLY_LONG_TIME_IN_HOURS;
        }
        long timeSaved = BelsarioStorage.getLong(card.name());
        if (timeSaved == 0) {
            return REALLY_LONG_TIME_IN_HOURS;
        }
        long timeInterval = new Date().getTime() - timeSaved;
        // Integer division truncates: 9,000,000 ms elapsed gives 9,000,000 / 3,600,000 = 2 hours.
        // A clock set back before the saved time yields a negative count.
        return timeInterval / (60 * 60 * 1000);
    }

    public long daysSinceCardShown(@NonNull Card card) {
        if (null == card) {
            return REALLY_LONG_TIME_IN_DAYS;
        }
        long timeSaved = BelsarioStorage.getLong(card.name());
        if (timeSaved == 0) {
            return REALLY_LONG_TIME_IN_DAYS;
        }
        long timeInterval = new Date().getTime() - timeSaved;
        return timeInterval / (24 * 60 * 60 * 1000);
    }

    @VisibleForTesting
    public void reset() {
        // Removes the ANY key and the ten per-card keys that logCardShown writes for these cards.
        BelsarioStorage.removeKey(Card.ANY.name());
        BelsarioStorage.removeKey(Card.CAST_INTRODUCTION.name());
        BelsarioStorage.removeKey(Card.SMART_INSTALL.name());
        BelsarioStorage.removeKey(Card.FINDING_DEVICE.name());
        BelsarioStorage.removeKey(Card.DEVICE_SELECTION.name());
        BelsarioStorage.removeKey(Card.PAIRING.name());
        BelsarioStorage.removeKey(Card.MANUAL_APP_INSTALL.name());
        BelsarioStorage.removeKey(Card.APP_INSTALL.name());
        BelsarioStorage.removeKey(Card.DEVICE_STATUS.name());
        BelsarioStorage.removeKey(Card.PLAYER.name());
        BelsarioStorage.removeKey(Card.UNEXTENDED_PLAYER.name());
    }
}
