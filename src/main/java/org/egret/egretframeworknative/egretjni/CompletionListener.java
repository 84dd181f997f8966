/*
 * On completion, sets both the VideoView's current and target state to 5, then reports state 4 for
 * its video id if a state listener is set.
 */
package org.egret.egretframeworknative.egretjni;

import android.media.MediaPlayer;

/**
 * State 5 (completed); reports state 4 (ended) to the state listener.
 */
class CompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoView owner;

    CompletionListener(VideoView videoView) {
        owner = videoView;
    }

    public void onCompletion(MediaPlayer mp) {
        owner.currentState = 5;
        // With the target no longer 3, a later prepare does not auto-start playback.
        owner.targetState = 5;

        if (owner.stateListener != null) {
            owner.stateListener.onStateChanged(owner.videoId, 4);
        }
    }
}
