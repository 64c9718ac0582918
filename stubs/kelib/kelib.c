/*
 * Stand-in for KELib, the vendor's native karyotyping engine (not available): the library's
 * entry. JNI_OnLoad registers the forwarders of every kelib class (see kelib.h).
 */
#include <stdio.h>
#include "kelib.h"

int kelib_bind(JNIEnv *e, const char *cls, const char *stub, Fwd *f, int n, jclass *stubClass) {
  jclass c = (*e)->FindClass(e, cls);
  jclass s = c ? (*e)->FindClass(e, stub) : NULL;
  JNINativeMethod m[128];
  char sig[1024];
  int i;
  if (s == NULL || n > 128) {
    return -1;
  }
  *stubClass = (*e)->NewGlobalRef(e, s);
  for (i = 0; i < n; i++) {
    /* the target of an instance native takes the receiver as its first parameter */
    if (f[i].isStatic) {
      snprintf(sig, sizeof sig, "%s", f[i].sig);
    } else {
      snprintf(sig, sizeof sig, "(L%s;%s", cls, f[i].sig + 1);
    }
    *f[i].mid = (*e)->GetStaticMethodID(e, s, f[i].name, sig);
    if (*f[i].mid == NULL) {
      return -1;
    }
    m[i].name = (char *) f[i].name;
    m[i].signature = (char *) f[i].sig;
    m[i].fnPtr = f[i].fn;
  }
  return (*e)->RegisterNatives(e, c, m, n);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  JNIEnv *e;
  (void) reserved;
  if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_8) != JNI_OK) {
    return JNI_ERR;
  }
  if (kelib_JKELib(e) || kelib_JKEState(e) || kelib_JWlzObject(e) || kelib_JWlzCompoundArray(e)
      || kelib_JWlzBoundList(e) || kelib_JWlzRectangularImage(e)) {
    /* print what is missing and fail the load with UnsatisfiedLinkError */
    (*e)->ExceptionDescribe(e);
    return JNI_ERR;
  }
  return JNI_VERSION_1_8;
}
