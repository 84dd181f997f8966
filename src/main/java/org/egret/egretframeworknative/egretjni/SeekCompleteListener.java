/*
 * After MediaPlayer completes a seek, reports the owning VideoView's current position for its
 * video id to the state listener, when one is set.
 */
package org.egret.egretframeworknative.egretjni;

import android.media.MediaPlayer;

/**
 * Reports the position reached by a seek.
 */
class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    final VideoView owner;

    SeekCompleteListener(VideoView videoView) {
        owner = videoView;
    }

    public void onSeekComplete(MediaPlayer mp) {
        if (owner.stateListener != null) {
            owner.stateListener.onPositionChanged(owner.videoId, owner.getCurrentPosition());
        }
    }
}
