// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// Connections part: stored connections (kept in <Init folder>/xlib_data/connections.txt, so they
// outlast a restart), initComms against the simulated network of network.txt, connection state.
//
// initComms(label) checks the stored record:
//  - type ETH_DIR: the ip (text before ':') must equal `address` of network.txt; a port in the
//    record is accepted when network.txt names no port, otherwise it must equal that port (no
//    port in the record = the default port, always accepted). Nothing opens a socket.
//  - type ETH_ANY (Discover): finds the network whatever the record's address.
//  - password: the stored one, else XlibIfc.getConnectionPassword(); it must equal `password`.
// It answers true and reports the outcome through onConnectionCallback: 2 CONN_CONNECTED,
// 1 CONN_LOGIN_FAILED or 7 CONN_NOT_FOUND (the state becomes that value). It answers false
// (no callback) for an unknown label. initComms("USB") connects iff the USB feature is on.
#include "xifc.h"

#include <sys/stat.h>

#include <cctype>
#include <cstdio>
#include <cstdlib>
#include <ctime>
#include <fstream>

using namespace xifc;

namespace {

const char* const kDataDir = "xlib_data";   // a subfolder: the app wipes plain files of its
                                            // files folder when it re-extracts its assets

std::string hexEncode(const std::string& s) {
    static const char* d = "0123456789abcdef";
    std::string out;
    for (unsigned char c : s) { out += d[c >> 4]; out += d[c & 15]; }
    return out;
}

std::string hexDecode(const std::string& s) {
    std::string out;
    auto v = [](char c) -> int {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    };
    for (size_t i = 0; i + 1 < s.size(); i += 2) {
        int h = v(s[i]), l = v(s[i + 1]);
        if (h < 0 || l < 0) break;
        out += (char)(h * 16 + l);
    }
    return out;
}

ConnRecord* findRecord(const std::string& label) {
    for (ConnRecord& r : st().conns)
        if (r.label == label) return &r;
    return nullptr;
}

// A field of the comma/bar-separated Java record must not contain these.
bool cleanField(const std::string& s) {
    return !s.empty() && s.find_first_of(",|\t\r\n") == std::string::npos;
}

std::string javaPassword(JNIEnv* env, jobject thiz) {
    if (!thiz) return "";
    jclass cls = env->GetObjectClass(thiz);
    jmethodID m = env->GetMethodID(cls, "getConnectionPassword", "()Ljava/lang/String;");
    env->DeleteLocalRef(cls);
    if (!m) { env->ExceptionClear(); return ""; }
    jstring v = (jstring)env->CallObjectMethod(thiz, m);
    if (env->ExceptionCheck()) { env->ExceptionDescribe(); env->ExceptionClear(); return ""; }
    std::string out = toUtf8(env, v);
    if (v) env->DeleteLocalRef(v);
    return out;
}

bool store(JNIEnv* env, jstring jlabel, jstring jtype, jstring jaddr, jstring jpwd, bool withPwd) {
    Lock l;
    if (st().dir.empty()) return false;
    std::string label = trim(toUtf8(env, jlabel));
    std::string type = trim(toUtf8(env, jtype));
    std::string addr = trim(toUtf8(env, jaddr));
    bool pwdNull = false;
    std::string pwd = withPwd ? toUtf8(env, jpwd, &pwdNull) : std::string();
    for (char& c : type) c = (char)toupper((unsigned char)c);
    if (!cleanField(label) || !cleanField(addr) || addr.find(' ') != std::string::npos) return false;
    if (type != "ETH_DIR" && type != "ETH_ANY") return false;
    if (pwd.find_first_of("\r\n") != std::string::npos) return false;

    std::vector<ConnRecord> saved = st().conns;
    ConnRecord* r = findRecord(label);
    if (!r) {
        ConnRecord n;
        n.label = label;
        n.created = (long long)time(nullptr);
        st().conns.push_back(n);
        r = &st().conns.back();
    }
    r->type = type;
    r->address = addr;
    if (!withPwd) {
        // "store password" unticked: nothing stored any more.
        r->pwdStored = false;
        r->password.clear();
    } else if (!pwd.empty()) {
        r->pwdStored = true;
        r->password = pwd;
    }
    // withPwd && pwd empty: the edit form left the field empty to keep the stored password
    // (CreateConnectionFragment accepts an empty field only then); a record without one stays so.
    if (!saveConnections()) {
        st().conns = saved;
        return false;
    }
    return true;
}

}  // namespace

