/*
 * Stand-in for KELib, the vendor's native karyotyping engine (not available): the natives of
 * uk.co.zentebex.kelib.JWlzObject, a Woolz object handle.
 * Each calls the static method of the same name in kelibstub.JWlzObjectStub (stubs/java),
 * the receiver first for instance methods.
 */
#include "kelib.h"

static jclass K;

FWD_SV(destroy, (, jlong a), (, a))
FWD_S(jint, Int, Type, (, jlong a), (, a))

static Fwd natives[] = {
  ENTRY("destroy", "(J)V", destroy, 1),
  ENTRY("Type", "(J)I", Type, 1),
};

int kelib_JWlzObject(JNIEnv *e) {
  return kelib_bind(e, "uk/co/zentebex/kelib/JWlzObject", "kelibstub/JWlzObjectStub", natives,
                    sizeof natives / sizeof natives[0], &K);
}
