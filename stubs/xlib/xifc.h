// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// This header is shared by every stubs/xlib/xifc*.cpp file (built together into libxifc.so).
// It holds the data model (simulated network read from network.txt, languages, subscriptions,
// stored connections, connection state), small string helpers, and the helpers that fire the
// Java callbacks of com.ralretix.avanti.XlibIfc. Written from the app's Java callers.
//
// Rules for every JNI function:
//  - take `Lock l;` first (one recursive mutex guards all state; callbacks may re-enter);
//  - never return null where the Java caller uses the result without a null check;
//  - fire callbacks only through the fire*() helpers below, never during Init, listLanguages or
//    loadLanguage (the Java Handler does not exist yet at start-up).
#pragma once

#include <jni.h>

#include <cstdint>
#include <cstdio>
#include <map>
#include <mutex>
#include <set>
#include <string>
#include <vector>

namespace xifc {

// ---- enumerations crossing the JNI boundary (ordinals of the Java enums) ---------------------
enum ConnState {            // XlibIfc.TConnectionState
    CONN_NEEDS_LOGIN = 0, CONN_LOGIN_FAILED, CONN_CONNECTED, CONN_DISCONNECTED,
    CONN_TRANSMIT_LIMITED, CONN_TIMING_OUT, CONN_OVERLOADED, CONN_NOT_FOUND
};
enum ParamType {            // XlibIfc.ParamType; -1 = no such parameter
    T_STRING = 0, T_INT, T_REAL, T_BOOL, T_ENUM, T_UNIT
};
enum ParamValueKind {       // XlibIfc.ParamValue
    PV_CURRENT = 0, PV_DEFAULT, PV_MIN, PV_MAX, PV_POSSIBLES, PV_UNITS, PV_LABEL, PV_INDEX,
    PV_PRECISION
};
enum RetrieveMode {         // XlibIfc.ParamRetrieveMode
    CHILD_PARAMS_ONLY = 0, CHILD_CONTAINERS_ONLY, WHOLE_SUB_TREE
};
enum Feature {              // XlibIfc.XlibFeature
    FEAT_CONFIG = 0, FEAT_EVENT_LOG, FEAT_COMMANDS, FEAT_LOGIN, FEAT_CONNECTIVITY_USB, FEAT_COUNT
};

inline const char* const kTypeNames[] = {"STRING", "INT", "REAL", "BOOL", "ENUM", "UNIT"};
inline const char* const kFeatureNames[] = {"CONFIG", "EVENT_LOG", "COMMANDS", "LOGIN",
                                            "CONNECTIVITY_USB"};
inline const char* const kLibVersion = "xlib stand-in 1.0";

// ---- small string helpers ---------------------------------------------------------------------
inline std::string trim(const std::string& s) {
    size_t b = 0, e = s.size();
    while (b < e && (s[b] == ' ' || s[b] == '\t' || s[b] == '\r' || s[b] == '\n')) ++b;
    while (e > b && (s[e - 1] == ' ' || s[e - 1] == '\t' || s[e - 1] == '\r' || s[e - 1] == '\n')) --e;
    return s.substr(b, e - b);
}

inline std::vector<std::string> split(const std::string& s, char sep) {
    std::vector<std::string> out;
    size_t start = 0;
    for (;;) {
        size_t p = s.find(sep, start);
        if (p == std::string::npos) { out.push_back(s.substr(start)); break; }
        out.push_back(s.substr(start, p - start));
        start = p + 1;
    }
    return out;
}

inline std::string join(const std::vector<std::string>& v, char sep) {
    std::string out;
    for (size_t i = 0; i < v.size(); ++i) {
        if (i) out += sep;
        out += v[i];
    }
    return out;
}

// Last dot-separated segment of a key ("a.b.c" -> "c").
inline std::string lastSegment(const std::string& key) {
    size_t p = key.rfind('.');
    return p == std::string::npos ? key : key.substr(p + 1);
}

// Parent of a key ("a.b.c" -> "a.b", "a" -> "").
inline std::string parentKey(const std::string& key) {
    size_t p = key.rfind('.');
    return p == std::string::npos ? std::string() : key.substr(0, p);
}

// ---- data model: the parameter tree -----------------------------------------------------------
// Every key of network.txt is a Node; every prefix of a key is a container Node (created
// implicitly). The root container has key "". A Node may be a parameter and a container at once.
struct Node {
    std::string key;                          // whole key, e.g. "ASP101.AlarmLevel"
    bool isParam = false;                     // declared by a parameter line
    int type = -1;                            // ParamType when isParam
    std::string value;                        // current value text (ENUM: the display text)
    std::map<std::string, std::string> attr;  // label, default, min, max, possibles, units,
                                              // precision, and any other attr=… of the line
    std::vector<std::string> children;        // child names (relative), order of first appearance
    bool isDevice = false;                    // declared by a `device` line (root child)
    bool lost = false;                        // device currently not present (device presence reports it)
    std::string deviceType;                   // device-type label, e.g. "Addressable"
};

// Maps a key the app built from translated texts to the key network.txt declares (RTRelays puts
// the loaded language's IDS_UI_RELAY_* texts into relay keys), or the key itself. Set by xifc_edit.cpp.
inline std::string (*g_declaredKey)(const std::string& key) = nullptr;

struct Network {
    std::string path;                         // file it was read from
    std::string address;                      // network address (IPv4 text)
    std::string port;                         // "" = any port accepted
    std::string password;                     // connection password
    bool features[FEAT_COUNT] = {false, false, false, false, false};
    std::map<std::string, Node> nodes;        // by whole key; "" = root
    // Raw lines of record kinds ("@kind | …" in network.txt, by kind without '@'), each line
    // trimmed and whole; the part that serves a kind splits it itself.
    std::map<std::string, std::vector<std::string>> records;

