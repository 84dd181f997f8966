/*
 * Callbacks for a game's load: download and unzip progress, success, an error level, game start
 * and option updates.
 */
package org.egret.android.gameloader;

public interface GameLoadListener {
    void onStart();

    void onProgress(String url, int current, int total);

    void onUnzipProgress(long current, long total);

    void onSuccess();

    void onError(int level);

    void onGameStart();

    void updateOptions();
}
