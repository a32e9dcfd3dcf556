// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// Access control: login, logout and PIN change against the PinTable of network.txt. The logged-in
// user's level and name are the parameters CurrentAccessLevel and User.
#include "xifc.h"

using namespace xifc;

namespace {

// Index (PinTable child name) of the entry whose `field` equals `value`, or "".
std::string findPinEntry(const std::string& field, const std::string& value) {
    Network& net = st().net;
    Node* table = net.find("PinTable");
    if (!table) return "";
    for (const std::string& entry : table->children) {
        Node* n = net.findParam("PinTable." + entry + "." + field);
        if (n && n->value == value) return entry;
    }
    return "";
}

std::string param(const std::string& key) {
    Node* n = st().net.findParam(key);
    return n ? n->value : "";
}

}  // namespace

// (user name, PIN)
XIFC_FN(jboolean, login)(JNIEnv* env, jobject, jstring juser, jstring jpin) {
    std::string level, user;
    {
        Lock l;
        user = toUtf8(env, juser);
        std::string entry = findPinEntry("User", user);
        if (entry.empty() || user.empty() || param("PinTable." + entry + ".Pin") != toUtf8(env, jpin)) return JNI_FALSE;
        level = param("PinTable." + entry + ".Level");
    }
    changeParam(env, "User", user);
    changeParam(env, "CurrentAccessLevel", level);
    addEvent("", "Access", "Login: " + user);
    return JNI_TRUE;
}

XIFC_FN(jboolean, logout)(JNIEnv* env, jobject) {
    addEvent("", "Access", "Logout: " + param("User"));
    changeParam(env, "User", "");
    changeParam(env, "CurrentAccessLevel", "0");
    return JNI_TRUE;
}

// (current PIN, new PIN) of the logged-in user.
XIFC_FN(jboolean, changeLoginPin)(JNIEnv* env, jobject, jstring jcurrent, jstring jnew) {
    Lock l;
    std::string current = toUtf8(env, jcurrent), fresh = trim(toUtf8(env, jnew));
    std::string entry = findPinEntry("User", param("User"));
    if (entry.empty() || param("User").empty() || fresh.empty()) return JNI_FALSE;
    std::string key = "PinTable." + entry + ".Pin";
    if (param(key) != current) return JNI_FALSE;
    st().net.findParam(key)->value = fresh;
    return JNI_TRUE;
}
