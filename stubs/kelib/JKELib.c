/*
 * Stand-in for KELib, the vendor's native karyotyping engine (not available): the natives of
 * uk.co.zentebex.kelib.JKELib, the entry points of KELib.
 * Each calls the static method of the same name in kelibstub.JKELibStub (stubs/java),
 * the receiver first for instance methods.
 */
#include "kelib.h"

static jclass K;

FWD_S(jobject, Object, InitialiseKElib, (), ())
FWD_S(jobject, Object, native_autoRegisterImages, (, jobject a, jobject b, jobject c, jboolean d), (, a, b, c, d))

static Fwd natives[] = {
  ENTRY("InitialiseKElib", "()Ljava/lang/String;", InitialiseKElib, 1),
  ENTRY("native_autoRegisterImages", "(Luk/co/zentebex/kelib/JWlzRectangularImage;Luk/co/zentebex/kelib/JWlzRectangularImage;Ljava/awt/Point;Z)Ljava/awt/Point;", native_autoRegisterImages, 1),
};

int kelib_JKELib(JNIEnv *e) {
  return kelib_bind(e, "uk/co/zentebex/kelib/JKELib", "kelibstub/JKELibStub", natives,
                    sizeof natives / sizeof natives[0], &K);
}
