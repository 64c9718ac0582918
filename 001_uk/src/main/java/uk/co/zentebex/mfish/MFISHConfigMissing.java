package uk.co.zentebex.mfish;

/**
 * Thrown when an M-FISH analysis is asked for and no M-FISH configuration is set.
 */
public class MFISHConfigMissing extends Exception {

  private static final long serialVersionUID = 1L;

  public MFISHConfigMissing() {
    super();
  }
}
