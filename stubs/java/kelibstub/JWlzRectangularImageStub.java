package kelibstub;

/**
 * Stand-in for the native methods of uk.co.zentebex.kelib.JWlzRectangularImage, a grey image
 * held by KELib (the vendor's native karyotyping engine, not available). stubs/kelib/
 * JWlzRectangularImage.c forwards each native here. Pixels are copied row by row; 0 is returned
 * for success.
 */
public final class JWlzRectangularImageStub {

  private JWlzRectangularImageStub() {
  }

  public static long Create(int width, int height, int greyType) {
    return Handles.put(new Grey(width, height));
  }

  public static long Create(long peer) {
    Handles.get(peer, Grey.class);
    return Handles.ref(peer);
  }

  public static int GetWidth(long peer) {
    return Handles.get(peer, Grey.class).w;
  }

  public static int GetHeight(long peer) {
    return Handles.get(peer, Grey.class).h;
  }

  public static int SetPixels(long peer, byte[] p) {
    short[] pix = Handles.get(peer, Grey.class).pix;
    for (int i = 0; i < pix.length; i++) {
      pix[i] = (short) (p[i] & 0xFF);
    }
    return 0;
  }

  public static int SetPixels(long peer, short[] p) {
    short[] pix = Handles.get(peer, Grey.class).pix;
    System.arraycopy(p, 0, pix, 0, pix.length);
    return 0;
  }

  public static int SetPixels(long peer, int[] p) {
    short[] pix = Handles.get(peer, Grey.class).pix;
    for (int i = 0; i < pix.length; i++) {
      pix[i] = (short) p[i];
    }
    return 0;
  }

  public static int GetPixels(long peer, byte[] p) {
    short[] pix = Handles.get(peer, Grey.class).pix;
    for (int i = 0; i < pix.length; i++) {
      p[i] = (byte) pix[i];
    }
    return 0;
  }

  public static int GetPixels(long peer, short[] p) {
    short[] pix = Handles.get(peer, Grey.class).pix;
    System.arraycopy(pix, 0, p, 0, pix.length);
    return 0;
  }
}
