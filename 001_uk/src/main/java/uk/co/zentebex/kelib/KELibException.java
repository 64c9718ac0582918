package uk.co.zentebex.kelib;

/**
 * Thrown when the karyotyping engine fails. Unchecked: the engine wrappers are called from code
 * that declares no exception.
 */
public class KELibException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public KELibException() {
    super();
  }

  public KELibException(String message) {
    super(message);
  }
}
