/*
 * Stand-in for KELib, the vendor's native karyotyping engine (not available): the natives of
 * uk.co.zentebex.kelib.JWlzCompoundArray, an array of images.
 * Each calls the static method of the same name in kelibstub.JWlzCompoundArrayStub (stubs/java),
 * the receiver first for instance methods.
 */
#include "kelib.h"

static jclass K;

FWD_S(jlong, Long, Create_II, (, jint a, jint b), (, a, b))
FWD_S(jlong, Long, Create_J, (, jlong a), (, a))
FWD_S(jint, Int, Size, (, jlong a), (, a))
FWD_S(jlong, Long, Elem, (, jlong a, jint b), (, a, b))
FWD_SV(SetElem, (, jlong a, jint b, jlong c), (, a, b, c))
FWD_SV(destroy, (, jlong a), (, a))
FWD_I(jboolean, Boolean, nativeEquals, (, jobject a), (, a))
FWD_I(jint, Int, nativeHashCode, (), ())

static Fwd natives[] = {
  ENTRY("Create", "(II)J", Create_II, 1),
  ENTRY("Create", "(J)J", Create_J, 1),
  ENTRY("Size", "(J)I", Size, 1),
  ENTRY("Elem", "(JI)J", Elem, 1),
  ENTRY("SetElem", "(JIJ)V", SetElem, 1),
  ENTRY("destroy", "(J)V", destroy, 1),
  ENTRY("nativeEquals", "(Luk/co/zentebex/kelib/JWlzCompoundArray;)Z", nativeEquals, 0),
  ENTRY("nativeHashCode", "()I", nativeHashCode, 0),
};

int kelib_JWlzCompoundArray(JNIEnv *e) {
  return kelib_bind(e, "uk/co/zentebex/kelib/JWlzCompoundArray", "kelibstub/JWlzCompoundArrayStub", natives,
                    sizeof natives / sizeof natives[0], &K);
}
