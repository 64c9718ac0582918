package uk.co.zentebex.kelib;

/**
 * Thrown when the engine fails on a Woolz object (boundary lists, polygons). Unchecked, like
 * KELibException.
 */
public class WoolzLibException extends KELibException {

  private static final long serialVersionUID = 1L;

  public WoolzLibException() {
    super();
  }

  public WoolzLibException(String message) {
    super(message);
  }
}
