/*
 * Ties the VideoView's player to its surface's lifecycle. Creating the surface stores the holder
 * and opens the video. Destroying it clears the holder and releases the player along with its
 * target state. A surface change that matches the video size while play is requested applies any
 * pending seek.
 */
package org.egret.egretframeworknative.egretjni;

import android.view.SurfaceHolder;

class VideoSurfaceCallback implements SurfaceHolder.Callback {
    final VideoView owner;

    VideoSurfaceCallback(VideoView videoView) {
        owner = videoView;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        boolean playRequested = owner.targetState == 3;
        boolean hasValidSize = owner.videoWidth == w && owner.videoHeight == h;
        if (owner.mediaPlayer != null && playRequested && hasValidSize) {
            // A nonzero seekPosition is a seek that was recorded while the player was not yet in a
            // playback state.
            if (owner.seekPosition != 0) {
                owner.seekTo(owner.seekPosition);
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        owner.surfaceHolder = holder;
        owner.openVideo();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        owner.surfaceHolder = null;
        owner.releasePlayer(true);
    }

}