namespace xifc {

std::string connectionsFile() {
    return st().dir + "/" + kDataDir + "/connections.txt";
}

// File format (written by this code only): comment lines start with '#';
//   last<TAB><label of the last used connection>
//   conn<TAB>label<TAB>type<TAB>address<TAB>created<TAB>lastConnect<TAB>pwdFlag<TAB>hex(password)
void loadConnections() {
    State& s = st();
    s.conns.clear();
    s.lastUsed.clear();
    std::ifstream in(connectionsFile(), std::ios::binary);
    if (!in) return;
    std::string line;
    while (std::getline(in, line)) {
        if (!line.empty() && line.back() == '\r') line.pop_back();
        if (line.empty() || line[0] == '#') continue;
        std::vector<std::string> f = split(line, '\t');
        if (f[0] == "last" && f.size() >= 2) {
            s.lastUsed = f[1];
        } else if (f[0] == "conn" && f.size() >= 7) {
            ConnRecord r;
            r.label = f[1];
            r.type = f[2];
            r.address = f[3];
            r.created = std::atoll(f[4].c_str());
            r.lastConnect = std::atoll(f[5].c_str());
            r.pwdStored = f[6] == "1";
            r.password = f.size() >= 8 ? hexDecode(f[7]) : "";
            if (!findRecord(r.label)) s.conns.push_back(r);
        }
    }
    if (!s.lastUsed.empty() && !findRecord(s.lastUsed)) s.lastUsed.clear();
}

bool saveConnections() {
    State& s = st();
    if (s.dir.empty()) return false;
    std::string dir = s.dir + "/" + kDataDir;
    mkdir(dir.c_str(), 0700);
    std::string file = connectionsFile(), tmp = file + ".tmp";
    {
        std::ofstream out(tmp, std::ios::binary | std::ios::trunc);
        if (!out) return false;
        out << "# xlib stand-in: stored connections (written by the library; do not edit)\n";
        if (!s.lastUsed.empty()) out << "last\t" << s.lastUsed << "\n";
        for (const ConnRecord& r : s.conns)
            out << "conn\t" << r.label << "\t" << r.type << "\t" << r.address << "\t" << r.created
                << "\t" << r.lastConnect << "\t" << (r.pwdStored ? "1" : "0") << "\t"
                << hexEncode(r.pwdStored ? r.password : "") << "\n";
        out.flush();
        if (!out) return false;
    }
    return std::rename(tmp.c_str(), file.c_str()) == 0;
}

}  // namespace xifc

// storeConnection(label, type, address) — no stored password
extern "C" JNIEXPORT jboolean JNICALL
Java_com_ralretix_avanti_XlibIfc_storeConnection__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
    JNIEnv* env, jobject, jstring label, jstring type, jstring address) {
    return store(env, label, type, address, nullptr, false) ? JNI_TRUE : JNI_FALSE;
}

// storeConnection(label, type, address, password)
extern "C" JNIEXPORT jboolean JNICALL
Java_com_ralretix_avanti_XlibIfc_storeConnection__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
    JNIEnv* env, jobject, jstring label, jstring type, jstring address, jstring password) {
    return store(env, label, type, address, password, true) ? JNI_TRUE : JNI_FALSE;
}

XIFC_FN(jstring, getStoredConnections)(JNIEnv* env, jobject) {
    Lock l;
    std::vector<std::string> recs;
    for (const ConnRecord& r : st().conns) recs.push_back(r.toJavaRecord());
    return toJava(env, join(recs, '|'));
}

XIFC_FN(jstring, getLastUsedConnection)(JNIEnv* env, jobject) {
    Lock l;
    ConnRecord* r = st().lastUsed.empty() ? nullptr : findRecord(st().lastUsed);
    return toJava(env, r ? r->toJavaRecord() : std::string());
}

XIFC_FN(jboolean, deleteConnection)(JNIEnv* env, jobject, jstring jlabel) {
    Lock l;
    std::string label = trim(toUtf8(env, jlabel));
    State& s = st();
    std::vector<ConnRecord> saved = s.conns;
    std::string savedLast = s.lastUsed;
    for (size_t i = 0; i < s.conns.size(); ++i) {
        if (s.conns[i].label != label) continue;
        s.conns.erase(s.conns.begin() + i);
        if (s.lastUsed == label) s.lastUsed.clear();
        if (!saveConnections()) {
            s.conns = saved;
            s.lastUsed = savedLast;
            return JNI_FALSE;
        }
        return JNI_TRUE;
    }
    return JNI_FALSE;
}

XIFC_FN(jboolean, initComms)(JNIEnv* env, jobject thiz, jstring jlabel) {
    Lock l;
    State& s = st();
    std::string label = trim(toUtf8(env, jlabel));
    if (label.empty()) return JNI_FALSE;

    if (label == "USB") {
        if (!s.net.features[FEAT_CONNECTIVITY_USB]) return JNI_FALSE;
        s.connState = CONN_CONNECTED;
        s.connectedLabel = "USB";
        fireConnection(env, CONN_CONNECTED);
        return JNI_TRUE;
    }

    ConnRecord* r = findRecord(label);
    if (!r) return JNI_FALSE;

    int result;
    bool found = false;
    if (r->type == "ETH_ANY") {
        found = s.netLoaded;
    } else {
        size_t colon = r->address.find(':');
        std::string ip = r->address.substr(0, colon);
        std::string port = colon == std::string::npos ? "" : r->address.substr(colon + 1);
        found = s.netLoaded && !s.net.address.empty() && ip == s.net.address &&
                (s.net.port.empty() || port.empty() || port == s.net.port);
    }
    if (!found) {
        result = CONN_NOT_FOUND;
    } else {
        std::string pwd = r->pwdStored ? r->password : javaPassword(env, thiz);
        result = pwd == s.net.password ? CONN_CONNECTED : CONN_LOGIN_FAILED;
    }

    s.connState = result;
    if (result == CONN_CONNECTED) {
        s.connectedLabel = r->label;
        std::vector<ConnRecord> saved = s.conns;
        std::string savedLast = s.lastUsed;
        r->lastConnect = (long long)time(nullptr);
        s.lastUsed = r->label;
        if (!saveConnections()) {
            // Still connected; only the bookkeeping could not be written.
            std::fprintf(stderr, "xlib stand-in: cannot write %s\n", connectionsFile().c_str());
            s.conns = saved;
            s.lastUsed = savedLast;
        }
    } else {
        s.connectedLabel.clear();
    }
    fireConnection(env, result);
    return JNI_TRUE;
}

XIFC_FN(jint, getConnectionState)(JNIEnv*, jobject) {
    Lock l;
    int c = st().connState;
    return (c >= CONN_NEEDS_LOGIN && c <= CONN_NOT_FOUND) ? c : CONN_DISCONNECTED;
}
