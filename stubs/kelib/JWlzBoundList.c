/*
 * Stand-in for KELib, the vendor's native karyotyping engine (not available): the natives of
 * uk.co.zentebex.kelib.JWlzBoundList, an outline with holes.
 * Each calls the static method of the same name in kelibstub.JWlzBoundListStub (stubs/java),
 * the receiver first for instance methods.
 */
#include "kelib.h"

static jclass K;

FWD_I(jint, Int, nativeHashCode, (), ())
FWD_I(jboolean, Boolean, nativeEquals, (, jobject a), (, a))
FWD_I(jint, Int, NumPolygons, (), ())
FWD_I(jobject, Object, GetPolygon, (, jint a), (, a))
FWD_S(jlong, Long, Create_J, (, jlong a), (, a))
FWD_S(jlong, Long, Create_L, (, jobject a), (, a))
FWD_IV(AddHole, (, jobject a), (, a))
FWD_SV(destroy, (, jlong a), (, a))

static Fwd natives[] = {
  ENTRY("nativeHashCode", "()I", nativeHashCode, 0),
  ENTRY("nativeEquals", "(Luk/co/zentebex/kelib/JWlzBoundList;)Z", nativeEquals, 0),
  ENTRY("NumPolygons", "()I", NumPolygons, 0),
  ENTRY("GetPolygon", "(I)Luk/co/zentebex/kelib/JWlzPolygon;", GetPolygon, 0),
  ENTRY("Create", "(J)J", Create_J, 1),
  ENTRY("Create", "(Luk/co/zentebex/kelib/JWlzPolygon;)J", Create_L, 1),
  ENTRY("AddHole", "(Luk/co/zentebex/kelib/JWlzPolygon;)V", AddHole, 0),
  ENTRY("destroy", "(J)V", destroy, 1),
};

int kelib_JWlzBoundList(JNIEnv *e) {
  return kelib_bind(e, "uk/co/zentebex/kelib/JWlzBoundList", "kelibstub/JWlzBoundListStub", natives,
                    sizeof natives / sizeof natives[0], &K);
}
