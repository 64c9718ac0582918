/*
 * Stand-in for KELib, the vendor's native karyotyping engine (not available): the natives of
 * uk.co.zentebex.kelib.JKEState, a karyotyping state.
 * Each calls the static method of the same name in kelibstub.JKEStateStub (stubs/java),
 * the receiver first for instance methods.
 */
#include "kelib.h"

static jclass K;

FWD_I(jobject, Object, native_getNthClassLabel, (, jint a), (, a))
FWD_I(jobject, Object, native_getNthClassIdeogram, (, jint a), (, a))
FWD_I(jobject, Object, native_getNthClassCentromereLine, (, jint a), (, a))
FWD_I(jint, Int, native_getThresholdLevel, (), ())
FWD_I(jint, Int, native_getSegmentationAggressionParameter, (), ())
FWD_I(jint, Int, native_getMaxSegmentationAggression, (), ())
FWD_I(jint, Int, native_getAnalysisImageSense, (), ())
FWD_I(jint, Int, native_getThresholdSensibleMin, (), ())
FWD_I(jint, Int, native_getThresholdSensibleMax, (), ())
FWD_I(jobject, Object, native_getKarySize, (), ())
FWD_I(jobject, Object, native_karySelectionRect, (), ())
FWD_I(jobject, Object, native_karyDropZoneIndicator, (, jobject a), (, a))
FWD_I(jint, Int, native_getKaryotypeLayoutParam, (, jint a), (, a))
FWD_I(jint, Int, native_getHitKaryObject, (, jobject a, jboolean b), (, a, b))
FWD_I(jint, Int, native_getHitMetaObject, (, jobject a), (, a))
FWD_S(jint, Int, native_getNumberOfFilters, (), ())
FWD_S(jobject, Object, native_getFilterName, (, jint a), (, a))
FWD_S(jint, Int, native_getFilterID, (, jint a), (, a))
FWD_S(jint, Int, native_getFilterSize, (, jint a), (, a))
FWD_S(jint, Int, native_getFilterHardness, (, jint a), (, a))
FWD_I(jint, Int, native_getPlaneFilterIndex, (, jint a), (, a))
FWD_I(jint, Int, native_getNthObjectClass, (, jint a), (, a))
FWD_I(jint, Int, native_getNthObjectRank, (, jint a), (, a))
FWD_I(jfloat, Float, native_getNthObjectRotation, (, jint a), (, a))
FWD_I(jint, Int, native_getNthObjectMicroMoveX, (, jint a), (, a))
FWD_I(jint, Int, native_getNthObjectMicroMoveY, (, jint a), (, a))
FWD_I(jdouble, Double, native_getNthObjectFeature, (, jint a, jobject b, jboolean c), (, a, b, c))
FWD_I(jobject, Object, native_getCursorOverMeta, (, jobject a), (, a))
FWD_I(jobject, Object, native_getCursorOverKary, (, jobject a), (, a))
FWD_I(jint, Int, native_getMFISHCursorOverMeta, (, jobject a), (, a))
FWD_I(jint, Int, native_getMFISHCursorOverKary, (, jobject a), (, a))
FWD_I(jobject, Object, native_repCutCluster, (, jobject a), (, a))
FWD_I(jobject, Object, native_repStartCutOverlap, (), ())
FWD_I(jobject, Object, native_repEndCutOverlap, (), ())
FWD_I(jobject, Object, native_repAbandonCutOverlap, (), ())
FWD_I(jobject, Object, native_repCutOverlap, (, jobject a, jboolean b), (, a, b))
FWD_I(jobject, Object, native_repJoinObjects, (, jobject a), (, a))
FWD_I(jobject, Object, native_repObjectTypeSelected, (, jint a), (, a))
FWD_I(jobject, Object, native_repClassifyBySize, (), ())
FWD_I(jobject, Object, native_repTrim, (, jobject a), (, a))
FWD_I(jobject, Object, native_repUnClassifyAll, (), ())
FWD_I(jobject, Object, native_repMFISHPixels, (, jint a), (, a))
FWD_I(jobject, Object, native_repClassifyByMFISHMajority, (), ())
FWD_I(jobject, Object, native_repRotateSelected, (, jfloat a), (, a))
FWD_I(jobject, Object, native_repHorizontalFlip, (), ())
FWD_I(jobject, Object, native_repMicroMoveSelected, (, jint a, jint b), (, a, b))
FWD_I(jobject, Object, native_repSelectByMetaPoint, (, jint a, jint b, jboolean c), (, a, b, c))
FWD_I(jobject, Object, native_repSelectByKaryPoint, (, jint a, jint b, jboolean c, jboolean d), (, a, b, c, d))
FWD_I(jobject, Object, native_repSelectByMetaRect, (, jobject a, jboolean b), (, a, b))
FWD_I(jobject, Object, native_repSelectByKaryRect, (, jobject a, jboolean b), (, a, b))
FWD_I(jobject, Object, native_repSelectAll, (), ())
FWD_I(jobject, Object, native_repSelectAllChromosomes, (), ())
FWD_I(jobject, Object, native_repToggleSelection, (), ())
FWD_I(jobject, Object, native_repSelectNone, (), ())
FWD_I(jobject, Object, native_repMFISHProtocolTable, (, jobject a), (, a))
FWD_I(jobject, Object, native_repPlaneMeanings, (, jint a, jobject b), (, a, b))
FWD_I(jobject, Object, native_repReThreshold, (, jint a, jboolean b, jint c), (, a, b, c))
FWD_I(jobject, Object, native_repEndDrag, (, jobject a), (, a))
FWD_I(jobject, Object, native_repManualClassify, (, jint a, jint b, jboolean c), (, a, b, c))
FWD_I(jobject, Object, native_repKarotypeLayoutConfigParam, (, jint a, jint b), (, a, b))
FWD_I(jobject, Object, native_repMarkerSelection, (, jobject a), (, a))
FWD_I(jobject, Object, native_repClassLabel, (, jint a, jobject b), (, a, b))
FWD_I(jobject, Object, native_repFilter, (, jint a, jint b), (, a, b))
FWD_I(jobject, Object, native_repAddObject, (, jobject a, jint b, jint c, jint d, jfloat e, jboolean f, jint g, jint h, jboolean i), (, a, b, c, d, e, f, g, h, i))
FWD_I(jobject, Object, native_repMorphologySelected, (, jint a), (, a))
FWD_I(jobject, Object, native_repDeleteSelected, (), ())
FWD_I(jboolean, Boolean, nativeEquals, (, jobject a), (, a))
FWD_I(jobject, Object, native_getMetaphaseImage, (), ())
FWD_I(jobject, Object, native_counterstainPlane, (), ())
FWD_I(jobject, Object, native_getMFISHMetaphaseImage, (), ())
FWD_I(jobject, Object, native_getMetaphaseEnhancedCompoundImage, (), ())
FWD_I(jint, Int, native_getNumSegObjects, (), ())
FWD_I(jobject, Object, native_getNthUprightCompoundImage, (, jint a), (, a))
FWD_I(jobject, Object, native_getNthUprightMFISHImage, (, jint a), (, a))
FWD_I(jint, Int, native_getNthImageType, (, jint a), (, a))
FWD_I(jint, Int, native_getNthImageModalType, (, jint a), (, a))
FWD_I(jint, Int, native_getNthObjectTokenInt, (, jint a), (, a))
FWD_I(jobject, Object, native_getNthImageKaryLoc, (, jint a), (, a))
FWD_I(jobject, Object, native_getNthMetaBoundary, (, jint a), (, a))
FWD_I(jobject, Object, native_getNthUprightBoundary, (, jint a), (, a))
FWD_I(jobject, Object, native_getNthMetaRectangle, (, jint a), (, a))
FWD_I(jobject, Object, native_getNthMetaConvHull, (, jint a), (, a))
FWD_I(jint, Int, native_getNumSelectedObjects, (), ())
FWD_I(jboolean, Boolean, native_getNthIsSelected, (, jint a), (, a))
FWD_I(jboolean, Boolean, native_getNthObjectIsFlipped, (, jint a), (, a))
FWD_I(jint, Int, native_getNumClasses, (), ())
FWD_I(jint, Int, native_getNumMarkerClasses, (), ())
FWD_I(jobject, Object, native_repRotateAll, (, jobject a), (, a))
FWD_I(jobject, Object, native_repClassifyAll, (, jobject a), (, a))
FWD_S(jint, Int, destroy, (, jlong a), (, a))
FWD_S(jobject, Object, native_newFromImage, (, jobject a, jint b, jint c, jobject d), (, a, b, c, d))

