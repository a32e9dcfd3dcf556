// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// Event log: each device's log (the `@event` records of network.txt, plus the entries that
// addEvent appends while the app runs), its categories (`@eventcats`), the requests that answer
// the entries through onLogRecieve (newest first) and onLogStatus(finished), and the saved logs
// (text files in <Init folder>/eventlogs).
//     @eventcats | <device key or type label> | <id>=<name>|<id>=<name>...
//     @event | <device key> | <age before Init: <n>m, <n>h or <n>d> | <category name> | <text>
// Sequence numbers follow the entries' times (the oldest is 1); a device's
// EventLogSequenceNumber is its newest one. Times are epoch seconds (UTC).
#include "xifc.h"

#include <dirent.h>
#include <sys/stat.h>

#include <algorithm>
#include <cstdlib>
#include <ctime>
#include <fstream>

using namespace xifc;

namespace {

struct Event {
    long long time;
    int seq;
    std::string category, text;
};

std::map<std::string, std::vector<Event>>& logs() { static std::map<std::string, std::vector<Event>> m; return m; }
int& requests() { static int n = 0; return n; }

// "id=name|id=name" of a device: its own record, else its type's.
std::string categoriesOf(const std::string& device) {
    std::vector<std::string> r = deviceRecords("eventcats", device);
    return r.empty() ? "" : r.front();
}

int categoryId(const std::string& device, const std::string& name) {
    for (const std::string& c : split(categoriesOf(device), '|')) {
        size_t eq = c.find('=');
        if (eq != std::string::npos && trim(c.substr(eq + 1)) == name) return std::atoi(c.c_str());
    }
    return 0;
}

// Reads the @event records (run at every Init, after network.txt).
InitHook hook([] {
    logs().clear();
    requests() = 0;
    long long now = std::time(nullptr);
    for (const std::string& line : st().net.records["event"]) {
        std::vector<std::string> f = split(line, '|');
        if (f.size() < 5) continue;
        std::string age = trim(f[2]);
        long long n = std::atoll(age.c_str()), unit = 60;
        if (!age.empty() && age.back() == 'h') unit = 3600;
        if (!age.empty() && age.back() == 'd') unit = 86400;
        logs()[trim(f[1])].push_back({now - n * unit, 0, trim(f[3]), trim(f[4])});
    }
    for (auto& d : logs()) {
        std::stable_sort(d.second.begin(), d.second.end(),
                         [](const Event& a, const Event& b) { return a.time < b.time; });
        for (size_t i = 0; i < d.second.size(); ++i) d.second[i].seq = (int)i + 1;
        if (Node* p = st().net.findParam(d.first + ".EventLogSequenceNumber"))
            p->value = std::to_string(d.second.size());
    }
});

// Answers a request: the device's entries that pass `keep` and whose category is in `cats`
// (null or empty = all), newest first, at most `count` (0 = no limit); then EV_Finished.
template <class Keep>
jstring request(JNIEnv* env, jstring jdevice, jintArray jcats, int count, Keep keep) {
    std::vector<Event> found;
    std::string id;
    {
        Lock l;
        std::string device = toUtf8(env, jdevice);
        Node* n = st().net.find(device);
        if (!n || !n->isDevice) return toJava(env, "");
        std::set<int> cats;
        if (jcats) {
            jsize len = env->GetArrayLength(jcats);
            std::vector<jint> v(len);
            env->GetIntArrayRegion(jcats, 0, len, v.data());
            cats.insert(v.begin(), v.end());
        }
        std::vector<Event>& log = logs()[device];
        for (auto it = log.rbegin(); it != log.rend() && (count <= 0 || (int)found.size() < count); ++it)
            if (keep(*it) && (cats.empty() || cats.count(categoryId(device, it->category))))
                found.push_back(*it);
        id = "req" + std::to_string(++requests());
    }
    for (const Event& e : found) fireLogReceive(env, (int)e.time, e.text, e.seq);
    fireLogStatus(env, 2);
    return toJava(env, id);
}

std::string savedDir() { return st().dir + "/eventlogs"; }

}  // namespace

