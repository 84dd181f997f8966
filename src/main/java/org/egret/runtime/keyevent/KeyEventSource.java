package org.egret.runtime.keyevent;

/**
 * The runtime's source of key events, registered as the component "key_event".
 */
public interface KeyEventSource {

    void register(KeyEventCallback callback);
}