    Network() { nodes[""].key = ""; }

    Node* find(const std::string& key) {
        auto it = nodes.find(key);
        if (it == nodes.end() && g_declaredKey) it = nodes.find(g_declaredKey(key));
        return it == nodes.end() ? nullptr : &it->second;
    }
    Node* findParam(const std::string& key) {
        Node* n = find(key);
        return (n && n->isParam) ? n : nullptr;
    }
    // Returns the node for key, creating it and its missing ancestors (containers).
    Node& ensure(const std::string& key) {
        auto it = nodes.find(key);
        if (it != nodes.end()) return it->second;
        std::string parent = parentKey(key);
        Node& p = ensure(parent);
        p.children.push_back(key.empty() ? key : lastSegment(key));
        Node& n = nodes[key];
        n.key = key;
        return n;
    }
    static std::string childKey(const std::string& parent, const std::string& name) {
        return parent.empty() ? name : parent + "." + name;
    }
};

// Index of the current value of an ENUM parameter in its possibles, or -1.
inline int enumIndex(const Node& n) {
    auto it = n.attr.find("possibles");
    if (it == n.attr.end()) return -1;
    std::vector<std::string> items = split(it->second, ',');
    for (size_t i = 0; i < items.size(); ++i)
        if (items[i] == n.value) return (int)i;
    return -1;
}

// ---- stored connections -----------------------------------------------------------------------
struct ConnRecord {
    std::string label;        // unique name
    std::string type;         // "ETH_DIR" or "ETH_ANY"
    std::string address;      // "ip[:port]"
    long long created = 0;    // epoch seconds
    long long lastConnect = 0;// epoch seconds, 0 = never
    bool pwdStored = false;
    std::string password;     // only meaningful when pwdStored

