/*
 * Stand-in for KELib, the vendor's native karyotyping engine (not available): the natives of
 * uk.co.zentebex.kelib.JWlzRectangularImage, a grey image.
 * Each calls the static method of the same name in kelibstub.JWlzRectangularImageStub (stubs/java),
 * the receiver first for instance methods.
 */
#include "kelib.h"

static jclass K;

FWD_S(jlong, Long, Create_III, (, jint a, jint b, jint c), (, a, b, c))
FWD_S(jlong, Long, Create_J, (, jlong a), (, a))
FWD_S(jint, Int, GetWidth, (, jlong a), (, a))
FWD_S(jint, Int, GetHeight, (, jlong a), (, a))
FWD_S(jint, Int, SetPixels_JAB, (, jlong a, jobject b), (, a, b))
FWD_S(jint, Int, SetPixels_JAS, (, jlong a, jobject b), (, a, b))
FWD_S(jint, Int, SetPixels_JAI, (, jlong a, jobject b), (, a, b))
FWD_S(jint, Int, GetPixels_JAB, (, jlong a, jobject b), (, a, b))
FWD_S(jint, Int, GetPixels_JAS, (, jlong a, jobject b), (, a, b))

static Fwd natives[] = {
  ENTRY("Create", "(III)J", Create_III, 1),
  ENTRY("Create", "(J)J", Create_J, 1),
  ENTRY("GetWidth", "(J)I", GetWidth, 1),
  ENTRY("GetHeight", "(J)I", GetHeight, 1),
  ENTRY("SetPixels", "(J[B)I", SetPixels_JAB, 1),
  ENTRY("SetPixels", "(J[S)I", SetPixels_JAS, 1),
  ENTRY("SetPixels", "(J[I)I", SetPixels_JAI, 1),
  ENTRY("GetPixels", "(J[B)I", GetPixels_JAB, 1),
  ENTRY("GetPixels", "(J[S)I", GetPixels_JAS, 1),
};

int kelib_JWlzRectangularImage(JNIEnv *e) {
  return kelib_bind(e, "uk/co/zentebex/kelib/JWlzRectangularImage", "kelibstub/JWlzRectangularImageStub", natives,
                    sizeof natives / sizeof natives[0], &K);
}
