// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// The device details part: device commands (getCommands, execute) and the history series of the
// charts. Commands come from `@commands` records, history from `@history` records of network.txt:
//     @commands | <device key or type label> | <command>,<command>…
//     @history  | <series key> | <label> | <seconds between samples> | <value>,<value>…
// A series S is built at Init as S.FirstIndex = 1 and S.<i>.ArchiveTime / S.<i>.ArchiveValue,
// i = 1…n, the last sample taken now; the tree readers serve it (range reads included).
#include "xifc.h"

#include <ctime>

using namespace xifc;

namespace {

// Fields of a record line after "@kind |", trimmed.
std::vector<std::string> fields(const std::string& line) {
    std::vector<std::string> f = split(line, '|');
    f.erase(f.begin());
    for (std::string& s : f) s = trim(s);
    return f;
}

void addParam(Network& net, const std::string& key, int type, const std::string& value) {
    Node& n = net.ensure(key);
    n.isParam = true;
    n.type = type;
    n.value = value;
}

// Builds the history series of the `@history` records, ending at the present.
void buildHistory() {
    Network& net = st().net;
    long long now = (long long)std::time(nullptr);
    for (const std::string& line : net.records["history"]) {
        std::vector<std::string> f = fields(line);
        if (f.size() < 4) continue;
        std::vector<std::string> values = split(f[3], ',');
        long long step = std::atoll(f[2].c_str());
        net.ensure(f[0]).attr["label"] = f[1];
        addParam(net, f[0] + ".FirstIndex", T_INT, "1");
        for (size_t i = 0; i < values.size(); ++i) {
            std::string k = f[0] + "." + std::to_string(i + 1);
            addParam(net, k + ".ArchiveTime", T_INT, std::to_string(now - (long long)(values.size() - 1 - i) * step));
            addParam(net, k + ".ArchiveValue", T_REAL, trim(values[i]));
        }
    }
}

InitHook historyHook(buildHistory);

// The commands of the device, from its own record or else its type's.
std::string commandsOf(const std::string& device) {
    std::vector<std::string> r = deviceRecords("commands", device);
    return r.empty() ? "" : r.front();
}

// Appends a notification to the device's list: Count and LastIndex change last, so the list
// entry exists when the app reads it.
void notify(JNIEnv* env, const std::string& device, const std::string& text, int colour) {
    std::string base = device + ".Notifications.", index, count;
    {
        Lock l;
        Network& net = st().net;
        Node* last = net.findParam(base + "LastIndex");
        Node* cnt = net.findParam(base + "Count");
        if (!last || !cnt) return;
        index = std::to_string(std::atoi(last->value.c_str()) + 1);
        count = std::to_string(std::atoi(cnt->value.c_str()) + 1);
        std::string entry = base + "List." + index;
        addParam(net, entry + ".Text", T_STRING, text);
        addParam(net, entry + ".Time", T_INT, std::to_string((long long)std::time(nullptr)));
        addParam(net, entry + ".ColourIndex", T_INT, std::to_string(colour));
    }
    changeParam(env, base + "Count", count);
    changeParam(env, base + "LastIndex", index);
}

}  // namespace

// Comma list of the commands the device takes (as the app tests them: Reset, SetIsolate,
// SetStandby, Silence).
XIFC_FN(jstring, getCommands)(JNIEnv* env, jobject, jstring jdevice) {
    Lock l;
    return toJava(env, commandsOf(toUtf8(env, jdevice)));
}

// Runs a command the app sends (Reset, Silence, Disable, Standby) on the device: needs a login
// and a device that lists it (Disable = SetIsolate, Standby = SetStandby). The changed values
// are reported through onParamChange, and the device notes the command in its notifications.
XIFC_FN(jboolean, execute)(JNIEnv* env, jobject, jstring jdevice, jstring jcommand, jstring) {
    std::string device = toUtf8(env, jdevice), cmd = toUtf8(env, jcommand);
    {
        Lock l;
        Node* level = st().net.findParam("CurrentAccessLevel");
        if (!level || std::atoi(level->value.c_str()) <= 0) return JNI_FALSE;
        std::string listed = cmd == "Disable" ? "SetIsolate" : cmd == "Standby" ? "SetStandby" : cmd;
        std::vector<std::string> cmds = split(commandsOf(device), ',');
        bool found = false;
        for (const std::string& c : cmds) found = found || trim(c) == listed;
        if (!found) return JNI_FALSE;
    }
    bool ok;
    if (cmd == "Reset") {
        ok = changeParam(env, device + ".AlarmLevel", "None");
        changeParam(env, device + ".Silenced", "0");
    } else if (cmd == "Silence") {
        ok = changeParam(env, device + ".Silenced", "1");
    } else if (cmd == "Disable") {
        ok = changeParam(env, device + ".OperatingMode", "Isolated");
    } else if (cmd == "Standby") {
        ok = changeParam(env, device + ".OperatingMode", "Standby");
    } else {
        ok = false;
    }
    if (ok) {
        notify(env, device, "Command: " + cmd, 3);
        addEvent(device, "Command", cmd);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}