    // The record as Java parses it (EarlierConnectionData): label,type,address,created,last,flag
    std::string toJavaRecord() const {
        return label + "," + type + "," + address + "," + std::to_string(created) + "," +
               std::to_string(lastConnect) + "," + (pwdStored ? "1" : "0");
    }
};

// ---- the whole state (reset at every Init) ----------------------------------------------------
struct State {
    std::string dir;                              // folder given to Init
    Network net;                                  // from network.txt
    bool netLoaded = false;
    std::string langCode = "en";                  // loaded language code
    std::map<std::string, std::string> strings;   // loaded language table
    std::set<std::string> subscriptions;          // exact subscribed keys
    int connState = CONN_DISCONNECTED;
    std::string connectedLabel;                   // label of the current connection ("USB" too)
    std::vector<ConnRecord> conns;                // stored connections, in storing order
    std::string lastUsed;                         // label of the last connected record, "" none
};

inline State& st() { static State s; return s; }

inline std::recursive_mutex& mutex() { static std::recursive_mutex m; return m; }
struct Lock {
    std::lock_guard<std::recursive_mutex> g{mutex()};
};

// The records of `kind` ("@kind | <owner> | <rest>") that belong to a device: the trimmed <rest>
// of the device's own records, or else of those of its type (owner = its device-type label).
inline std::vector<std::string> deviceRecords(const std::string& kind, const std::string& device) {
    std::vector<std::string> own, ofType;
    Node* n = st().net.find(device);
    if (!n || !n->isDevice) return own;
    for (const std::string& line : st().net.records[kind]) {
        size_t a = line.find('|'), b = line.find('|', a + 1);
        if (b == std::string::npos) continue;
        std::string owner = trim(line.substr(a + 1, b - a - 1)), rest = trim(line.substr(b + 1));
        if (owner == device) own.push_back(rest);
        else if (owner == n->deviceType) ofType.push_back(rest);
    }
    return own.empty() ? ofType : own;
}

// Functions called by Init to reset the state kept by the other xifc_*.cpp files (commands,
// transactions, event log, history…): such a file registers one with
//     static xifc::InitHook hook([]{ /* reset my state; st() already re-read */ });
// Hooks run at the end of every Init, after network.txt was read. They must not fire callbacks.
inline std::vector<void (*)()>& initHooks() { static std::vector<void (*)()> v; return v; }
struct InitHook {
    explicit InitHook(void (*f)()) { initHooks().push_back(f); }
};

// Defined in xifc_core.cpp / xifc_conn.cpp.
bool loadNetwork(const std::string& path, Network& out, std::string& errors);
void loadConnections();                 // reads <dir>/xlib_data/connections.txt into st().conns
bool saveConnections();                 // writes it back
std::string connectionsFile();

// Defined in xifc_eventlog.cpp: appends an entry (now) to a device's event log; device "" = every
// device. category is a category name of the device's @eventcats (Alarm, Fault, Access, Command,
// Config). It fires onParamChange of <device>.EventLogSequenceNumber when subscribed.
void addEvent(const std::string& device, const std::string& category, const std::string& text);

// ---- JNI string conversion (real UTF-8 <-> UTF-16, no modified UTF-8) -------------------------
inline std::string toUtf8(JNIEnv* env, jstring s, bool* isNull = nullptr) {
    if (isNull) *isNull = (s == nullptr);
    if (!s) return std::string();
    jsize n = env->GetStringLength(s);
    const jchar* c = env->GetStringChars(s, nullptr);
    std::string out;
    out.reserve(n);
    for (jsize i = 0; i < n; ++i) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] <= 0xDFFF) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            ++i;
        } else if (cp >= 0xD800 && cp <= 0xDFFF) {
            cp = 0xFFFD;
        }
        if (cp < 0x80) {
            out += (char)cp;
        } else if (cp < 0x800) {
            out += (char)(0xC0 | (cp >> 6));
            out += (char)(0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out += (char)(0xE0 | (cp >> 12));
            out += (char)(0x80 | ((cp >> 6) & 0x3F));
            out += (char)(0x80 | (cp & 0x3F));
        } else {
            out += (char)(0xF0 | (cp >> 18));
            out += (char)(0x80 | ((cp >> 12) & 0x3F));
            out += (char)(0x80 | ((cp >> 6) & 0x3F));
            out += (char)(0x80 | (cp & 0x3F));
        }
    }
    env->ReleaseStringChars(s, c);
    return out;
}

