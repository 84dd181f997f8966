/*
 * Maps the active network reported by ConnectivityManager to one of three labels.
 */
package org.egret.runtime.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * "none" without a connected network, "wifi" on Wi-Fi, otherwise "mobile".
	 */
	public static String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than TYPE_WIFI, Ethernet included, falls through to "mobile".
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		return "mobile";
	}
}
