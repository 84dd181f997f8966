/*
 * Callbacks through which script errors, game crashes and runtime errors reach the host.
 */
package org.egret.egretframeworknative.engine;

public interface ErrorListener {
	void onJsError(String time, int code, String text);

	void onGameCrash(String content);

	void onRuntimeError(String content1, int content2, String content3);
}
