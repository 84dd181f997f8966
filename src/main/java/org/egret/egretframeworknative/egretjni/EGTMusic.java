package org.egret.egretframeworknative.egretjni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import org.egret.egretframeworknative.EgretContext;

/**
 * 背景音乐播放，基于 MediaPlayer。One player for the current path; paths as EGTSound: "/..." a
 * file, else an asset.
 */
public class EGTMusic {
    private static final String TAG = "EGTMusic";
    private final Context context;
    private MediaPlayer mediaPlayer;
    private String currentPath;
    private float leftVolume, rightVolume;
    private boolean paused;
    /**
     * After stop the player must be prepared again before it can start.
     */
    private boolean stopped;

    public EGTMusic(Context context) {
        this.context = context;
        this.leftVolume = 0.5F;
        this.rightVolume = 0.5F;
    }

    /**
     * Returns a prepared player, or null when the path cannot be opened.
     */
    private MediaPlayer createPlayer(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            if (path.startsWith("/")) {
                player.setDataSource(path);
            } else {
                AssetFileDescriptor afd = this.context.getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            player.prepare();
            player.setVolume(this.leftVolume, this.rightVolume);
        } catch (Exception e) {
            EgretContext.error(TAG, "error: " + e.getMessage());
            player.release();
            player = null;
        }
        return player;
    }

    /**
     * Opens the path unless it is already the current one; the previous player is released.
     */
    public void preload(String path) {
        if (this.currentPath != null && this.currentPath.equals(path) && this.mediaPlayer != null) {
            return;
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        this.mediaPlayer = createPlayer(path);
        this.currentPath = path;
        this.paused = false;
        this.stopped = false;
    }

    /**
     * Plays from the start, opening the path first when it is not the current one.
     */
    public void play(String path, boolean loop) {
        preload(path);
        if (this.mediaPlayer == null) {
            EgretContext.error(TAG, "playBackgroundMusic: can not open " + path);
            return;
        }
        try {
            if (this.stopped) {
                this.mediaPlayer.prepare();
                this.stopped = false;
            }
            this.mediaPlayer.setLooping(loop);
            this.mediaPlayer.seekTo(0);
            this.mediaPlayer.start();
            this.paused = false;
        } catch (Exception e) {
            EgretContext.error(TAG, "playBackgroundMusic: error " + e.getMessage());
        }
    }

    public boolean isPlaying() {
        return this.mediaPlayer != null && this.mediaPlayer.isPlaying();
    }

    /**
     * Clamped to the range 0 to 1, as EGTSound does.
     */
    public void setVolume(float volume) {
        if (volume < 0.0F)
            volume = 0.0F;
        if (volume > 1.0F)
            volume = 1.0F;
        this.leftVolume = volume;
        this.rightVolume = volume;
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setVolume(this.leftVolume, this.rightVolume);
        }
    }

    public float getVolume() {
        return (this.leftVolume + this.rightVolume) / 2.0F;
    }

    public void pause() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.paused = true;
        }
    }

    /**
     * Only a paused player resumes.
     */
    public void resume() {
        if (this.mediaPlayer != null && this.paused) {
            this.mediaPlayer.start();
            this.paused = false;
        }
    }

    public void stop() {
        if (this.mediaPlayer != null && !this.stopped) {
            this.mediaPlayer.stop();
            this.stopped = true;
            this.paused = false;
        }
    }

    /**
     * Plays the current music again from the start.
     */
    public void rewind() {
        if (this.mediaPlayer == null) {
            return;
        }
        try {
            if (this.stopped) {
                this.mediaPlayer.prepare();
                this.stopped = false;
            }
            this.mediaPlayer.seekTo(0);
            this.mediaPlayer.start();
            this.paused = false;
        } catch (Exception e) {
            EgretContext.error(TAG, "rewindBackgroundMusic: error " + e.getMessage());
        }
    }

    /**
     * Releases the player; the volume goes back to 0.5.
     */
    public void end() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        this.mediaPlayer = null;
        this.currentPath = null;
        this.paused = false;
        this.stopped = false;
        this.leftVolume = 0.5F;
        this.rightVolume = 0.5F;
    }
}