inline jstring toJava(JNIEnv* env, const std::string& s) {
    std::vector<jchar> u;
    u.reserve(s.size());
    const unsigned char* p = (const unsigned char*)s.data();
    size_t n = s.size(), i = 0;
    while (i < n) {
        uint32_t cp;
        unsigned char b = p[i];
        size_t len;
        if (b < 0x80) { cp = b; len = 1; }
        else if ((b & 0xE0) == 0xC0) { cp = b & 0x1F; len = 2; }
        else if ((b & 0xF0) == 0xE0) { cp = b & 0x0F; len = 3; }
        else if ((b & 0xF8) == 0xF0) { cp = b & 0x07; len = 4; }
        else { cp = 0xFFFD; len = 1; }
        if (len > 1) {
            if (i + len > n) { cp = 0xFFFD; len = n - i; }
            else {
                for (size_t k = 1; k < len; ++k) {
                    if ((p[i + k] & 0xC0) != 0x80) { cp = 0xFFFD; len = k; break; }
                    cp = (cp << 6) | (p[i + k] & 0x3F);
                }
            }
        }
        i += len;
        if (cp >= 0x10000 && cp <= 0x10FFFF) {
            cp -= 0x10000;
            u.push_back((jchar)(0xD800 + (cp >> 10)));
            u.push_back((jchar)(0xDC00 + (cp & 0x3FF)));
        } else {
            u.push_back((jchar)(cp > 0x10FFFF ? 0xFFFD : cp));
        }
    }
    return env->NewString(u.data(), (jsize)u.size());
}

// ---- callbacks into Java ----------------------------------------------------------------------
inline JavaVM* g_vm = nullptr;          // set by JNI_OnLoad (xifc_core.cpp)
inline jobject g_target = nullptr;      // global ref to the XlibIfc of the latest Init/callbackInit

// Makes `obj` the callback target (replaces the previous global ref).
inline void setTarget(JNIEnv* env, jobject obj) {
    if (!obj) return;
    if (g_target && env->IsSameObject(g_target, obj)) return;
    if (g_target) env->DeleteGlobalRef(g_target);
    g_target = env->NewGlobalRef(obj);
}

// JNIEnv for the current thread: the one given (from the running native call) or one from the
// JavaVM, attaching the thread if needed (detached again when the scope ends).
class EnvScope {
public:
    explicit EnvScope(JNIEnv* given) : env_(given) {
        if (env_ || !g_vm) return;
        if (g_vm->GetEnv((void**)&env_, JNI_VERSION_1_6) != JNI_OK) {
            env_ = nullptr;
            if (g_vm->AttachCurrentThread((void**)&env_, nullptr) == JNI_OK) attached_ = true;
            else env_ = nullptr;
        }
    }
    ~EnvScope() { if (attached_) g_vm->DetachCurrentThread(); }
    JNIEnv* get() const { return env_; }
private:
    JNIEnv* env_ = nullptr;
    bool attached_ = false;
};

// Calls void method `name` `sig` on the callback target. A Java exception thrown by the callback
// is printed and cleared, so the native side can go on. Returns true if the call completed.
inline bool callTarget(JNIEnv* given, const char* name, const char* sig, const jvalue* args) {
    EnvScope scope(given);
    JNIEnv* env = scope.get();
    if (!env || !g_target) return false;
    if (env->ExceptionCheck()) return false;
    jclass cls = env->GetObjectClass(g_target);
    jmethodID m = env->GetMethodID(cls, name, sig);
    env->DeleteLocalRef(cls);
    if (!m) {
        env->ExceptionClear();
        std::fprintf(stderr, "xlib stand-in: no callback %s%s on the XlibIfc object\n", name, sig);
        return false;
    }
    env->CallVoidMethodA(g_target, m, args);
    if (env->ExceptionCheck()) {
        std::fprintf(stderr, "xlib stand-in: callback %s threw:\n", name);
        env->ExceptionDescribe();
        env->ExceptionClear();
        return false;
    }
    return true;
}

