// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// Network part: device presence (onDevicePresence), FaultCount/AlarmCount computed from the
// devices, metric/imperial units, the data collection state, and the network's live changes.
//
//  - subscribeDevicePresence reports every device (present, or lost as network.txt marks it) and
//    keeps reporting changes until unsubscribeDevicePresence.
//  - FaultCount = present devices whose Faults.FaultPresent is not 0; AlarmCount = present devices
//    whose AlarmLevel is not the first of its possibles (None). Both follow every change.
//  - Values are kept metric. In imperial units a UNIT parameter in %/m is reported in %/ft (value,
//    default, min, max ×0.3048, one more decimal of precision); setUnits reports the subscribed
//    UNIT values again in the chosen units.
//  - Live changes: `@live | <ms> | <key> | <value>` records of network.txt run in order, on a
//    thread of their own, once the app's clock (android.os.SystemClock.uptimeMillis, which a test
//    advances by idling the main looper) is <ms> past the first subscribeDevicePresence that
//    follows Init. <key> is a device with value present|lost, `connection` with a TConnectionState
//    ordinal (the state becomes it and onConnectionCallback reports it), or a parameter that
//    takes the value.
#include "xifc.h"

#include <chrono>
#include <cstdlib>
#include <thread>

using namespace xifc;

namespace {

bool g_metric = true;           // metric and no data collection after every Init
bool g_dataCollection = false;
bool g_presence = false;        // presence subscribed
bool g_liveStarted = false;
int g_generation = 0;           // bumped by every Init: a live script of an earlier one stops

const double kFtPerM = 0.3048;

bool converts(const Node& n) {
    auto it = n.attr.find("units");
    return n.type == T_UNIT && !g_metric && it != n.attr.end() && it->second == "%/m";
}

int precisionOf(const Node& n) {
    auto it = n.attr.find("precision");
    return it == n.attr.end() ? 3 : std::atoi(it->second.c_str());
}

std::string toImperial(const Node& n, const std::string& text) {
    char* end = nullptr;
    double v = std::strtod(text.c_str(), &end);
    if (text.empty() || *end) return text;
    char buf[64];
    std::snprintf(buf, sizeof buf, "%.*f", precisionOf(n) + 1, v * kFtPerM);
    return buf;
}

void setSilently(const std::string& key, int value) {
    if (Node* n = st().net.findParam(key)) n->value = std::to_string(value);
}

void countDevices(int& faults, int& alarms) {
    faults = alarms = 0;
    Network& net = st().net;
    for (const std::string& name : net.nodes[""].children) {
        Node* d = net.find(name);
        if (!d || !d->isDevice || d->lost) continue;
        Node* f = net.findParam(name + ".Faults.FaultPresent");
        Node* a = net.findParam(name + ".AlarmLevel");
        if (f && std::atoi(f->value.c_str()) != 0) ++faults;
        if (a && enumIndex(*a) > 0) ++alarms;
    }
}

void updateCounts(JNIEnv* env) {
    int faults, alarms;
    {
        Lock l;
        countDevices(faults, alarms);
    }
    changeParam(env, "FaultCount", std::to_string(faults));
    changeParam(env, "AlarmCount", std::to_string(alarms));
}

void setPresence(JNIEnv* env, const std::string& device, bool present) {
    bool report;
    {
        Lock l;
        Node* d = st().net.find(device);
        if (!d || !d->isDevice) return;
        d->lost = !present;
        report = g_presence;
    }
    if (report) fireDevicePresence(env, present, device);
    updateCounts(env);
}

jclass g_clock = nullptr;        // android.os.SystemClock as the app sees it
jmethodID g_uptime = nullptr;

long long uptime(JNIEnv* env) {
    long long t = env->CallStaticLongMethod(g_clock, g_uptime);
    if (env->ExceptionCheck()) { env->ExceptionClear(); return -1; }
    return t;
}

// Runs the @live records of the Init of `generation`, each when the app's clock is its <ms> past
// `start`.
void runLive(int generation, long long start, std::vector<std::string> records) {
    JNIEnv* env = nullptr;
    if (!g_vm || g_vm->AttachCurrentThreadAsDaemon((void**)&env, nullptr) != JNI_OK) return;
    for (const std::string& rec : records) {
        std::vector<std::string> f = split(rec, '|');
        if (f.size() < 4) continue;
        long long at = start + std::atol(trim(f[1]).c_str());
        std::string key = trim(f[2]), value = trim(f[3]);
        bool device = false, current = true;
        for (;;) {
            {
                Lock l;
                current = generation == g_generation;
                Node* d = st().net.find(key);
                device = d && d->isDevice;
            }
            long long now = current ? uptime(env) : -1;
            if (now < 0 || now >= at) break;
            std::this_thread::sleep_for(std::chrono::milliseconds(10));
        }
        if (!current) break;
        if (key == "connection") {
            {
                Lock l;
                st().connState = std::atoi(value.c_str());
            }
            fireConnection(env, std::atoi(value.c_str()));
        } else if (device) {
            setPresence(env, key, value == "present");
        } else {
            changeParam(env, key, value);
        }
    }
    g_vm->DetachCurrentThread();
}

xifc::InitHook hook([] {
    g_metric = true;
    g_dataCollection = false;
    g_presence = false;
    g_liveStarted = false;
    ++g_generation;
    int faults, alarms;
    countDevices(faults, alarms);
    setSilently("FaultCount", faults);
    setSilently("AlarmCount", alarms);
});

}  // namespace

