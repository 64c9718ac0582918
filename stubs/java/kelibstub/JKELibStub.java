package kelibstub;

import java.awt.Point;

import uk.co.zentebex.kelib.JWlzRectangularImage;

/**
 * Stand-in for the native methods of uk.co.zentebex.kelib.JKELib, the entry points of KELib (the
 * vendor's native karyotyping engine, not available). stubs/kelib/JKELib.c forwards each here.
 */
public final class JKELibStub {

  private JKELibStub() {
  }

  public static String InitialiseKElib() {
    return "KELib stand-in (stubs/kelib, stubs/java/kelibstub)";
  }

  /** No search yet: the offset given is kept. */
  public static Point native_autoRegisterImages(JWlzRectangularImage im1, JWlzRectangularImage im2,
      Point offset2from1, boolean invertImageSense) {
    return new Point(offset2from1);
  }
}