// onConnectionCallback(int state)
inline bool fireConnection(JNIEnv* env, int state) {
    jvalue a[1];
    a[0].i = state;
    return callTarget(env, "onConnectionCallback", "(I)V", a);
}

// onParamChange(key, value) — fired only if `key` is currently subscribed (exact string).
inline bool fireParamChange(JNIEnv* given, const std::string& key, const std::string& value) {
    {
        Lock l;
        if (!st().subscriptions.count(key)) return false;
    }
    EnvScope scope(given);
    JNIEnv* env = scope.get();
    if (!env) return false;
    jvalue a[2];
    a[0].l = toJava(env, key);
    a[1].l = toJava(env, value);
    bool ok = callTarget(env, "onParamChange", "(Ljava/lang/String;Ljava/lang/String;)V", a);
    env->DeleteLocalRef(a[0].l);
    env->DeleteLocalRef(a[1].l);
    return ok;
}

// Defined in xifc_network.cpp: a value or attribute (default, min, max, units, precision) as
// reported in the chosen units (UNIT parameters; anything else is returned unchanged), a value
// given in the chosen units as it is kept (metric), and the refresh of FaultCount/AlarmCount after
// `key` changed.
std::string shownValue(const Node& n, const std::string& metricValue);
std::string shownAttr(const Node& n, const std::string& attr, const std::string& metricText);
std::string metricValue(const Node& n, const std::string& shownValue);   // the inverse of shownValue
void deviceValueChanged(JNIEnv* env, const std::string& key);

// Sets a parameter's current value; fires onParamChange when it changed and the key is subscribed.
// Returns false when there is no such parameter.
inline bool changeParam(JNIEnv* env, const std::string& key, const std::string& value) {
    std::string old, shown;
    {
        Lock l;
        Node* n = st().net.findParam(key);
        if (!n) return false;
        old = n->value;
        n->value = value;
        shown = shownValue(*n, value);
    }
    if (old != value) {
        fireParamChange(env, key, shown);
        deviceValueChanged(env, key);
    }
    return true;
}

// onDevicePresence(present, deviceKey)
inline bool fireDevicePresence(JNIEnv* given, bool present, const std::string& deviceKey) {
    EnvScope scope(given);
    JNIEnv* env = scope.get();
    if (!env) return false;
    jvalue a[2];
    a[0].z = present ? JNI_TRUE : JNI_FALSE;
    a[1].l = toJava(env, deviceKey);
    bool ok = callTarget(env, "onDevicePresence", "(ZLjava/lang/String;)V", a);
    env->DeleteLocalRef(a[1].l);
    return ok;
}

// onCommitProgress(stateOrdinal 0..8, count)
inline bool fireCommitProgress(JNIEnv* env, int state, int count) {
    jvalue a[2];
    a[0].i = state;
    a[1].i = count;
    return callTarget(env, "onCommitProgress", "(II)V", a);
}

// onLogStatus(status 0..2)
inline bool fireLogStatus(JNIEnv* env, int status) {
    jvalue a[1];
    a[0].i = status;
    return callTarget(env, "onLogStatus", "(I)V", a);
}

// onLogRecieve(epochSec, message, seqNo)
inline bool fireLogReceive(JNIEnv* given, int epochSec, const std::string& msg, int seqNo) {
    EnvScope scope(given);
    JNIEnv* env = scope.get();
    if (!env) return false;
    jvalue a[3];
    a[0].i = epochSec;
    a[1].l = toJava(env, msg);
    a[2].i = seqNo;
    bool ok = callTarget(env, "onLogRecieve", "(ILjava/lang/String;I)V", a);
    env->DeleteLocalRef(a[1].l);
    return ok;
}

}  // namespace xifc

#define XIFC_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ralretix_avanti_XlibIfc_##name
