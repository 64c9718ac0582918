package uk.co.zentebex.kelib;

import java.awt.Point;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.zentebex.util.CallMonitor;

/*****
 * JKELib
 *
 */
public class JKELib {
  /*
   * Statics
   */
  private static final Logger logger       = Logger.getLogger(JKELib.class.getName());

  private static final String kLibraryName = "KELib";
  
  /**
   * Outcome of the one-time load in Init.
   */
  public enum LibraryLoadState {
    unloaded,
    loaded,
    failedToLoad
  }

  private static LibraryLoadState sharedLibraryState = LibraryLoadState.unloaded;
  
  // Set debug true to report calls
  private static final boolean debug = false;

  // A "call monitor" which reports method calls and returns if debugging
  private static final CallMonitor callMonitor = CallMonitor.getInstance();
  
  // Monitor a call if debug is true
  private static void monitor(String methodName, Object... args) {
    // debug is a compile-time false, so callMonitor is never called unless it is changed here.
    if (debug) {
      callMonitor.monitor(JKELib.class, methodName, args);
    }
  }
  
  // Monitor a call if debug is true
  private static void monitorReturn(Object retVal) {
    if (debug) {
      callMonitor.monitorReturn(retVal);
    }
  }
  
  private static native String InitialiseKElib();

  /**
   * Load the library (only once).
   */
  public static LibraryLoadState Init() {

    // Only the first call tries to load; every later call returns the cached state, so a failed
    // load is never retried.
    if (sharedLibraryState == LibraryLoadState.unloaded) {
      // Marked failed before the attempt so that any caught exception leaves this state in place.
      sharedLibraryState = LibraryLoadState.failedToLoad;
      try {
        logger.log(Level.INFO, "Loading {0}", kLibraryName);
        // Load the native library
        System.loadLibrary(kLibraryName);
        // Set as soon as linking succeeds; if InitialiseKElib then throws, the error is logged but
        // the state stays loaded.
        sharedLibraryState = LibraryLoadState.loaded;
        logger.log(Level.INFO, "Loaded {0}", kLibraryName);
        String version = InitialiseKElib();
        logger.log(Level.INFO, "Initialised {0} -> {1}", new Object[]{kLibraryName, version});
      }
      catch (Exception | UnsatisfiedLinkError e) {
        logger.log(Level.SEVERE, ("UnsatisfiedLinkError: failed to load:" + kLibraryName), e);
        e.printStackTrace(System.err);
      }
    }
    return sharedLibraryState;
  }

  /**
   * JPrintln
   */
  public static void JPrintln(String str) {
    // FINER, so these messages stay hidden at the default INFO logging level.
    logger.log(Level.FINER, "[KEL] {0}", str);
  }

  /**
   * Log entry into the named section
   */
  public static void JLoginto(String str) {
    logger.log(Level.FINER, "[KEL] >{0}", str);
  }

  /**
   * Log exit from the named section
   */
  public static void JLogoutof(String str) {
    logger.log(Level.FINER, "[KEL] <{0}", str);
  }

  /**
   * Automatic registration of two images
   */
  public static Point autoRegisterImages(JWlzRectangularImage wlzIm1, JWlzRectangularImage wlzIm2, Point offset2from1, boolean invertImageSense) {
    monitor("autoRegisterImages", wlzIm1, wlzIm2, offset2from1, invertImageSense);
    // The native result is returned unchanged.
    Point p = native_autoRegisterImages(wlzIm1, wlzIm2, offset2from1, invertImageSense);
    monitorReturn(p);
    return p;
  }

  private static native Point native_autoRegisterImages(JWlzRectangularImage wlzIm1, JWlzRectangularImage wlzIm2, Point offset2from1, boolean invertImageSense);

}
