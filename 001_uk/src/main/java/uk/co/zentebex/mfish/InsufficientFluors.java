package uk.co.zentebex.mfish;

/**
 * Thrown when an image has more analysis planes than the M-FISH configuration has fluors.
 */
public class InsufficientFluors extends Exception {

  private static final long serialVersionUID = 1L;

  public InsufficientFluors() {
    super();
  }
}
