package org.egret.egretframeworknative.engine;

/**
 * Messages between the host and the game's script.
 */
public interface IGameExternalInterface {
	void callEgretInterface(String command, String value);

	void addCallBack(String command, Object callback);
}
