/*
 * Callbacks for parameter changes, commit progress and device presence events.
 */
package com.ralretix.avanti;

public interface XlibListener {
	void onParamChange(String param_key, String value);
	void onCommitProgress(int time_left, int percent_complete);
	void onDevicePresence(boolean present, String key);
}