static Fwd natives[] = {
  ENTRY("native_getNthClassLabel", "(I)Luk/co/zentebex/kelib/LabelInfo;", native_getNthClassLabel, 0),
  ENTRY("native_getNthClassIdeogram", "(I)Luk/co/zentebex/kelib/IdeogramInfo;", native_getNthClassIdeogram, 0),
  ENTRY("native_getNthClassCentromereLine", "(I)Ljava/awt/Rectangle;", native_getNthClassCentromereLine, 0),
  ENTRY("native_getThresholdLevel", "()I", native_getThresholdLevel, 0),
  ENTRY("native_getSegmentationAggressionParameter", "()I", native_getSegmentationAggressionParameter, 0),
  ENTRY("native_getMaxSegmentationAggression", "()I", native_getMaxSegmentationAggression, 0),
  ENTRY("native_getAnalysisImageSense", "()I", native_getAnalysisImageSense, 0),
  ENTRY("native_getThresholdSensibleMin", "()I", native_getThresholdSensibleMin, 0),
  ENTRY("native_getThresholdSensibleMax", "()I", native_getThresholdSensibleMax, 0),
  ENTRY("native_getKarySize", "()Ljava/awt/Dimension;", native_getKarySize, 0),
  ENTRY("native_karySelectionRect", "()Ljava/awt/Rectangle;", native_karySelectionRect, 0),
  ENTRY("native_karyDropZoneIndicator", "(Ljava/awt/Point;)Ljava/awt/Rectangle;", native_karyDropZoneIndicator, 0),
  ENTRY("native_getKaryotypeLayoutParam", "(I)I", native_getKaryotypeLayoutParam, 0),
  ENTRY("native_getHitKaryObject", "(Ljava/awt/Point;Z)I", native_getHitKaryObject, 0),
  ENTRY("native_getHitMetaObject", "(Ljava/awt/Point;)I", native_getHitMetaObject, 0),
  ENTRY("native_getNumberOfFilters", "()I", native_getNumberOfFilters, 1),
  ENTRY("native_getFilterName", "(I)Ljava/lang/String;", native_getFilterName, 1),
  ENTRY("native_getFilterID", "(I)I", native_getFilterID, 1),
  ENTRY("native_getFilterSize", "(I)I", native_getFilterSize, 1),
  ENTRY("native_getFilterHardness", "(I)I", native_getFilterHardness, 1),
  ENTRY("native_getPlaneFilterIndex", "(I)I", native_getPlaneFilterIndex, 0),
  ENTRY("native_getNthObjectClass", "(I)I", native_getNthObjectClass, 0),
  ENTRY("native_getNthObjectRank", "(I)I", native_getNthObjectRank, 0),
  ENTRY("native_getNthObjectRotation", "(I)F", native_getNthObjectRotation, 0),
  ENTRY("native_getNthObjectMicroMoveX", "(I)I", native_getNthObjectMicroMoveX, 0),
  ENTRY("native_getNthObjectMicroMoveY", "(I)I", native_getNthObjectMicroMoveY, 0),
  ENTRY("native_getNthObjectFeature", "(ILjava/lang/String;Z)D", native_getNthObjectFeature, 0),
  ENTRY("native_getCursorOverMeta", "(Ljava/awt/Point;)[I", native_getCursorOverMeta, 0),
  ENTRY("native_getCursorOverKary", "(Ljava/awt/Point;)[I", native_getCursorOverKary, 0),
  ENTRY("native_getMFISHCursorOverMeta", "(Ljava/awt/Point;)I", native_getMFISHCursorOverMeta, 0),
  ENTRY("native_getMFISHCursorOverKary", "(Ljava/awt/Point;)I", native_getMFISHCursorOverKary, 0),
  ENTRY("native_repCutCluster", "(Luk/co/zentebex/kelib/JWlzPolygon;)Luk/co/zentebex/kelib/JKEState;", native_repCutCluster, 0),
  ENTRY("native_repStartCutOverlap", "()Luk/co/zentebex/kelib/JKEState;", native_repStartCutOverlap, 0),
  ENTRY("native_repEndCutOverlap", "()Luk/co/zentebex/kelib/JKEState;", native_repEndCutOverlap, 0),
  ENTRY("native_repAbandonCutOverlap", "()Luk/co/zentebex/kelib/JKEState;", native_repAbandonCutOverlap, 0),
  ENTRY("native_repCutOverlap", "(Luk/co/zentebex/kelib/JWlzPolygon;Z)Luk/co/zentebex/kelib/JKEState;", native_repCutOverlap, 0),
  ENTRY("native_repJoinObjects", "(Luk/co/zentebex/kelib/JWlzPolygon;)Luk/co/zentebex/kelib/JKEState;", native_repJoinObjects, 0),
  ENTRY("native_repObjectTypeSelected", "(I)Luk/co/zentebex/kelib/JKEState;", native_repObjectTypeSelected, 0),
  ENTRY("native_repClassifyBySize", "()Luk/co/zentebex/kelib/JKEState;", native_repClassifyBySize, 0),
  ENTRY("native_repTrim", "(Luk/co/zentebex/kelib/JWlzPolygon;)Luk/co/zentebex/kelib/JKEState;", native_repTrim, 0),
  ENTRY("native_repUnClassifyAll", "()Luk/co/zentebex/kelib/JKEState;", native_repUnClassifyAll, 0),
  ENTRY("native_repMFISHPixels", "(I)Luk/co/zentebex/kelib/JKEState;", native_repMFISHPixels, 0),
  ENTRY("native_repClassifyByMFISHMajority", "()Luk/co/zentebex/kelib/JKEState;", native_repClassifyByMFISHMajority, 0),
  ENTRY("native_repRotateSelected", "(F)Luk/co/zentebex/kelib/JKEState;", native_repRotateSelected, 0),
  ENTRY("native_repHorizontalFlip", "()Luk/co/zentebex/kelib/JKEState;", native_repHorizontalFlip, 0),
  ENTRY("native_repMicroMoveSelected", "(II)Luk/co/zentebex/kelib/JKEState;", native_repMicroMoveSelected, 0),
  ENTRY("native_repSelectByMetaPoint", "(IIZ)Luk/co/zentebex/kelib/JKEState;", native_repSelectByMetaPoint, 0),
  ENTRY("native_repSelectByKaryPoint", "(IIZZ)Luk/co/zentebex/kelib/JKEState;", native_repSelectByKaryPoint, 0),
  ENTRY("native_repSelectByMetaRect", "(Ljava/awt/Rectangle;Z)Luk/co/zentebex/kelib/JKEState;", native_repSelectByMetaRect, 0),
  ENTRY("native_repSelectByKaryRect", "(Ljava/awt/Rectangle;Z)Luk/co/zentebex/kelib/JKEState;", native_repSelectByKaryRect, 0),
  ENTRY("native_repSelectAll", "()Luk/co/zentebex/kelib/JKEState;", native_repSelectAll, 0),
  ENTRY("native_repSelectAllChromosomes", "()Luk/co/zentebex/kelib/JKEState;", native_repSelectAllChromosomes, 0),
  ENTRY("native_repToggleSelection", "()Luk/co/zentebex/kelib/JKEState;", native_repToggleSelection, 0),
  ENTRY("native_repSelectNone", "()Luk/co/zentebex/kelib/JKEState;", native_repSelectNone, 0),
  ENTRY("native_repMFISHProtocolTable", "(Ljava/lang/String;)Luk/co/zentebex/kelib/JKEState;", native_repMFISHProtocolTable, 0),
  ENTRY("native_repPlaneMeanings", "(I[I)Luk/co/zentebex/kelib/JKEState;", native_repPlaneMeanings, 0),
  ENTRY("native_repReThreshold", "(IZI)Luk/co/zentebex/kelib/JKEState;", native_repReThreshold, 0),
  ENTRY("native_repEndDrag", "(Ljava/awt/Point;)Luk/co/zentebex/kelib/JKEState;", native_repEndDrag, 0),
  ENTRY("native_repManualClassify", "(IIZ)Luk/co/zentebex/kelib/JKEState;", native_repManualClassify, 0),
  ENTRY("native_repKarotypeLayoutConfigParam", "(II)Luk/co/zentebex/kelib/JKEState;", native_repKarotypeLayoutConfigParam, 0),
  ENTRY("native_repMarkerSelection", "(Ljava/lang/String;)Luk/co/zentebex/kelib/JKEState;", native_repMarkerSelection, 0),
  ENTRY("native_repClassLabel", "(ILjava/lang/String;)Luk/co/zentebex/kelib/JKEState;", native_repClassLabel, 0),
  ENTRY("native_repFilter", "(II)Luk/co/zentebex/kelib/JKEState;", native_repFilter, 0),
  ENTRY("native_repAddObject", "(Luk/co/zentebex/kelib/JWlzBoundList;IIIFZIIZ)Luk/co/zentebex/kelib/JKEState;", native_repAddObject, 0),
  ENTRY("native_repMorphologySelected", "(I)Luk/co/zentebex/kelib/JKEState;", native_repMorphologySelected, 0),
  ENTRY("native_repDeleteSelected", "()Luk/co/zentebex/kelib/JKEState;", native_repDeleteSelected, 0),
  ENTRY("nativeEquals", "(Luk/co/zentebex/kelib/JKEState;)Z", nativeEquals, 0),
  ENTRY("native_getMetaphaseImage", "()Luk/co/zentebex/kelib/JWlzCompoundArray;", native_getMetaphaseImage, 0),
  ENTRY("native_counterstainPlane", "()Ljava/awt/Rectangle;", native_counterstainPlane, 0),
  ENTRY("native_getMFISHMetaphaseImage", "()Luk/co/zentebex/kelib/JWlzRectangularImage;", native_getMFISHMetaphaseImage, 0),
  ENTRY("native_getMetaphaseEnhancedCompoundImage", "()Luk/co/zentebex/kelib/JWlzCompoundArray;", native_getMetaphaseEnhancedCompoundImage, 0),
  ENTRY("native_getNumSegObjects", "()I", native_getNumSegObjects, 0),
  ENTRY("native_getNthUprightCompoundImage", "(I)Luk/co/zentebex/kelib/JWlzCompoundArray;", native_getNthUprightCompoundImage, 0),
  ENTRY("native_getNthUprightMFISHImage", "(I)Luk/co/zentebex/kelib/JWlzRectangularImage;", native_getNthUprightMFISHImage, 0),
  ENTRY("native_getNthImageType", "(I)I", native_getNthImageType, 0),
  ENTRY("native_getNthImageModalType", "(I)I", native_getNthImageModalType, 0),
  ENTRY("native_getNthObjectTokenInt", "(I)I", native_getNthObjectTokenInt, 0),
  ENTRY("native_getNthImageKaryLoc", "(I)Ljava/awt/Rectangle;", native_getNthImageKaryLoc, 0),
  ENTRY("native_getNthMetaBoundary", "(I)Luk/co/zentebex/kelib/JWlzBoundList;", native_getNthMetaBoundary, 0),
  ENTRY("native_getNthUprightBoundary", "(I)Luk/co/zentebex/kelib/JWlzPolygon;", native_getNthUprightBoundary, 0),
  ENTRY("native_getNthMetaRectangle", "(I)Ljava/awt/Rectangle;", native_getNthMetaRectangle, 0),
  ENTRY("native_getNthMetaConvHull", "(I)Luk/co/zentebex/kelib/JWlzPolygon;", native_getNthMetaConvHull, 0),
  ENTRY("native_getNumSelectedObjects", "()I", native_getNumSelectedObjects, 0),
  ENTRY("native_getNthIsSelected", "(I)Z", native_getNthIsSelected, 0),
  ENTRY("native_getNthObjectIsFlipped", "(I)Z", native_getNthObjectIsFlipped, 0),
  ENTRY("native_getNumClasses", "()I", native_getNumClasses, 0),
  ENTRY("native_getNumMarkerClasses", "()I", native_getNumMarkerClasses, 0),
  ENTRY("native_repRotateAll", "([D)Luk/co/zentebex/kelib/JKEState;", native_repRotateAll, 0),
  ENTRY("native_repClassifyAll", "([I)Luk/co/zentebex/kelib/JKEState;", native_repClassifyAll, 0),
  ENTRY("destroy", "(J)I", destroy, 1),
  ENTRY("native_newFromImage", "(Luk/co/zentebex/kelib/JWlzCompoundArray;IILjava/lang/String;)Luk/co/zentebex/kelib/JKEState;", native_newFromImage, 1),
};

int kelib_JKEState(JNIEnv *e) {
  return kelib_bind(e, "uk/co/zentebex/kelib/JKEState", "kelibstub/JKEStateStub", natives,
                    sizeof natives / sizeof natives[0], &K);
}