namespace xifc {

// Appends an entry (now) to a device's log; device "" = every device (network-wide events such as
// logins). The category is a name of the device's @eventcats.
void addEvent(const std::string& device, const std::string& category, const std::string& text) {
    std::vector<std::pair<std::string, int>> newest;   // device, its new sequence number
    {
        Lock l;
        for (auto& n : st().net.nodes) {
            if (!n.second.isDevice || !(device.empty() || n.first == device)) continue;
            std::vector<Event>& log = logs()[n.first];
            log.push_back({(long long)std::time(nullptr), log.empty() ? 1 : log.back().seq + 1, category, text});
            newest.push_back({n.first, log.back().seq});
        }
    }
    for (auto& d : newest) changeParam(nullptr, d.first + ".EventLogSequenceNumber", std::to_string(d.second));
}

}  // namespace xifc

// (device key) -> "id=name|id=name"
XIFC_FN(jstring, getEventLogCategories)(JNIEnv* env, jobject, jstring jdevice) {
    Lock l;
    return toJava(env, categoriesOf(toUtf8(env, jdevice)));
}

// (device key, categories, count, start sequence number (0 = newest), unused, latestAnchored)
XIFC_FN(jstring, requestEventLogByEventCount)(JNIEnv* env, jobject, jstring jdevice, jintArray jcats,
                                              jint count, jint startSeq, jint, jboolean) {
    return request(env, jdevice, jcats, count, [startSeq](const Event& e) { return startSeq <= 0 || e.seq <= startSeq; });
}

// (device key, categories, from, to): entries with from <= time <= to (epoch seconds).
XIFC_FN(jstring, requestEventLogByDate)(JNIEnv* env, jobject, jstring jdevice, jintArray jcats,
                                        jint from, jint to) {
    return request(env, jdevice, jcats, 0, [from, to](const Event& e) { return e.time >= from && e.time <= to; });
}

// (device key, categories, seconds): entries of the last `seconds`.
XIFC_FN(jstring, requestEventLogQuickPick)(JNIEnv* env, jobject, jstring jdevice, jintArray jcats,
                                           jint seconds) {
    long long since = (long long)std::time(nullptr) - seconds;
    return request(env, jdevice, jcats, 0, [since](const Event& e) { return e.time >= since; });
}

// (device key, file name): writes the device's log, newest first, to <Init folder>/eventlogs.
XIFC_FN(jboolean, saveEventLog)(JNIEnv* env, jobject, jstring jdevice, jstring jname) {
    Lock l;
    std::string device = toUtf8(env, jdevice), name = toUtf8(env, jname);
    Node* n = st().net.find(device);
    if (!n || !n->isDevice || name.empty() || name.find('/') != std::string::npos || st().dir.empty())
        return JNI_FALSE;
    mkdir(savedDir().c_str(), 0700);
    std::ofstream out(savedDir() + "/" + name, std::ios::binary | std::ios::trunc);
    if (!out) return JNI_FALSE;
    out << "Event log of " << device << " (" << n->deviceType << ")\n";
    std::vector<Event>& log = logs()[device];
    for (auto it = log.rbegin(); it != log.rend(); ++it) {
        char when[32];
        time_t t = (time_t)it->time;
        std::strftime(when, sizeof when, "%d/%m/%Y %H:%M:%S", std::gmtime(&t));
        out << when << '\t' << it->seq << '\t' << it->category << '\t' << it->text << '\n';
    }
    return out.good() ? JNI_TRUE : JNI_FALSE;
}

// "name,size|name,size" of the saved logs, by name; size as "<n> B" or "<n> KB".
XIFC_FN(jstring, listSavedEventLogs)(JNIEnv* env, jobject) {
    Lock l;
    std::vector<std::string> items;
    if (DIR* d = opendir(savedDir().c_str())) {
        while (dirent* e = readdir(d)) {
            struct stat s;
            std::string name = e->d_name;
            if (stat((savedDir() + "/" + name).c_str(), &s) != 0 || !S_ISREG(s.st_mode)) continue;
            long long size = s.st_size;
            items.push_back(name + "," + (size < 1024 ? std::to_string(size) + " B" : std::to_string((size + 1023) / 1024) + " KB"));
        }
        closedir(d);
    }
    std::sort(items.begin(), items.end());
    return toJava(env, join(items, '|'));
}
