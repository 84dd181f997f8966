/*
 * Static front for the engine's audio: it sends background music calls to an EGTMusic and sound
 * effect calls to an EGTSound, both created by initEGTAudioEngine(Context). Every public method
 * other than initEGTAudioEngine and end checks its player for null first. Before init, or after
 * doEnd has cleared the fields, those calls do nothing and return 0, 0f or false. end() starts a
 * new thread running an AudioEndTask. doEnd tears both players down and is static synchronized, so
 * two teardowns cannot overlap.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Context;

/**
 * <p/>
 * 所有引擎声音的入口
 */
public class EGTAudioEngine {
    private static EGTMusic _egtmusic;
    private static EGTSound _egtsound;


    /**
     * Returns whatever EGTSound.playEffect returns: a stream id, or -1 when the load fails or the
     * wait is broken off. Before init it returns 0.
     */
    public static int playEffect(String filePath, boolean loop, float pitch, float pan, float gain) {
        if (_egtsound != null)
            return _egtsound.playEffect(filePath, loop, pitch, pan, gain);
        return 0;
    }

    public static void stopEffect(int soundId) {
        if (_egtsound != null)
            _egtsound.stopStream(soundId);

    }


    public static boolean isBackgroundMusicPlaying() {
        if (_egtmusic != null)
            return _egtmusic.isPlaying();
        return false;
    }


    public static void playBackgroundMusic(String filePath, boolean loop) {
        if (_egtmusic != null) {
            _egtmusic.play(filePath, loop);
        }
    }


    public static void setBackgroundMusicVolume(float volume) {

        if (_egtmusic != null)
            _egtmusic.setVolume(volume);

    }


    /**
     * EGTSound reports the average of its two channel volumes, which is 0.5 until a volume is set.
     */
    public static float getEffectsVolume() {

        if (_egtsound == null)
            return 0f;
        else
            return _egtsound.getVolume();
    }

    /**
     * Must run before any other call has an effect. A second call replaces both players with new
     * instances.
     */
    public static void initEGTAudioEngine(Context context) {
        _egtmusic = new EGTMusic(context);
        _egtsound = new EGTSound(context);

    }

    public static float getBackgroundMusicVolume() {
        if (_egtmusic != null)
            return _egtmusic.getVolume();
        return 0;
    }

    public static void setEffectsVolume(float volume) {
        if (_egtsound != null)
            _egtsound.setVolume(volume);

    }

    public static void resumeEffect(int soundId) {
        if (_egtsound != null)
            _egtsound.resumeStream(soundId);
    }

    public static void preloadEffect(String filePath) {
        if (_egtsound != null)
            _egtsound.loadEffect(filePath);
    }

    public static void preloadBackgroundMusic(String filePath) {
        if (_egtmusic != null)
            _egtmusic.preload(filePath);
    }


    public static void resumeBackgroundMusic() {
        if (_egtmusic != null)
            _egtmusic.resume();
    }


    public static void resumeAllEffects() {

        if (_egtsound != null)
            _egtsound.resumeAll();
    }


    public static void pauseBackgroundMusic() {
        if (_egtmusic != null)
            _egtmusic.pause();
    }

    public static void pauseEffect(int soundId) {
        if (_egtsound != null)
            _egtsound.pauseStream(soundId);
    }


    public static void pauseAllEffects() {

        if (_egtsound != null)
            _egtsound.pauseAll();

    }

    public static void stopAllEffects() {
        if (_egtsound != null)
            _egtsound.stopAll();

    }

    public static void rewindBackgroundMusic() {
        if (_egtmusic != null)
            _egtmusic.rewind();
    }

    public static void unloadEffect(String filePath) {

        if (_egtsound != null)
            _egtsound.unloadEffect(filePath);
    }


    /**
     * The callback value is not used here. It is handed on to the native preload callback once the
     * load is answered.
     */
    public static void preloadEffectAsync(String path, long callback) {
        if (_egtsound != null)
            _egtsound.preloadEffectAsync(path, callback);
    }

    public static void stopBackgroundMusic() {

        if (_egtmusic != null) _egtmusic.stop();

    }


    /**
     * Ends the music player, releases the sound pool and then clears both fields, so later calls
     * fall back to their null defaults until initEGTAudioEngine runs again.
     */
    static synchronized void doEnd() {
        _egtmusic.end();
        _egtsound.release();
        _egtmusic = null;
        _egtsound = null;
    }

    /**
     * Returns at once, and the work of AudioEndTask runs on the new thread.
     */
    public static void end() {
        new Thread(new AudioEndTask()).start();
    }
}
