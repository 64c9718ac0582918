/*
 * Checks that ReliableDate refuses a clock earlier than the last date it stored in user
 * preferences. For a later clock it returns the date and stores it. The preference and its node
 * are saved first and put back afterwards.
 */
package dortatia.security;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class ReliableDateTest {

  private static final long DAY = 24 * 60 * 60 * 1000L;

  @Test
  void clockBehindADateSeenIsRefused() throws Exception {
    // Read before the package node is fetched, since userNodeForPackage creates it. The finally
    // block removes the node only if the test made it.
    boolean nodeExisted = Preferences.userRoot().nodeExists("/dortatia/security");
    Preferences prefs = Preferences.userNodeForPackage(ReliableDate.class);
    String saved = prefs.get(ReliableDate.LAST_SEEN_KEY, null);
    try {
      // A stored date one day in the future makes the current clock look behind.
      prefs.putLong(ReliableDate.LAST_SEEN_KEY, System.currentTimeMillis() + DAY);
      assertThrows(ReliableDateException.class, ReliableDate::getReliableDate);

      // A clock ahead of the date seen is trusted, and its date is remembered.
      prefs.putLong(ReliableDate.LAST_SEEN_KEY, System.currentTimeMillis() - DAY);
      Date date = ReliableDate.getReliableDate();
      // The stored value is at least the returned time, so the date just given out is remembered.
      assertTrue(prefs.getLong(ReliableDate.LAST_SEEN_KEY, 0) >= date.getTime());
    } finally {
      if (saved != null)
        prefs.put(ReliableDate.LAST_SEEN_KEY, saved);
      else
        prefs.remove(ReliableDate.LAST_SEEN_KEY);
      if (!nodeExisted)
        prefs.removeNode();
      // Flushing writes the restored or removed entries to the backing store.
      Preferences.userRoot().flush();
    }
  }
}
