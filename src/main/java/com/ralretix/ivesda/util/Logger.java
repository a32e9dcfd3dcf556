package com.ralretix.ivesda.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Thin wrapper over android.util.Log. A null message is logged as "null", since Log throws on it.
 */
public class Logger {

	/** Global debug switch. */
	public static final boolean DEBUG = true;

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	/** Shows a user-facing message, always (not only in debug). */
	public static void toast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}
