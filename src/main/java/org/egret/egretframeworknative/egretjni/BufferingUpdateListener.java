/*
 * Stores each buffering percent that MediaPlayer reports into the owning VideoView, replacing the
 * previous value.
 */
package org.egret.egretframeworknative.egretjni;

import android.media.MediaPlayer;

/**
 * Keeps the buffered percentage for getBufferPercentage.
 */
class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
    final VideoView owner;

    BufferingUpdateListener(VideoView videoView) {
        owner = videoView;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // MediaPlayer reports this as 0 to 100.
        owner.bufferPercentage = percent;
    }
}
