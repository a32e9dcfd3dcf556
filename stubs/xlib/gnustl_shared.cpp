// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// This file only makes libgnustl_shared.so exist (the app loads it first, as the shared C++
// runtime); it holds nothing. All JNI functions are in the xifc*.cpp files.
extern "C" int xlib_standin_gnustl_shared_present() { return 1; }
