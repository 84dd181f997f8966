package org.egret.egretframeworknative.egretjni;

/**
 * Posted by ProgressTask to the UI thread: while the video plays, reports the current time and
 * the duration to the state listener.
 */
class ProgressUpdater implements Runnable {
    final VideoView.ProgressTask task;

    ProgressUpdater(VideoView.ProgressTask progressTask) {
        task = progressTask;
    }

    public void run() {
        VideoView owner = task.getVideoView();
        if (owner.stateListener != null && owner.isPlaying()) {
            owner.stateListener.onTimeUpdate(owner.videoId, owner.getCurrentPosition(),
                    owner.getDuration());
        }
    }
}
