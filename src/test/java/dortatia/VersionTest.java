/*
 * Tests Version's string form and ordering: printing and parsing give back the same text, and
 * versions sort by their numbers, then the underscore part, then the dash identifier.
 */
package dortatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The version the splash screen and the socket "version" command print. */
class VersionTest {

  @Test
  void printsAndParsesTheSameForm() {
    assertEquals("3.4.12", new Version(3, 4, 12, 0).toString());
    for (String s : new String[] {"3.4.12", "1.6.0_02", "1.6.0-beta", "1.6.0_02-beta"}) {
      assertEquals(s, Version.valueOf(s).toString());
    }
    // "1.7" prints as "1.7.0", so an omitted third number is taken as zero.
    assertEquals("1.7.0", Version.valueOf("1.7").toString());
  }

  @Test
  void ordersByNumbersThenIdentifier() {
    String[] ascending = {"1.6.0", "1.6.0_02", "1.6.0_02-beta", "1.7", "3.4.12"};
    for (int i = 1; i < ascending.length; i++) {
      // compareTo takes the string directly, and each neighbouring pair is checked in both
      // directions. The message names the later entry when a check fails.
      assertTrue(Version.valueOf(ascending[i - 1]).compareTo(ascending[i]) < 0, ascending[i]);
      assertTrue(Version.valueOf(ascending[i]).compareTo(ascending[i - 1]) > 0, ascending[i]);
    }
    // Equal numbers with no identifier compare as 0, even when the third number was left out.
    assertEquals(0, Version.valueOf("1.7.0").compareTo("1.7"));
  }
}
