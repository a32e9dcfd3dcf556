/*
 * Receives one parameter value, together with its source and whole key.
 */
package com.ralretix.avanti;

public interface XDataConsumer {
	void onData(XDataSource source, String param_key, String value);
}
