package uk.co.zentebex.kelib;

/**
 * A rectangular grey image held by the engine through the inherited handle fPeerObj, so that it
 * can be put into a JWlzCompoundArray. Pixels are copied in and out with SetPixels and GetPixels,
 * row by row, width * height values.
 */
public class JWlzRectangularImage extends JWlzObject {

  /**
   * New image of the given size; greyType is a JWlzGreyType code.
   */
  public JWlzRectangularImage(int width, int height, int greyType) {
    super(Create(width, height, greyType));
  }

  /**
   * Image sharing the data of obj. It takes its own reference, so obj may be destroyed first.
   */
  public JWlzRectangularImage(JWlzObject obj) {
    super(Create(obj.fPeerObj));
  }

  /**
   * Takes over a handle the engine made; the engine builds its results through this.
   */
  private JWlzRectangularImage(long peerObj) {
    super(peerObj);
  }

  public int getWidth() {
    return GetWidth(fPeerObj);
  }

  public int getHeight() {
    return GetHeight(fPeerObj);
  }

  /** Bytes are read as unsigned values. Returns 0 (no error). */
  public int SetPixels(byte[] pixels) {
    return SetPixels(fPeerObj, pixels);
  }

  public int SetPixels(short[] pixels) {
    return SetPixels(fPeerObj, pixels);
  }

  public int SetPixels(int[] pixels) {
    return SetPixels(fPeerObj, pixels);
  }

  public int GetPixels(byte[] pixels) {
    return GetPixels(fPeerObj, pixels);
  }

  public int GetPixels(short[] pixels) {
    return GetPixels(fPeerObj, pixels);
  }

  private static native long Create(int width, int height, int greyType);
  private static native long Create(long peerObj);
  private static native int GetWidth(long peerObj);
  private static native int GetHeight(long peerObj);
  private static native int SetPixels(long peerObj, byte[] pixels);
  private static native int SetPixels(long peerObj, short[] pixels);
  private static native int SetPixels(long peerObj, int[] pixels);
  private static native int GetPixels(long peerObj, byte[] pixels);
  private static native int GetPixels(long peerObj, short[] pixels);
}
