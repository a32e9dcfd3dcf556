// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// Core part: JNI_OnLoad, Init (reads network.txt, resets all state), version, features,
// languages and strings, callback target, subscriptions, and the generic readers of the
// parameter tree (getParam, getParamInfo, _getType, getChildKeys, getChildCount, getLabel).
#include "xifc.h"

#include <dirent.h>

#include <algorithm>
#include <cctype>
#include <cstdlib>
#include <fstream>
#include <sstream>

using namespace xifc;

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

namespace {

// Reads a whole file as lines (UTF-8; a leading BOM and trailing CRs are dropped).
bool readLines(const std::string& path, std::vector<std::string>& lines) {
    std::ifstream in(path, std::ios::binary);
    if (!in) return false;
    std::string line;
    bool first = true;
    while (std::getline(in, line)) {
        if (first && line.compare(0, 3, "\xEF\xBB\xBF") == 0) line.erase(0, 3);
        first = false;
        if (!line.empty() && line.back() == '\r') line.pop_back();
        lines.push_back(line);
    }
    return true;
}

bool validCode(const std::string& code) {
    if (code.empty()) return false;
    for (char c : code)
        if (!(std::isalnum((unsigned char)c) || c == '_' || c == '-')) return false;
    return true;
}

std::string langFile(const std::string& code) {
    return st().dir + "/lang_" + code + ".txt";
}

// Reads lang_<code>.txt: `KEY=text` lines, `#` comments; `\n` in a text is a line break and `\\`
// a backslash.
bool readLanguage(const std::string& code, std::map<std::string, std::string>& table) {
    if (!validCode(code) || st().dir.empty()) return false;
    std::vector<std::string> lines;
    if (!readLines(langFile(code), lines)) return false;
    table.clear();
    for (const std::string& raw : lines) {
        std::string line = trim(raw);
        if (line.empty() || line[0] == '#') continue;
        size_t eq = line.find('=');
        if (eq == std::string::npos) continue;
        std::string key = trim(line.substr(0, eq));
        std::string text = line.substr(eq + 1);
        if (!text.empty() && text[0] == ' ') text = trim(text);
        std::string out;
        for (size_t i = 0; i < text.size(); ++i) {
            if (text[i] == '\\' && i + 1 < text.size() && (text[i + 1] == 'n' || text[i + 1] == '\\')) {
                out += text[i + 1] == 'n' ? '\n' : '\\';
                ++i;
            } else {
                out += text[i];
            }
        }
        if (!key.empty()) table[key] = out;
    }
    return true;
}

// Display name of a language file (its LANGUAGE= line), or "" if none.
std::string languageName(const std::string& code) {
    std::map<std::string, std::string> t;
    if (!readLanguage(code, t)) return "";
    auto it = t.find("LANGUAGE");
    return it == t.end() ? "" : trim(it->second);
}

// Java system property, read through System.getProperty.
std::string systemProperty(JNIEnv* env, const char* name, bool* found) {
    *found = false;
    jclass sys = env->FindClass("java/lang/System");
    if (!sys) { env->ExceptionClear(); return ""; }
    jmethodID get = env->GetStaticMethodID(sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    if (!get) { env->ExceptionClear(); env->DeleteLocalRef(sys); return ""; }
    jstring jname = env->NewStringUTF(name);
    jstring v = (jstring)env->CallStaticObjectMethod(sys, get, jname);
    std::string out;
    if (env->ExceptionCheck()) env->ExceptionClear();
    else if (v) { *found = true; out = toUtf8(env, v); }
    if (v) env->DeleteLocalRef(v);
    env->DeleteLocalRef(jname);
    env->DeleteLocalRef(sys);
    return out;
}

bool validKey(const std::string& key) {
    if (key.empty()) return false;
    for (const std::string& seg : split(key, '.'))
        if (seg.empty() || trim(seg) != seg) return false;
    return key.find_first_of(",|") == std::string::npos;
}

int typeFromName(const std::string& name) {
    for (int i = 0; i < 6; ++i)
        if (name == kTypeNames[i]) return i;
    return -1;
}

// Range read of a history series: "<S>.<a>-<b>.<leaf>" = values of <S>.<i>.<leaf> for i = a..b
// joined by ',' (missing entries skipped); null when <S> does not exist.
bool rangeRead(Network& net, const std::string& key, std::string& out) {
    std::vector<std::string> segs = split(key, '.');
    for (size_t i = 1; i + 1 < segs.size(); ++i) {
        const std::string& s = segs[i];
        size_t dash = s.find('-');
        if (dash == std::string::npos || dash == 0 || dash + 1 == s.size()) continue;
        std::string a = s.substr(0, dash), b = s.substr(dash + 1);
        if (a.find_first_not_of("0123456789") != std::string::npos ||
            b.find_first_not_of("0123456789") != std::string::npos || a.size() > 9 || b.size() > 9)
            continue;
        std::vector<std::string> pre(segs.begin(), segs.begin() + i), post(segs.begin() + i + 1, segs.end());
        std::string series = join(pre, '.'), leaf = join(post, '.');
        if (!net.find(series)) return false;
        long from = std::atol(a.c_str()), to = std::atol(b.c_str());
        std::vector<std::string> vals;
        for (long k = from; k <= to && k - from < 1000000; ++k) {
            Node* n = net.findParam(series + "." + std::to_string(k) + "." + leaf);
            if (n) vals.push_back(shownValue(*n, n->value));
        }
        out = join(vals, ',');
        return true;
    }
    return false;
}

// Label of a key: parameter label (attr `label`, else its last key segment), device-type label
// for a device key, "" for the root; nullptr-equivalent (false) otherwise.
bool labelOf(Network& net, const std::string& key, std::string& out) {
    if (key.empty()) { out = ""; return true; }
    Node* n = net.find(key);
    if (!n) return false;
    auto it = n->attr.find("label");
    if (it != n->attr.end()) { out = it->second; return true; }
    if (n->isDevice) { out = n->deviceType; return true; }
    if (n->isParam) { out = lastSegment(key); return true; }
    return false;
}

void collectSubtree(Network& net, const std::string& parent, const std::string& prefix,
                    std::vector<std::string>& out) {
    Node* p = net.find(parent);
    if (!p) return;
    for (const std::string& name : p->children) {
        std::string whole = Network::childKey(parent, name);
        std::string rel = prefix.empty() ? name : prefix + "." + name;
        Node* c = net.find(whole);
        if (c && c->isParam) out.push_back(rel);
        collectSubtree(net, whole, rel, out);
    }
}

std::vector<std::string> childKeys(Network& net, const std::string& parent, int mode) {
    std::vector<std::string> out;
    Node* p = net.find(parent);
    if (!p) return out;
    if (mode == WHOLE_SUB_TREE) {
        collectSubtree(net, parent, "", out);
        return out;
    }
    for (const std::string& name : p->children) {
        Node* c = net.find(Network::childKey(parent, name));
        if (!c) continue;
        if (mode == CHILD_PARAMS_ONLY && c->isParam) out.push_back(name);
        if (mode == CHILD_CONTAINERS_ONLY && !c->children.empty()) out.push_back(name);
    }
    return out;
}

jstring jstr(JNIEnv* env, const std::string& s) { return toJava(env, s); }

}  // namespace

namespace xifc {

// network.txt reader; the format is documented at the top of stubs/xlib/network.txt.
bool loadNetwork(const std::string& path, Network& net, std::string& errors) {
    net = Network();
    net.path = path;
    std::vector<std::string> lines;
    if (!readLines(path, lines)) {
        errors += "cannot read " + path + "\n";
        return false;
    }
    bool ok = true;
    auto fail = [&](size_t lineNo, const std::string& msg) {
        errors += path + ":" + std::to_string(lineNo) + ": " + msg + "\n";
        ok = false;
    };
    for (size_t ln = 0; ln < lines.size(); ++ln) {
        std::string line = trim(lines[ln]);
        if (line.empty() || line[0] == '#') continue;
        std::vector<std::string> f = split(line, '|');
        for (std::string& s : f) s = trim(s);
        const std::string& head = f[0];
        if (head == "network") {
            for (size_t i = 1; i < f.size(); ++i) {
                size_t eq = f[i].find('=');
                std::string k = trim(f[i].substr(0, eq)), v = eq == std::string::npos ? "" : trim(f[i].substr(eq + 1));
                if (k == "address") net.address = v;
                else if (k == "port") net.port = v;
                else if (k == "password") net.password = v;
                else fail(ln + 1, "unknown network attribute '" + k + "'");
            }
        } else if (head == "features") {
            for (size_t i = 1; i < f.size(); ++i) {
                std::string name = f[i];
                if (name.compare(0, 5, "FEAT_") == 0) name = name.substr(5);
                int idx = -1;
                for (int k = 0; k < FEAT_COUNT; ++k)
                    if (name == kFeatureNames[k]) idx = k;
                if (idx < 0) fail(ln + 1, "unknown feature '" + f[i] + "'");
                else net.features[idx] = true;
            }
        } else if (head == "device") {
            if (f.size() < 3 || !validKey(f[1]) || f[1].find('.') != std::string::npos) {
                fail(ln + 1, "expected: device | <key without dots> | <type label> [| lost]");
                continue;
            }
            Node& d = net.ensure(f[1]);
            d.isDevice = true;
            d.deviceType = f[2];
            for (size_t i = 3; i < f.size(); ++i) {
                if (f[i] == "lost") d.lost = true;
                else if (f[i] != "present") fail(ln + 1, "unknown device flag '" + f[i] + "'");
            }
        } else if (head.size() > 1 && head[0] == '@') {
            net.records[head.substr(1)].push_back(line);
        } else {
            if (f.size() < 2 || !validKey(head)) {
                fail(ln + 1, "expected: <key> | <TYPE> | <value> [| attr=value]...");
                continue;
            }
            int type = typeFromName(f[1]);
            if (type < 0) { fail(ln + 1, "unknown type '" + f[1] + "'"); continue; }
            Node& n = net.ensure(head);
            if (n.isParam) fail(ln + 1, "duplicate key '" + head + "' (the later line wins)");
            n.isParam = true;
            n.type = type;
            n.value = f.size() > 2 ? f[2] : "";
            n.attr.clear();
            for (size_t i = 3; i < f.size(); ++i) {
                size_t eq = f[i].find('=');
                if (eq == std::string::npos || eq == 0) { fail(ln + 1, "bad attribute '" + f[i] + "'"); continue; }
                n.attr[trim(f[i].substr(0, eq))] = trim(f[i].substr(eq + 1));
            }
            if (type == T_ENUM && enumIndex(n) < 0)
                fail(ln + 1, "ENUM value '" + n.value + "' is not one of possibles=");
            if (type == T_BOOL && n.value != "0" && n.value != "1")
                fail(ln + 1, "BOOL value must be 0 or 1");
        }
    }
    return ok;
}

}  // namespace xifc

// ---- life cycle -------------------------------------------------------------------------------

XIFC_FN(jboolean, Init)(JNIEnv* env, jobject thiz, jstring jdir, jstring /*cfg: ANDROID_ID*/) {
    Lock l;
    setTarget(env, thiz);
    State& s = st();
    // Reset everything (tests run one after another in one JVM).
    s = State();
    s.dir = toUtf8(env, jdir);
    while (s.dir.size() > 1 && s.dir.back() == '/') s.dir.pop_back();

    bool ok = !s.dir.empty();
    // English by default (an empty table if lang_en.txt is absent).
    readLanguage("en", s.strings);
    s.langCode = "en";

    bool found = false;
    std::string path = systemProperty(env, "xlib.network", &found);
    std::string errors;
    if (!found || path.empty()) {
        errors = "system property xlib.network is not set; the network is empty\n";
        ok = false;
    } else {
        s.netLoaded = loadNetwork(path, s.net, errors);
        ok = ok && s.netLoaded;
    }
    for (const std::string& e : split(errors, '\n'))
        if (!e.empty()) std::fprintf(stderr, "xlib stand-in: %s\n", e.c_str());

    if (!s.dir.empty()) loadConnections();
    for (auto f : initHooks()) f();
    return ok ? JNI_TRUE : JNI_FALSE;
}

XIFC_FN(jboolean, callbackInit)(JNIEnv* env, jobject thiz) {
    Lock l;
    setTarget(env, thiz);
    return JNI_TRUE;
}

XIFC_FN(void, callbackFinish)(JNIEnv*, jobject) {
    // Nothing to release: the target stays valid until the next Init replaces it, so callbacks
    // between one activity's pause and the next one's resume still reach the Java object.
}

XIFC_FN(jstring, getLibVersion)(JNIEnv* env, jobject) {
    return jstr(env, kLibVersion);
}

XIFC_FN(jboolean, isFeatureSupported)(JNIEnv*, jobject, jint feature) {
    Lock l;
    if (feature < 0 || feature >= FEAT_COUNT) return JNI_FALSE;
    return st().net.features[feature] ? JNI_TRUE : JNI_FALSE;
}

// ---- languages and strings --------------------------------------------------------------------

XIFC_FN(jstring, listLanguages)(JNIEnv* env, jobject) {
    Lock l;
    std::vector<std::string> codes;
    if (!st().dir.empty()) {
        if (DIR* d = opendir(st().dir.c_str())) {
            while (dirent* e = readdir(d)) {
                std::string name = e->d_name;
                if (name.size() > 9 && name.compare(0, 5, "lang_") == 0 &&
                    name.compare(name.size() - 4, 4, ".txt") == 0) {
                    std::string code = name.substr(5, name.size() - 9);
                    if (validCode(code)) codes.push_back(code);
                }
            }
            closedir(d);
        }
    }
    std::sort(codes.begin(), codes.end(), [](const std::string& a, const std::string& b) {
        if (a == "en" || b == "en") return a == "en" && b != "en";
        return a < b;
    });
    std::vector<std::string> entries;
    for (const std::string& code : codes) {
        std::string name = languageName(code);
        for (char& c : name)
            if (c == ',' || c == '|') c = ' ';
        name = trim(name);
        if (name.empty()) name = code;
        entries.push_back(code + "," + name);
    }
    return jstr(env, join(entries, '|'));
}

XIFC_FN(jboolean, loadLanguage)(JNIEnv* env, jobject, jstring jcode) {
    Lock l;
    std::string code = trim(toUtf8(env, jcode));
    std::map<std::string, std::string> table;
    if (!readLanguage(code, table)) return JNI_FALSE;
    st().strings.swap(table);
    st().langCode = code;
    return JNI_TRUE;
}

XIFC_FN(jstring, getLoadedLanguage)(JNIEnv* env, jobject) {
    Lock l;
    return jstr(env, st().langCode);
}

XIFC_FN(jstring, getString)(JNIEnv* env, jobject, jstring jid) {
    Lock l;
    bool isNull = false;
    std::string id = toUtf8(env, jid, &isNull);
    if (isNull) return jstr(env, "");
    auto it = st().strings.find(id);
    return jstr(env, it == st().strings.end() ? std::string() : it->second);
}

// ---- subscriptions ----------------------------------------------------------------------------

XIFC_FN(jboolean, subscribe)(JNIEnv* env, jobject, jstring jkey) {
    Lock l;
    bool isNull = false;
    std::string key = toUtf8(env, jkey, &isNull);
    if (isNull) return JNI_FALSE;
    st().subscriptions.insert(key);
    return JNI_TRUE;
}

XIFC_FN(jboolean, unsubscribe)(JNIEnv* env, jobject, jstring jkey) {
    Lock l;
    bool isNull = false;
    std::string key = toUtf8(env, jkey, &isNull);
    if (isNull) return JNI_FALSE;
    return st().subscriptions.erase(key) ? JNI_TRUE : JNI_FALSE;
}

// ---- parameter tree readers -------------------------------------------------------------------

XIFC_FN(jstring, getParam)(JNIEnv* env, jobject, jstring jkey) {
    Lock l;
    bool isNull = false;
    std::string key = toUtf8(env, jkey, &isNull);
    if (isNull) return nullptr;
    Network& net = st().net;
    if (Node* n = net.findParam(key)) return jstr(env, shownValue(*n, n->value));
    std::string joined;
    if (rangeRead(net, key, joined)) return jstr(env, joined);
    return nullptr;
}

XIFC_FN(jstring, getParamInfo)(JNIEnv* env, jobject, jstring jkey, jint kind) {
    Lock l;
    bool isNull = false;
    std::string key = toUtf8(env, jkey, &isNull);
    if (isNull) return nullptr;
    Network& net = st().net;
    if (kind == PV_LABEL) {
        std::string label;
        return labelOf(net, key, label) && !key.empty() ? jstr(env, label) : nullptr;
    }
    Node* n = net.findParam(key);
    if (!n) return nullptr;
    auto attr = [&](const char* name) -> jstring {
        auto it = n->attr.find(name);
        return it == n->attr.end() ? nullptr : jstr(env, shownAttr(*n, name, it->second));
    };
    switch (kind) {
        case PV_CURRENT: return jstr(env, shownValue(*n, n->value));
        case PV_DEFAULT: return attr("default");
        case PV_MIN: return attr("min");
        case PV_MAX: return attr("max");
        case PV_POSSIBLES: return attr("possibles");
        case PV_UNITS: return attr("units");
        case PV_INDEX: {
            if (n->type != T_ENUM) return nullptr;
            int idx = enumIndex(*n);
            return idx < 0 ? nullptr : jstr(env, std::to_string(idx));
        }
        case PV_PRECISION: return attr("precision");
        default: return nullptr;
    }
}

XIFC_FN(jint, _1getType)(JNIEnv* env, jobject, jstring jkey) {
    Lock l;
    bool isNull = false;
    std::string key = toUtf8(env, jkey, &isNull);
    if (isNull) return -1;
    Node* n = st().net.findParam(key);
    return n ? n->type : -1;
}

XIFC_FN(jstring, getChildKeys)(JNIEnv* env, jobject, jstring jparent, jint mode) {
    Lock l;
    std::string parent = toUtf8(env, jparent);
    return jstr(env, join(childKeys(st().net, parent, mode), ','));
}

XIFC_FN(jint, getChildCount)(JNIEnv* env, jobject, jstring jparent, jint mode) {
    Lock l;
    std::string parent = toUtf8(env, jparent);
    return (jint)childKeys(st().net, parent, mode).size();
}

XIFC_FN(jstring, getLabel)(JNIEnv* env, jobject, jstring jkey) {
    Lock l;
    bool isNull = false;
    std::string key = toUtf8(env, jkey, &isNull);
    if (isNull) return nullptr;
    std::string label;
    return labelOf(st().net, key, label) ? jstr(env, label) : nullptr;
}
