package uk.co.zentebex.mfish;

/**
 * Thrown when two image planes are matched to the same M-FISH fluor.
 */
public class FluorMapClash extends Exception {

  private static final long serialVersionUID = 1L;

  public FluorMapClash() {
    super();
  }
}
