package dortatia.security;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The current date, checked against the latest date this user's programs have already seen, so
 * that a system clock set back (for example to stretch a licence) is noticed. Works offline: the
 * latest date seen is kept in the user's Java Preferences, node "/dortatia/security", key
 * {@link #LAST_SEEN_KEY}.
 */
public class ReliableDate
{
    private static final String CLASS_NAME = "ReliableDate";
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /** Milliseconds since the epoch of the latest system time seen. */
    static final String LAST_SEEN_KEY = "lastSeen";

    /**
     * How far the clock may lie behind the latest date seen before it is refused; small
     * corrections such as a time server's adjustment are allowed.
     */
    static final long TOLERANCE = 60 * 60 * 1000L;

    static final Preferences prefs = Preferences.userNodeForPackage(ReliableDate.class);

    /**
     * @return the current system date, once it is found to be no earlier than the latest date
     *         already seen (less {@link #TOLERANCE}); the latest date seen moves on to it
     * @throws ReliableDateException if the system clock is behind a date already seen
     */
    public static Date getReliableDate() throws ReliableDateException
    {
        final long now = System.currentTimeMillis();
        final long lastSeen = prefs.getLong(LAST_SEEN_KEY, 0L);

        if (now + TOLERANCE < lastSeen) {
            throw new ReliableDateException(String.format("System time %s is before %s already seen", new Date(now), new Date(lastSeen)));
        }

        if (now > lastSeen) {
            prefs.putLong(LAST_SEEN_KEY, now);
            try {
                prefs.flush();
            } catch (final BackingStoreException e) {
                logger.log(Level.WARNING, "Cannot store the date seen", e);
            }
        }

        return new Date(now);
    }
}
