package uk.co.zentebex.kelib;

import uk.co.zentebex.util.CallMonitor;

/**
 * Wraps a native compound array through fPeerObj. Memory is released by destroy or finalize, and a
 * handle of 0 means released.
 */
public class JWlzCompoundArray {

  /**
   * Construct n*m of type t
   * 
   * @param m
   *          Max number of entries (not size!)
   * @param t
   *          Object type
   */
  public JWlzCompoundArray(int m, int t) {
    // m is the maximum number of entries; t is an object type code as in JWlzObjectType.
    monitor("Create", m, t);
    fPeerObj = Create(m, t);
    monitorReturn(fPeerObj);
  }

  /**
   * Construct from peer object
   * 
   * @param peerobj
   */
  public JWlzCompoundArray(long peerobj) {
    monitor("Create", peerobj);
    // The native side builds a new handle from the given peer.
    fPeerObj = Create(peerobj);
    monitorReturn(fPeerObj);
  }

  /**
   * Synchronized destructor that can be called manually.
   */
  synchronized public void destroy() {
    // Zeroing the handle makes repeated calls, and finalize after destroy, do nothing.
    if (fPeerObj != 0) {
      monitor("destroy");
      destroy(fPeerObj);
      fPeerObj = 0;
    }
  }

  /**
   * Finalizer allows Java to garbage-collect objects that may depend on us.
   */
  public void finalize() {
    destroy();
  }

  /**
   * Number of elements in the array
   */
  public int Size() {
    monitor("Size", fPeerObj);
    int size = Size(fPeerObj);
    monitorReturn(size);
    return size;
  }

  /**
   * Get the n'th element
   * 
   * @param n
   * @return the element
   */
  public JWlzObject Elem(int n) {
    monitor("Elem", fPeerObj, n);
    long elemPeer = Elem(fPeerObj, n);
    monitorReturn(elemPeer);
    // Each call makes a new JWlzObject around the returned handle, and that wrapper's destroy and
    // finalize act on the handle.
    return new JWlzObject(elemPeer);
  }

  /**
   * Set the n'th element
   * 
   * @param n
   * @param obj
   */
  public void SetElem(int n, JWlzObject obj) {
    // obj must be non-null; its handle is read directly from the protected field.
    monitor("SetElem", fPeerObj, n, obj.fPeerObj);
    SetElem(fPeerObj, n, obj.fPeerObj);
  }

  /**
   * Hash code from the underlying peer
   */
  public int hashCode() {
    // A released array hashes to 0 without calling native code.
    if (fPeerObj == 0) {
      return 0;
    } else {
      monitor("hashCode");
      int value = nativeHashCode();
      monitorReturn(value);
      return value;
    }
  }

  /**
   * Native comparison with another compound array
   */
  public boolean equals(Object obj) {
    // Only another JWlzCompoundArray can compare equal; null and other types give false.
    if (obj != null && obj instanceof JWlzCompoundArray) {
      monitor("equals", obj);
      boolean same = nativeEquals((JWlzCompoundArray) obj);
      monitorReturn(same);
      return same;
    } else {
      return false;
    }
  }

  /**
   * Construct array
   */
  private static native long Create(int m, int t);

  /**
   * Construct array
   */
  private static native long Create(long peerobj);

  /**
   * Size
   */
  private static native int Size(long peerObj);

  /**
   * Elem
   * 
   * @param peerObj
   *          pointer
   * @param n
   *          index
   * @return pointer
   */
  private static native long Elem(long peerObj, int n);

  /**
   * 
   * @param peerObj
   * @param n
   * @param elemPeerObj
   */
  private static native void SetElem(long peerObj, int n, long elemPeerObj);

  /**
   * Destroy
   * 
   * @param peerObj
   */
  protected static synchronized native void destroy(long peerObj);

  native private boolean nativeEquals(JWlzCompoundArray other);

  native private int nativeHashCode();

  /*
   * Statics
   */
  
  // Set debug true to report calls
  private static final boolean              debug = false;

  // A "call monitor" which reports method calls and returns if debugging
  private static final transient CallMonitor callMonitor = CallMonitor.getInstance();

  // Monitor a call if debug is true
  private static void monitor(String methodName, Object... args) {
    if (debug) {
      callMonitor.monitor(JWlzCompoundArray.class, methodName, args);
    }
  }
  
  // Monitor a call if debug is true
  private static void monitorReturn(Object retVal) {
    if (debug) {
      callMonitor.monitorReturn(retVal);
    }
  }

  /*
   * Members
   */
  // Use long type to hold 64bit address in 64bit systems
  // jni void* becomes jlong
  private transient long fPeerObj = 0;
}
