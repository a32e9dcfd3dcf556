// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// Natives that later parts implement. Each answers a harmless empty result now, so that an
// unexpected call never throws UnsatisfiedLinkError; none of them fires a callback.
// Whoever implements an issue moves its functions out of this file into their own xifc_*.cpp
// (deleting them here: a symbol must be defined once).
#include "xifc.h"

using namespace xifc;


// ---- issue 7: event log -----------------------------------------------------------------------

// TODO(issue 7): "id=name|id=name".
XIFC_FN(jstring, getEventLogCategories)(JNIEnv* env, jobject, jstring /*deviceKey*/) {
    return toJava(env, "");
}

// TODO(issue 7): "" = request not started.
XIFC_FN(jstring, requestEventLogByDate)(JNIEnv* env, jobject, jstring /*deviceKey*/,
                                        jintArray /*categories*/, jint /*date1*/, jint /*date2*/) {
    return toJava(env, "");
}

// TODO(issue 7): "" = request not started; events then onLogRecieve…, onLogStatus(2).
XIFC_FN(jstring, requestEventLogByEventCount)(JNIEnv* env, jobject, jstring /*deviceKey*/,
                                              jintArray /*categories*/, jint /*count*/,
                                              jint /*startSeq*/, jint /*unused*/,
                                              jboolean /*latestAnchored*/) {
    return toJava(env, "");
}

// TODO(issue 7): "" = request not started.
XIFC_FN(jstring, requestEventLogQuickPick)(JNIEnv* env, jobject, jstring /*deviceKey*/,
                                           jintArray /*categories*/, jint /*seconds*/) {
    return toJava(env, "");
}

// TODO(issue 7)
XIFC_FN(jboolean, cancelEventLogRequest)(JNIEnv*, jobject, jstring /*requestId*/) { return JNI_FALSE; }

// TODO(issue 7): "name,size|name,size"; called on a worker thread.
XIFC_FN(jstring, listSavedEventLogs)(JNIEnv* env, jobject) { return toJava(env, ""); }

// TODO(issue 7): (device key, file name).
XIFC_FN(jboolean, saveEventLog)(JNIEnv*, jobject, jstring /*deviceKey*/, jstring /*fileName*/) {
    return JNI_FALSE;
}

// TODO(issue 7)
XIFC_FN(jboolean, deleteSavedEventLog)(JNIEnv*, jobject, jstring /*name*/) { return JNI_FALSE; }

// ---- declared in XlibIfc but called nowhere in the app ----------------------------------------

XIFC_FN(jboolean, discover)(JNIEnv*, jobject) { return JNI_FALSE; }

XIFC_FN(jboolean, createDevice)(JNIEnv*, jobject, jstring, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, deleteDevice)(JNIEnv*, jobject, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, refreshParam)(JNIEnv*, jobject, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, sendParam)(JNIEnv*, jobject, jstring) { return JNI_FALSE; }
