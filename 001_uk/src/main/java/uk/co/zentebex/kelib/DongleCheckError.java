/*
 * Checked exception with no message or cause; callers must declare or catch it.
 */
package uk.co.zentebex.kelib;

public class DongleCheckError extends Exception {

  public DongleCheckError() {
    super();
  }

}
