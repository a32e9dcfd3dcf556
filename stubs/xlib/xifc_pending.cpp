// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// Natives that later parts implement. Each answers a harmless empty result now, so that an
// unexpected call never throws UnsatisfiedLinkError; none of them fires a callback.
// Whoever implements an issue moves its functions out of this file into their own xifc_*.cpp
// (deleting them here: a symbol must be defined once).
#include "xifc.h"

using namespace xifc;

// ---- issue 4: login, units, data collection, device presence ----------------------------------

// TODO(issue 4): metric/imperial conversion of UNIT values.
XIFC_FN(void, setUnits)(JNIEnv*, jobject, jboolean /*metric*/) {}

// TODO(issue 4): the units chosen by setUnits; metric is the default.
XIFC_FN(jboolean, isMetricUnits)(JNIEnv*, jobject) { return JNI_TRUE; }

// TODO(issue 4)
XIFC_FN(void, setDataCollectionState)(JNIEnv*, jobject, jboolean /*state*/) {}

// TODO(issue 4)
XIFC_FN(jboolean, getDataCollectionState)(JNIEnv*, jobject) { return JNI_FALSE; }

// TODO(issue 4): report devices present/lost through onDevicePresence.
XIFC_FN(void, subscribeDevicePresence)(JNIEnv*, jobject) {}

// TODO(issue 4)
XIFC_FN(void, unsubscribeDevicePresence)(JNIEnv*, jobject) {}

// ---- issue 5: view config and device commands -------------------------------------------------

// TODO(issue 5): comma list of Reset, SetIsolate, SetStandby, Silence.
XIFC_FN(jstring, getCommands)(JNIEnv* env, jobject, jstring /*deviceKey*/) {
    return toJava(env, "");
}

// TODO(issue 5): run the command on the device, report changes through onParamChange.
XIFC_FN(jboolean, execute)(JNIEnv*, jobject, jstring /*deviceKey*/, jstring /*command*/,
                           jstring /*params*/) {
    return JNI_FALSE;
}

// ---- issue 6: setParam and transactions -------------------------------------------------------

// TODO(issue 6): change the value (true only when it changed).
XIFC_FN(jboolean, setParam)(JNIEnv*, jobject, jstring /*key*/, jstring /*value*/) { return JNI_FALSE; }

// TODO(issue 6)
XIFC_FN(jboolean, beginTransaction)(JNIEnv*, jobject) { return JNI_FALSE; }

// TODO(issue 6): fire onCommitProgress 2,3…,4,5…,6,7|8 (or 0 when nothing to commit).
XIFC_FN(void, commitTransaction)(JNIEnv*, jobject) {}

// TODO(issue 6)
XIFC_FN(jboolean, cancelTransaction)(JNIEnv*, jobject) { return JNI_FALSE; }

// ---- declared in XlibIfc but called nowhere in the app ----------------------------------------

XIFC_FN(jboolean, discover)(JNIEnv*, jobject) { return JNI_FALSE; }

XIFC_FN(jboolean, createDevice)(JNIEnv*, jobject, jstring, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, deleteDevice)(JNIEnv*, jobject, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, refreshParam)(JNIEnv*, jobject, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, sendParam)(JNIEnv*, jobject, jstring) { return JNI_FALSE; }

XIFC_FN(jboolean, cancelEventLogRequest)(JNIEnv*, jobject, jstring /*requestId*/) { return JNI_FALSE; }

XIFC_FN(jboolean, deleteSavedEventLog)(JNIEnv*, jobject, jstring /*name*/) { return JNI_FALSE; }
