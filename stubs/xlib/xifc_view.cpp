// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// View configs: the panels and controls the app builds for a device, from the `@view` records of
// network.txt:
//     @view | <device key or device-type label> | status|edit | <Type>|<data>
// one element a line, in order; getViewConfig joins a device's elements with '#'. A device's own
// records win over those of its type. A panel or group label that is a string id (IDS_…) is given
// in the loaded language, since the app finds panels by their translated label.
#include "xifc.h"

using namespace xifc;

namespace {

// The elements of one view ("status" or "edit") for `owner`.
std::vector<std::string> viewElements(const std::string& owner, const std::string& view) {
    std::vector<std::string> out;
    for (const std::string& line : st().net.records["view"]) {
        // "@view | owner | view | Type|data": the element is everything after the third '|'.
        size_t a = line.find('|'), b = line.find('|', a + 1), c = line.find('|', b + 1);
        if (c == std::string::npos) continue;
        if (trim(line.substr(a + 1, b - a - 1)) != owner || trim(line.substr(b + 1, c - b - 1)) != view) continue;
        std::string element = trim(line.substr(c + 1));
        size_t bar = element.find('|');
        std::string type = element.substr(0, bar), data = bar == std::string::npos ? "" : element.substr(bar + 1);
        if ((type == "VPanel" || type == "HPanel" || type == "Group") && data.compare(0, 4, "IDS_") == 0) {
            auto it = st().strings.find(data);
            if (it != st().strings.end()) element = type + "|" + it->second;
        }
        out.push_back(element);
    }
    return out;
}

}  // namespace

// AllData true: the device's status panels (device details); false: its settings categories, each
// starting with "Group|<name>" (device edit).
XIFC_FN(jstring, getViewConfig)(JNIEnv* env, jobject, jstring jdevice, jboolean allData) {
    Lock l;
    std::string view = allData ? "status" : "edit";
    std::string device = toUtf8(env, jdevice);
    Node* n = st().net.find(device);
    if (!n || !n->isDevice) return toJava(env, "");
    std::vector<std::string> elements = viewElements(device, view);
    if (elements.empty()) elements = viewElements(n->deviceType, view);
    return toJava(env, join(elements, '#'));
}
