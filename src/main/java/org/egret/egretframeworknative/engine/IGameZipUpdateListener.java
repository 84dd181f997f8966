/*
 * Receives progress, success and failure of the game code package update.
 */
package org.egret.egretframeworknative.engine;

public interface IGameZipUpdateListener {
	void onGameZipUpdateSuccess();

	void onGameZipUpdateError();

	void onGameZipUpdateProgress(float progress);
}
