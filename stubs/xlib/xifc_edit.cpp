// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// Editing: setParam with validation by type, MIN/MAX and POSSIBLES, and the edit transaction
// (begin, commit with onCommitProgress, cancel) that DeviceEditActivity and FragCommitStatus use.
// Inside a transaction a change stays pending until commitTransaction applies it; outside one
// (a control on another screen) it applies at once. Relay keys built from translated texts are
// mapped to the keys network.txt declares with the IDS_UI_RELAY_* ids.
#include "xifc.h"

#include <cstdlib>

using namespace xifc;

namespace {

// FragCommitStatus.TransactionCommitState ordinals.
enum CommitState {
    COMMIT_EMPTY = 0, COMMIT_NOT_VALID, COMMIT_STARTED, COMMIT_SENDING, COMMIT_SEND_COMPLETE,
    COMMIT_GETTING, COMMIT_GETTING_COMPLETE, COMMIT_SUCCESS, COMMIT_FAILED
};

struct Edit {
    bool open = false;                                         // a transaction was begun
    std::vector<std::pair<std::string, std::string>> pending;  // key as the app wrote it, value
};

Edit& ed() { static Edit e; return e; }

xifc::InitHook resetHook([] { ed() = Edit(); });

// "<parent>.<translated IDS_UI_RELAY_* text>" -> "<parent>.<IDS_UI_RELAY_* id>".
std::string declaredKey(const std::string& key) {
    std::string text = lastSegment(key);
    for (const auto& s : st().strings)
        if (s.first.compare(0, 13, "IDS_UI_RELAY_") == 0 && s.second == text)
            return Network::childKey(parentKey(key), s.first);
    return key;
}

struct SetAlias {
    SetAlias() { g_declaredKey = declaredKey; }
} setAlias;

bool toNumber(const std::string& s, bool integer, double& out) {
    if (s.empty()) return false;
    char* end = nullptr;
    out = integer ? (double)std::strtoll(s.c_str(), &end, 10) : std::strtod(s.c_str(), &end);
    return *end == '\0';
}

// True when `value` is a valid value of `n`: its type's format, within MIN/MAX, one of POSSIBLES.
bool valid(const Node& n, const std::string& value) {
    auto attr = [&](const char* name) {
        auto it = n.attr.find(name);
        return it == n.attr.end() ? std::string() : it->second;
    };
    switch (n.type) {
        case T_BOOL: return value == "0" || value == "1";
        case T_ENUM: {
            for (const std::string& p : split(attr("possibles"), ','))
                if (p == value) return true;
            return false;
        }
        case T_INT: case T_REAL: case T_UNIT: {
            double v, limit;
            if (!toNumber(value, n.type == T_INT, v)) return false;
            if (toNumber(attr("min"), false, limit) && v < limit) return false;
            if (toNumber(attr("max"), false, limit) && v > limit) return false;
            return true;
        }
        default: return true;
    }
}

// Same value for the parameter's type ("0.08" equals "0.080" for a number).
bool same(const Node& n, const std::string& a, const std::string& b) {
    double x, y;
    if (n.type == T_INT || n.type == T_REAL || n.type == T_UNIT)
        if (toNumber(a, false, x) && toNumber(b, false, y)) return x == y;
    return a == b;
}

std::pair<std::string, std::string>* pendingOf(const std::string& key) {
    for (auto& p : ed().pending)
        if (p.first == key) return &p;
    return nullptr;
}

}  // namespace

// True only when the value changed and is valid. The value comes in the chosen units and is kept
// metric. A refused value is not sent back (the control sends its whole text at every keystroke)
// and not applied; it drops a pending change of the same key, so that a commit sends the last
// valid value typed, or nothing.
XIFC_FN(jboolean, setParam)(JNIEnv* env, jobject, jstring jkey, jstring jvalue) {
    std::string key = toUtf8(env, jkey), value;
    {
        Lock l;
        Node* n = st().net.findParam(key);
        if (!n) return JNI_FALSE;
        value = metricValue(*n, toUtf8(env, jvalue));
        auto* p = pendingOf(key);
        std::string current = p ? p->second : n->value;
        if (valid(*n, value)) {
            if (same(*n, value, current)) return JNI_FALSE;
            if (!ed().open) return changeParam(env, key, value) ? JNI_TRUE : JNI_FALSE;
            if (p) p->second = value;
            else ed().pending.emplace_back(key, value);
            return JNI_TRUE;
        }
        if (p) ed().pending.erase(ed().pending.begin() + (p - ed().pending.data()));
    }
    return JNI_FALSE;
}

// Editing needs a connection and an admin login (access level 2 or more).
XIFC_FN(jboolean, beginTransaction)(JNIEnv*, jobject) {
    Lock l;
    Node* level = st().net.findParam("CurrentAccessLevel");
    if (st().connState != CONN_CONNECTED || !level || std::atoi(level->value.c_str()) < 2)
        return JNI_FALSE;
    ed() = Edit();
    ed().open = true;
    return JNI_TRUE;
}

// Sends the pending changes: STARTED(n), SENDING(1..n), SEND_COMPLETE(n), then reads them back:
// GETTING(1..n), GETTING_COMPLETE, SUCCESS; FAILED when a change is for a device not present.
// Nothing to send (or no transaction): EMPTY. The transaction ends either way.
XIFC_FN(void, commitTransaction)(JNIEnv* env, jobject) {
    std::vector<std::pair<std::string, std::string>> changes;
    bool lost = false;
    {
        Lock l;
        for (auto& p : ed().pending) {
            Node* n = st().net.findParam(p.first);
            if (n && !same(*n, p.second, n->value)) changes.push_back(p);
            Node* dev = st().net.find(split(p.first, '.')[0]);
            lost = lost || (dev && dev->lost);
        }
        ed() = Edit();
    }
    int count = (int)changes.size();
    if (count == 0) { fireCommitProgress(env, COMMIT_EMPTY, 0); return; }
    fireCommitProgress(env, COMMIT_STARTED, count);
    if (lost) { fireCommitProgress(env, COMMIT_FAILED, 0); return; }
    for (int i = 1; i <= count; ++i) fireCommitProgress(env, COMMIT_SENDING, i);
    fireCommitProgress(env, COMMIT_SEND_COMPLETE, count);
    for (int i = 1; i <= count; ++i) {
        const auto& c = changes[i - 1];
        changeParam(env, c.first, c.second);
        addEvent(split(c.first, '.')[0], "Config", lastSegment(c.first) + " changed to " + c.second);
        fireCommitProgress(env, COMMIT_GETTING, i);
    }
    fireCommitProgress(env, COMMIT_GETTING_COMPLETE, 0);
    fireCommitProgress(env, COMMIT_SUCCESS, 0);
}

// Drops the pending changes and ends the transaction; false when none was open.
XIFC_FN(jboolean, cancelTransaction)(JNIEnv*, jobject) {
    Lock l;
    bool wasOpen = ed().open;
    ed() = Edit();
    return wasOpen ? JNI_TRUE : JNI_FALSE;
}
