package org.egret.egretframeworknative.egretjni;

/**
 * EGTAudioEngine.end()'s teardown, run on its own thread.
 */
class AudioEndTask implements Runnable {
    @Override
    public void run() {
        EGTAudioEngine.doEnd();
    }
}
