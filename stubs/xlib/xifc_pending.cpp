// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// Natives that later parts implement. Each answers a harmless empty result now, so that an
// unexpected call never throws UnsatisfiedLinkError; none of them fires a callback.
// Whoever implements an issue moves its functions out of this file into their own xifc_*.cpp
// (deleting them here: a symbol must be defined once).
#include "xifc.h"

using namespace xifc;


// ---- declared in XlibIfc but called nowhere in the app ----------------------------------------

XIFC_FN(jboolean, discover)(JNIEnv*, jobject) { return JNI_FALSE; }

XIFC_FN(jboolean, createDevice)(JNIEnv*, jobject, jstring, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, deleteDevice)(JNIEnv*, jobject, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, refreshParam)(JNIEnv*, jobject, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, sendParam)(JNIEnv*, jobject, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, cancelEventLogRequest)(JNIEnv*, jobject, jstring /*requestId*/) { return JNI_FALSE; }

XIFC_FN(jboolean, deleteSavedEventLog)(JNIEnv*, jobject, jstring /*name*/) { return JNI_FALSE; }
