package uk.co.zentebex.kelib;

/*****
 * JWlzObject
 */
public class JWlzObject {

  /**
   * Create uninitialised JWlzObject (for subclass use)
   */
  protected JWlzObject() {
  }

  /**
   * Create JWlzObject from peer
   * 
   * @param peerobj
   */
  protected JWlzObject(long peerobj) {
    // Takes over the handle, so destroy and finalize here act on it.
    fPeerObj = peerobj;
  }

  /*****
   * destroy
   * 
   * Delete the wlz object with the given peer object pointer
   */
  private static synchronized native void destroy(long peerobj);

  /*****
   * Type
   * 
   * Get the type code
   */
  private static native int Type(long peerObj);

  /*****
   * destroy
   * 
   * Synchronized destruction that can be called by user.
   */
  synchronized public void destroy() {
    // Zeroing the handle makes repeated calls, and finalize after destroy, do nothing.
    if (fPeerObj != 0) {
      destroy(fPeerObj);
      fPeerObj = 0;
    }
  }

  /*****
   * finalize
   * 
   * java garbage collects objects that might use us
   */
  public void finalize() {
    destroy();
  }

  /*****
   * Type
   * 
   * Get the object type
   */
  public int Type() {
    return Type(fPeerObj);
  }

  /*****
   * toString
   * 
   * Describe the class, type and peer pointer.
   */
  public String toString() {
    // Calls the native Type, so even printing this object goes through native code.
    return getClass().getName() + "[Type=" + Type() + ", Peer=" + fPeerObj + "]";
  }

  /**
   * We want to hold a "pointer" in the JVM, the peer object
   * 
   * We copy the long returned by creation routines in peerobj
   */
  protected long fPeerObj = 0;
}
