// Stand-in for the device library that the app loads as gnustl_shared, x and xifc.
// This file only makes libx.so exist (the app loads it second); it holds nothing.
// All JNI functions are in the xifc*.cpp files.
extern "C" int xlib_standin_x_present() { return 1; }