namespace xifc {

std::string shownValue(const Node& n, const std::string& metricValue) {
    return converts(n) ? toImperial(n, metricValue) : metricValue;
}

std::string metricValue(const Node& n, const std::string& shownValue) {
    char* end = nullptr;
    double v = std::strtod(shownValue.c_str(), &end);
    if (!converts(n) || shownValue.empty() || *end) return shownValue;
    char buf[64];
    std::snprintf(buf, sizeof buf, "%.*f", precisionOf(n), v / kFtPerM);
    return buf;
}

std::string shownAttr(const Node& n, const std::string& attr, const std::string& metricText) {
    if (!converts(n)) return metricText;
    if (attr == "units") return "%/ft";
    if (attr == "precision") return std::to_string(precisionOf(n) + 1);
    if (attr == "default" || attr == "min" || attr == "max") return toImperial(n, metricText);
    return metricText;
}

void deviceValueChanged(JNIEnv* env, const std::string& key) {
    std::string leaf = key.substr(key.find('.') == std::string::npos ? key.size() : key.find('.'));
    if (leaf == ".AlarmLevel" || leaf == ".Faults.FaultPresent") updateCounts(env);
}

}  // namespace xifc

XIFC_FN(void, subscribeDevicePresence)(JNIEnv* env, jobject) {
    std::vector<std::pair<std::string, bool>> devices;
    {
        Lock l;
        g_presence = true;
        Network& net = st().net;
        for (const std::string& name : net.nodes[""].children) {
            Node* d = net.find(name);
            if (d && d->isDevice) devices.push_back({name, !d->lost});
        }
        if (!g_liveStarted && net.records.count("live")) {
            g_liveStarted = true;
            if (!g_clock) {
                jclass c = env->FindClass("android/os/SystemClock");
                g_uptime = c ? env->GetStaticMethodID(c, "uptimeMillis", "()J") : nullptr;
                if (g_uptime) g_clock = (jclass)env->NewGlobalRef(c);
                else env->ExceptionClear();
            }
            long long start = g_clock ? uptime(env) : -1;
            if (start >= 0) std::thread(runLive, g_generation, start, net.records["live"]).detach();
        }
    }
    for (auto& d : devices) fireDevicePresence(env, d.second, d.first);
}

XIFC_FN(void, unsubscribeDevicePresence)(JNIEnv*, jobject) {
    Lock l;
    g_presence = false;
}

XIFC_FN(void, setUnits)(JNIEnv* env, jobject, jboolean metric) {
    std::vector<std::pair<std::string, std::string>> again;
    {
        Lock l;
        if (g_metric == (bool)metric) return;
        g_metric = metric;
        for (const std::string& key : st().subscriptions) {
            Node* n = st().net.findParam(key);
            if (n && n->type == T_UNIT) again.push_back({key, shownValue(*n, n->value)});
        }
    }
    for (auto& k : again) fireParamChange(env, k.first, k.second);
}

XIFC_FN(jboolean, isMetricUnits)(JNIEnv*, jobject) {
    Lock l;
    return g_metric ? JNI_TRUE : JNI_FALSE;
}

XIFC_FN(void, setDataCollectionState)(JNIEnv*, jobject, jboolean state) {
    Lock l;
    g_dataCollection = state;
}

XIFC_FN(jboolean, getDataCollectionState)(JNIEnv*, jobject) {
    Lock l;
    return g_dataCollection ? JNI_TRUE : JNI_FALSE;
}
