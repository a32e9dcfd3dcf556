// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// View configs: the panels and controls the app builds for a device, from the `@view` records of
// network.txt:
//     @view | <device key or device-type label> | status|edit | <Type>|<data>
// one element a line, in order; getViewConfig joins a device's elements with '#'. A device's own
// records win over those of its type. A panel or group label that is a string id (IDS_…) is given
// in the loaded language, since the app finds panels by their translated label.
#include "xifc.h"

using namespace xifc;

// AllData true: the device's status panels (device details); false: its settings categories, each
// starting with "Group|<name>" (device edit).
XIFC_FN(jstring, getViewConfig)(JNIEnv* env, jobject, jstring jdevice, jboolean allData) {
    Lock l;
    std::string view = allData ? "status" : "edit";
    std::vector<std::string> elements;
    for (const std::string& rest : deviceRecords("view", toUtf8(env, jdevice))) {
        // "<status|edit> | <Type>|<data>"
        size_t bar = rest.find('|');
        if (bar == std::string::npos || trim(rest.substr(0, bar)) != view) continue;
        std::string element = trim(rest.substr(bar + 1));
        size_t sep = element.find('|');
        std::string type = element.substr(0, sep), data = sep == std::string::npos ? "" : element.substr(sep + 1);
        // Panels and groups are found by their translated label.
        if ((type == "VPanel" || type == "HPanel" || type == "Group") && data.compare(0, 4, "IDS_") == 0) {
            auto it = st().strings.find(data);
            if (it != st().strings.end()) element = type + "|" + it->second;
        }
        elements.push_back(element);
    }
    return toJava(env, join(elements, '#'));
}
