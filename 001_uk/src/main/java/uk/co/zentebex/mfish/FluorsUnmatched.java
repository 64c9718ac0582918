package uk.co.zentebex.mfish;

import java.util.List;

/**
 * Thrown when image planes cannot be matched by name to a fluor of the M-FISH configuration.
 */
public class FluorsUnmatched extends Exception {

  private static final long serialVersionUID = 1L;

  public FluorsUnmatched(List<Integer> unallocatedPlanes) {
    super("planes without a fluor: " + unallocatedPlanes);
  }
}
