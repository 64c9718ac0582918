package kelibstub;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import uk.co.zentebex.kelib.WoolzLibException;

/**
 * Stand-in for the object store of KELib, the vendor's native karyotyping engine (not available):
 * every long "peer" handle the kelib Java classes hold is a key into this registry, with a
 * reference count. Also reads the handles out of the kelib wrappers and builds new wrappers.
 */
final class Handles {

  private static final Map<Long, Object> data = new HashMap<>();
  private static final Map<Long, int[]> refs = new HashMap<>();
  private static long next = 1;

  private Handles() {
  }

  /** New handle with one reference. */
  static synchronized long put(Object o) {
    long h = next++;
    data.put(h, o);
    refs.put(h, new int[] {1});
    return h;
  }

  /** One more reference to h; returns h. */
  static synchronized long ref(long h) {
    get(h);
    refs.get(h)[0]++;
    return h;
  }

  static synchronized Object get(long h) {
    Object o = data.get(h);
    if (o == null) {
      throw new WoolzLibException("No engine object for handle " + h);
    }
    return o;
  }

  static <T> T get(long h, Class<T> type) {
    Object o = get(h);
    if (!type.isInstance(o)) {
      throw new WoolzLibException("Handle " + h + " is not a " + type.getSimpleName());
    }
    return type.cast(o);
  }

  /** Drops one reference; the last one frees the object (and a compound's hold on its elements). */
  static void release(long h) {
    Object freed = null;
    synchronized (Handles.class) {
      int[] n = refs.get(h);
      if (n != null && --n[0] == 0) {
        refs.remove(h);
        freed = data.remove(h);
      }
    }
    if (freed instanceof Compound) {
      for (long e : ((Compound) freed).elems) {
        if (e != 0) {
          release(e);
        }
      }
    }
  }

  /** The handle field fPeerObj of a kelib wrapper (JKEState, JWlzCompoundArray, ...). */
  static long peer(Object wrapper) {
    if (wrapper == null) {
      throw new WoolzLibException("null engine object");
    }
    try {
      return peerField(wrapper.getClass()).getLong(wrapper);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  static <T> T data(Object wrapper, Class<T> type) {
    return get(peer(wrapper), type);
  }

  private static final Map<Class<?>, Field> fields = new HashMap<>();

  private static synchronized Field peerField(Class<?> c) {
    return fields.computeIfAbsent(c, k -> {
      for (Class<?> s = k; s != null; s = s.getSuperclass()) {
        try {
          Field f = s.getDeclaredField("fPeerObj");
          f.setAccessible(true);
          return f;
        } catch (NoSuchFieldException e) {
          // look in the superclass
        }
      }
      throw new IllegalStateException("No fPeerObj in " + k);
    });
  }

  /**
   * A wrapper of class c around a new handle for o, built through its (long) constructor. The
   * public ones (JWlzCompoundArray, JWlzBoundList) take their own reference, so ours is dropped.
   */
  static <T> T wrap(Class<T> c, Object o) {
    long h = put(o);
    try {
      Constructor<T> k = c.getDeclaredConstructor(long.class);
      k.setAccessible(true);
      T w = k.newInstance(h);
      if (Modifier.isPublic(k.getModifiers())) {
        release(h);
      }
      return w;
    } catch (ReflectiveOperationException e) {
      release(h);
      throw new IllegalStateException(e);
    }
  }
}
