package org.egret.egretframeworknative.egretjni;

import android.media.MediaPlayer;

/**
 * Takes the new video size and lays the view out again (keepRatio fits it inside the frame).
 */
class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    final VideoView owner;

    VideoSizeListener(VideoView videoView) {
        owner = videoView;
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        owner.videoWidth = width;
        owner.videoHeight = height;
        if (owner.videoWidth != 0 && owner.videoHeight != 0) {
            owner.updateLayout();
        }
    }
}
