package kelibstub;

import uk.co.zentebex.kelib.JWlzObjectType;

/**
 * Stand-in for the native methods of uk.co.zentebex.kelib.JWlzObject, which KELib (the vendor's
 * native karyotyping engine, not available) implements. stubs/kelib/JWlzObject.c forwards here.
 */
public final class JWlzObjectStub {

  private JWlzObjectStub() {
  }

  public static void destroy(long peer) {
    Handles.release(peer);
  }

  public static int Type(long peer) {
    Object o = Handles.get(peer);
    if (o instanceof Grey) {
      return JWlzObjectType.WLZ_2D_DOMAINOBJ;
    }
    if (o instanceof Compound) {
      return JWlzObjectType.WLZ_COMPOUND_ARR_1;
    }
    return o instanceof JWlzBoundListStub.Bound ? JWlzObjectType.WLZ_BOUNDLIST : JWlzObjectType.WLZ_NULL;
  }
}
