package com.ralretix.ivesda;

import android.text.TextUtils;

public class Xtrails {
	public static final String TAG = "AL_Active";
	/** Default network host for Xtrails. */
	public static final String HOST = "ETH_DIR|203.0.113.10:22095";

	/**
	 * Builds a host string.
	 *
	 * <p><b>Example:</b></p>
	 * type "ETH_DIR", ip "192.168.1.5" and port "22096" will return
	 * "ETH_DIR|192.168.1.5:22096"
	 */
	public static String buildHostString(String conType, String ipAddress, String port) {
		if (TextUtils.isEmpty(conType)) {
			conType = "ETH_DIR"; 
		}
		
		StringBuilder host = new StringBuilder(conType);
		host.append("|").append(ipAddress);
		
		if (!TextUtils.isEmpty(port)) {
			host.append(":").append(port);
		}
		
		return host.toString();
	}
}
