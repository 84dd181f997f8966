package org.egret.egretframeworknative.egretjni;

import android.media.MediaPlayer;

/**
 * State 2 (prepared): takes the video size, tells the app's listener and the state listener (the
 * video info), applies a pending seek, and starts when playing was requested meanwhile.
 */
class PreparedListener implements MediaPlayer.OnPreparedListener {
    final VideoView owner;

    PreparedListener(VideoView videoView) {
        owner = videoView;
    }

    public void onPrepared(MediaPlayer mp) {
        owner.currentState = 2;

        if (owner.preparedListener != null) {
            owner.preparedListener.onPrepared(owner.mediaPlayer);
        }

        owner.videoWidth = mp.getVideoWidth();
        owner.videoHeight = mp.getVideoHeight();
        if (owner.videoWidth != 0 && owner.videoHeight != 0) {
            owner.updateLayout();
        }

        if (owner.stateListener != null) {
            owner.stateListener.onVideoInfo(owner.videoId, owner.getVideoVolume(),
                    owner.getDuration(), owner.getVideoMaxVolume());
        }

        if (owner.seekPosition != 0) {
            owner.seekTo(owner.seekPosition);
        }

        if (owner.targetState == 3) {
            owner.start();
        }
    }
}
