package uk.co.zentebex.kelib;

/**
 * Thrown when the selection cannot be made a marker class.
 */
public class MarkerException extends KELibException {

  private static final long serialVersionUID = 1L;

  public MarkerException(String message) {
    super(message);
  }
}
