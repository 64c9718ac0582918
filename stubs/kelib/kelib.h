/*
 * Stand-in for KELib, the vendor's native karyotyping engine (not available): thin JNI forwarders.
 * Every native of the kelib Java classes calls a static Java method of the same name in the
 * package kelibstub (stubs/java), which does the work; a Java exception thrown there is left
 * pending and so reaches the caller unchanged.
 */
#ifndef KELIB_STUB_H
#define KELIB_STUB_H

#include <jni.h>

/* One native: its Java name and signature, its forwarder, and where the target's ID is kept. */
typedef struct {
  const char *name;
  const char *sig;
  void *fn;
  jmethodID *mid;
  int isStatic;
} Fwd;

/* Looks up the targets in class stub and registers the forwarders as the natives of class cls. */
int kelib_bind(JNIEnv *e, const char *cls, const char *stub, Fwd *f, int n, jclass *stubClass);

int kelib_JKELib(JNIEnv *e);
int kelib_JKEState(JNIEnv *e);
int kelib_JWlzObject(JNIEnv *e);
int kelib_JWlzCompoundArray(JNIEnv *e);
int kelib_JWlzBoundList(JNIEnv *e);
int kelib_JWlzRectangularImage(JNIEnv *e);

#define UNPAREN(...) __VA_ARGS__

/* Forwarder fn for an instance (I) or static (S) native returning T (V: void); P are the
   parameters after the receiver or class, A the same names as arguments, both in parentheses. */
#define FWD_I(T, Call, fn, P, A) static jmethodID m_##fn; \
  static T JNICALL fn(JNIEnv *env, jobject self UNPAREN P) { \
    return (*env)->CallStatic##Call##Method(env, K, m_##fn, self UNPAREN A); }
#define FWD_S(T, Call, fn, P, A) static jmethodID m_##fn; \
  static T JNICALL fn(JNIEnv *env, jclass cls UNPAREN P) { \
    return (*env)->CallStatic##Call##Method(env, K, m_##fn UNPAREN A); }
#define FWD_IV(fn, P, A) static jmethodID m_##fn; \
  static void JNICALL fn(JNIEnv *env, jobject self UNPAREN P) { \
    (*env)->CallStaticVoidMethod(env, K, m_##fn, self UNPAREN A); }
#define FWD_SV(fn, P, A) static jmethodID m_##fn; \
  static void JNICALL fn(JNIEnv *env, jclass cls UNPAREN P) { \
    (*env)->CallStaticVoidMethod(env, K, m_##fn UNPAREN A); }

#define ENTRY(name, sig, fn, isStatic) { name, sig, (void *) fn, &m_##fn, isStatic }

#endif
