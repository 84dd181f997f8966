/*
 * Single callback through which the engine tells the host it has exited.
 */
package org.egret.egretframeworknative.engine;

public interface IGameEngineListener {
	void onEngineExit();
}
