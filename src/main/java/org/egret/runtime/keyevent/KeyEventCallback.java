package org.egret.runtime.keyevent;

/**
 * Receives the key events of the game view.
 */
public interface KeyEventCallback {

    void onKeyEvent(int keyCode, int eventType);
}
