/*
 * A SurfaceView that plays one video through a MediaPlayer and reports to a VideoStateListener
 * identified by videoId. A source is set with setVideoFileName (asset or absolute path) or
 * setVideoURL. openVideo then builds the player once the surface exists, with VideoSurfaceCallback
 * calling it again on surface creation, and prepares it asynchronously, after which the listener
 * objects created here drive it. currentState tracks the player's actual state and targetState
 * what the caller last asked for, so requests made before the player is ready are kept in
 * targetState and seekPosition. layoutVideo places the view inside the app frame or, while paused,
 * the full size, optionally keeping the video's aspect ratio.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.egret.egretframeworknative.engine.EgretNativeUI;

public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {
    private Uri videoUri;
    /**
     * Holds -1 while unknown. getDuration caches it once the player reports a positive value.
     */
    private int duration;
    String TAG = "EGTVideoView";
    /**
     * Cached STREAM_MUSIC levels, refreshed only while the player is in a playback state.
     */
    private int volume = 0;
    private int maxVolume = 0;
    VideoStateListener stateListener;
    MediaPlayer.OnErrorListener errorListener;
    MediaPlayer.OnPreparedListener preparedListener;
    // -1 error, 0 idle, 1 preparing, 3 playing, 4 paused
    int currentState = 0;
    /**
     * Uses the currentState codes to record what the caller last requested. VideoSurfaceCallback
     * checks it for 3 before applying a pending seek.
     */
    int targetState = 0;
    SurfaceHolder surfaceHolder = null;
    MediaPlayer mediaPlayer = null;
    int videoWidth = 0;
    int videoHeight = 0;
    protected Context context = null;
    /**
     * left, top, frameWidth and frameHeight are the frame given to setVideoFrame. The layout
     * fields are the placement computed from it by layoutVideo.
     */
    protected int left = 0;
    protected int top = 0;
    protected int frameWidth = 0;
    protected int frameHeight = 0;
    protected int layoutX = 0;
    protected int layoutY = 0;
    protected int layoutWidth = 0;
    protected int layoutHeight = 0;
    /**
     * A layout mode set by setPaused, separate from currentState 4. While it is true, updateLayout
     * uses fullWidth and fullHeight.
     */
    protected boolean paused = false;
    /**
     * Set by setVideoVolume so that the volume broadcast caused by the app's own change is not
     * reported as a user change.
     */
    protected boolean volumeSetByApp = false;
    protected int fullWidth = 0;
    protected int fullHeight = 0;
    int videoId = 0;
    private String remoteUrl = null;
    private VolumeChangeReceiver volumeReceiver = null;

    /**
     * Holds the caller's Timer weakly. start schedules ProgressTask on it.
     */
    private WeakReference timerRef = null;
    private ProgressTask progressTask = null;

    private AudioManager audioManager = null;

    /**
     * Set when the view is hidden mid-playback, so that showing it again restarts playback.
     */
    private boolean resumeOnShow = false;

    private boolean isAssetFile = false;
    private String assetPath = null;

    private boolean keepRatio = false;

    /**
     * The state values passed to onStateChanged are 1 after start or resume, 2 after pause and 3
     * from stopIfPlaying.
     */
    public interface VideoStateListener {
        public void onTimeUpdate(int videoId, int cur, int max);

        public void onStateChanged(int videoId, int state);

        public void onVideoInfo(int videoId, int volume, int duration, int maxVolume);

        public void onPositionChanged(int videoId, int seekPosition);
    }

    protected MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);

    MediaPlayer.OnSeekCompleteListener seekCompleteListener = new SeekCompleteListener(this);

    MediaPlayer.OnPreparedListener preparedInternalListener = new PreparedListener(this);

    private MediaPlayer.OnCompletionListener completionListener = new CompletionListener(this);

    private MediaPlayer.OnErrorListener errorInternalListener = new VideoErrorListener(this);

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new BufferingUpdateListener(this);

    /**
     * Position in milliseconds waiting for the player to reach a playback state. 0 means no seek
     * is pending.
     */
    int seekPosition;
    int bufferPercentage;

    SurfaceHolder.Callback surfaceCallback = new VideoSurfaceCallback(this);

    public VideoView(Context c, int id, Timer timer) {
        super(c);

        videoId = id;

        context = c;
        initVideoView();

        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        if (timerRef == null) {
            timerRef = new WeakReference(timer);
        }

        // One receiver per view. releasePlayer unregisters it, and openVideo registers it again.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        volumeReceiver = new VolumeChangeReceiver();
        // This is one of two registration points. openVideo's releasePlayer call unregisters the
        // receiver and openVideo then registers a fresh one, so at most one is registered at a
        // time.
        context.registerReceiver(volumeReceiver, filter);
    }

    class VolumeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();//获得触发onReceive()方法的广播中包含的action（动作）
            if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                // Refreshes the cached volume first. A change caused by setVideoVolume consumes
                // the flag and is not reported.
                getVideoVolume();

                if (volumeSetByApp) {
                    volumeSetByApp = false;
                    return;
                }
                if (stateListener != null)
                    stateListener.onVideoInfo(videoId, volume, duration, maxVolume);
                Log.w("android.media.VOLUME_CHANGED_ACTION", "用户调节声音了...");
            }
        }
    }

    /**
     * Clearing the video size makes layoutVideo and onMeasure fall back to the frame size until
     * the new video reports its own size.
     */
    private void setVideoUri(Uri uri, Map<String, String> headers) {
        videoUri = uri;
        seekPosition = 0;
        videoWidth = 0;
        videoHeight = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Stops and releases the player and cancels progress updates. Unlike releasePlayer, it neither
     * resets the player nor unregisters the volume receiver.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            targetState = 0;

            if (progressTask != null) {
                progressTask.cancel();
            }
        }
    }

    /**
     * Runs on the Timer thread and passes each tick to ProgressUpdater on the UI thread. It holds
     * the player weakly so that the task does not keep a released player alive.
     */
    public class ProgressTask extends TimerTask {

        private WeakReference playerRef = null;

        protected ProgressTask(MediaPlayer media) {
            playerRef = new WeakReference(media);
        }

        VideoView getVideoView() {
            return VideoView.this;
        }

        public void run() {
            // Once the player has been collected, each tick only logs and returns. The task stays
            // scheduled until cancelled.
            if (playerRef == null || playerRef.get() == null) {
                Log.i(TAG, "wrf_media.get() == null");
                return;
            }

            EgretNativeUI.runOnUIThread(new ProgressUpdater(this));
        }
    }

    /**
     * openVideo passes false so that a play request survives reopening. surfaceDestroyed passes
     * true to drop it.
     */
    final void releasePlayer(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            if (clearTargetState) {
                targetState = 0;
            }
            if (progressTask != null) {
                progressTask.cancel();
            }
        }
        // Unregistering happens even when no player exists. Nulling the field stops a second call
        // from unregistering again, which Android rejects with an IllegalArgumentException.
        if (volumeReceiver != null) {
            context.unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        }
    }

    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        currentState = 0;
        targetState = 0;
    }

    /**
     * Needs both a surface and a source. Without them it returns silently, and the surfaceCreated
     * callback calls it again later.
     */
    final void openVideo() {
        if (surfaceHolder == null) {
            return;
        } else if (isAssetFile) {
            if (assetPath == null) {
                return;
            }
        } else if (videoUri == null) {
            return;
        }

        android.util.Log.i("EGTVideoView", "java openVideo");

        // Sends the pause command broadcast that music player apps listening for it act on.
        Intent pauseIntent = new Intent("com.android.music.musicservicecommand");
        pauseIntent.putExtra("command", "pause");
        context.sendBroadcast(pauseIntent);

        // Releases any previous player but keeps targetState. Because releasePlayer also
        // unregisters the volume receiver, it is registered again right after.
        releasePlayer(false);
        volumeReceiver = new VolumeChangeReceiver();
        context.registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedInternalListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorInternalListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Duration stays unknown until the prepared player can report it.
            duration = -1;
            bufferPercentage = 0;

            if (isAssetFile) {
                // Assets are opened by descriptor with offset and length, because one descriptor
                // can cover more than this file.
                // The player keeps its own copy of the descriptor, so this one is closed after.
                try (AssetFileDescriptor afd = context.getAssets().openFd(assetPath)) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                }

            } else {
                mediaPlayer.setDataSource(context, videoUri);
            }

            mediaPlayer.prepareAsync();
            // State 1 means preparing. The prepared listener takes over when preparation finishes.
            currentState = 1;
        } catch (IOException ex) {
            Log.w(TAG, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            // Routes the failure through the same handler the player would call, so the app's
            // listener or the dialog still runs.
            errorInternalListener.onError(mediaPlayer,
                    MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            errorInternalListener.onError(mediaPlayer,
                    MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    /**
     * Chooses among three cases. A known video size with a zero-width or zero-height box uses the
     * video's own size. An unknown video size, or keepRatio off, fills the box. Otherwise the
     * video is fitted and centred in the box. For example, a 1280x720 video in a 400x400 box gives
     * 1280*400 > 720*400, so the width is 400, the height is 720*400/1280 = 225 and the y offset
     * is (400-225)/2 = 87.
     */
    public void layoutVideo(int x, int y, int w, int h) {
        if (videoWidth != 0 && videoHeight != 0 && (w == 0 || h == 0)) {
            layoutX = x;
            layoutY = y;
            layoutWidth = videoWidth;
            layoutHeight = videoHeight;
        } else if (videoWidth == 0 || videoHeight == 0 || !keepRatio) {
            layoutX = x;
            layoutY = y;
            layoutWidth = w;
            layoutHeight = h;
        } else {
            if (videoWidth * h > videoHeight * w) {
                layoutWidth = w;
                layoutHeight = videoHeight * w / videoWidth;
            } else {
                layoutWidth = videoWidth * h / videoHeight;
                layoutHeight = h;
            }

            layoutX = x + (w - layoutWidth) / 2;
            layoutY = y + (h - layoutHeight) / 2;
        }

        // Sizes the surface buffer. onMeasure reports the same layout size, which gives the
        // WRAP_CONTENT view its size.
        getHolder().setFixedSize(layoutWidth, layoutHeight);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Placement comes from these margins with top-left gravity, which take effect when the
        // parent is a FrameLayout.
        layoutParams.leftMargin = layoutX;
        layoutParams.topMargin = layoutY;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        setLayoutParams(layoutParams);
    }

    public void setVideoFrame(int x, int y, int width, int height) {
        left = x;
        top = y;
        frameWidth = width;
        frameHeight = height;
        layoutVideo(left, top, frameWidth, frameHeight);
    }

    /**
     * Only a change of value triggers a relayout. A zero width or height keeps the previously
     * stored full size.
     */
    public void setPaused(boolean value, int width, int height) {
        if (paused != value) {
            paused = value;

            if (width != 0 && height != 0) {
                fullWidth = width;
                fullHeight = height;
            }

            updateLayout();
        }
    }

    public void updateLayout() {
        // While paused the video fills the full size from (0, 0); otherwise it uses the frame set
        // by setVideoFrame.
        if (paused) {
            layoutVideo(0, 0, fullWidth, fullHeight);
        } else {
            layoutVideo(left, top, frameWidth, frameHeight);
        }
    }

    /**
     * Hiding the view with INVISIBLE remembers whether it was playing and at what position. Any
     * other visibility value restarts playback if it was playing when hidden.
     */
    public void setVisibility(int visibility) {
        if (visibility == View.INVISIBLE) {
            resumeOnShow = isPlaying();
            if (resumeOnShow) {
                seekPosition = getCurrentPosition();
            }
        } else if (resumeOnShow) {
            start();
            resumeOnShow = false;

        }

        super.setVisibility(visibility);
    }

    /**
     * Reports state 3 to the listener after stopping. Nothing happens when the player is not
     * actually playing.
     */
    public void stopIfPlaying() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            stopPlayback();

            if (this.stateListener != null) {
                this.stateListener.onStateChanged(this.videoId, 3);
            }
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    public void resumeIfPaused() {
        if (isInPlaybackState()) {
            // State 4 is resumed directly and reported as state 1. State 2 goes through start,
            // which also restarts progress updates.
            if (currentState == 4) {
                mediaPlayer.getCurrentPosition();
                mediaPlayer.start();
                currentState = 3;
                targetState = 3;

                if (this.stateListener != null) {
                    this.stateListener.onStateChanged(this.videoId, 1);
                }
            } else if (currentState == 2) {
                start();
            }
        }
    }

    public void replay() {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            currentState = 3;
            targetState = 3;
        }
    }

    /**
     * True only with a player whose state is neither -1, 0 nor 1, which covers 3 (playing) and 4
     * (paused).
     */
    public boolean isInPlaybackState() {
        return (mediaPlayer != null)
                && (currentState != -1)
                && (currentState != 0)
                && (currentState != 1);
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        } else {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Returns the cached positive duration. Otherwise it asks the player, and outside a playback
     * state it resets the value to -1.
     */
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            if (duration > 0) {
                return duration;
            }
            duration = mediaPlayer.getDuration();
        } else {
            duration = -1;
        }
        return duration;
    }

    public int getVideoMaxVolume() {
        if (isInPlaybackState()) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        return maxVolume;
    }

    public int getVideoVolume() {
        if (isInPlaybackState()) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * Ignores the measure specs. Before the video size is known it uses the frame size, and
     * afterwards the size computed by layoutVideo.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        if (videoWidth == 0 || videoHeight == 0) {
            width = frameWidth;
            height = frameHeight;
        } else {
            width = layoutWidth;
            height = layoutHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Masking removes the pointer index bits, so a multi-touch release still compares equal to
        // ACTION_UP.
        final int actionCode = ev.getAction() & MotionEvent.ACTION_MASK;
        // A tap pauses a playing video or resumes a paused one. Every touch event is consumed.
        if (actionCode == MotionEvent.ACTION_UP) {
            if (isPlaying()) {
                pause();
                return true;
            } else if (currentState == 4) {
                resumeIfPaused();
            }
        }
        return true;
    }

    /**
     * The listener receives the position before the state change to 2. targetState becomes 4 even
     * when nothing was playing, so the pause request is still recorded.
     */
    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                int pos = getCurrentPosition();
                currentState = 4;

                if (this.stateListener != null) {
                    this.stateListener.onPositionChanged(this.videoId, pos);
                    this.stateListener.onStateChanged(this.videoId, 2);
                }
            }
        }
        targetState = 4;
    }

    /**
     * Outside a playback state the position is stored as pending. Inside one the seek is issued at
     * once and the pending value is cleared.
     */
    @Override
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(position);
            seekPosition = 0;
        } else {
            seekPosition = position;
        }
    }

    public void setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;

        updateLayout();
    }

    public void setOnCompletionListener(VideoStateListener l) {
        this.stateListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        this.errorListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        this.preparedListener = l;
    }

    public void setRemoteURL(String url) {
        this.remoteUrl = url;
    }

    /**
     * An "assets/" prefix is stripped. For example, "assets/video/a.mp4" becomes the asset name
     * "video/a.mp4", while "/sdcard/a.mp4" is played through its URI.
     */
    public void setVideoFileName(String filePath) {
        if (filePath.startsWith("assets/")) {
            filePath = filePath.substring("assets/".length());
        }

        if (filePath.startsWith("/")) {
            isAssetFile = false;
        } else {
            assetPath = filePath;
            isAssetFile = true;
        }

        setVideoUri(Uri.parse(filePath), null);
    }

    /**
     * URLs without an http or https scheme are treated as relative. The base set by setRemoteURL
     * is prepended, so base plus "v.mp4" is played.
     */
    public void setVideoURL(String url) {
        // Only the scheme is compared without case; the rest of the URL keeps its case.
        String lowerUrl = url.toLowerCase();

        if (lowerUrl.indexOf("http://") != 0 && lowerUrl.indexOf("https://") != 0) {
            url = remoteUrl + url;
        }

        isAssetFile = false;
        setVideoUri(Uri.parse(url), null);
    }

    /**
     * Changes the device's music stream volume, and only while the player is in a playback state.
     * The flag suppresses the report for the broadcast that follows.
     */
    public void setVideoVolume(int vol) {
        if (isInPlaybackState()) {
            volume = vol;
            volumeSetByApp = true;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }
    }

    /**
     * Refreshes the duration and volume caches before reporting them. A new task replaces the old
     * one because a cancelled TimerTask cannot be scheduled again. Ticks start immediately and
     * repeat every 20 ms, and only when a listener is set.
     */
    @Override
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;

            if (stateListener != null) {
                getDuration();
                getVideoVolume();
                getVideoMaxVolume();

                if (progressTask != null) {
                    progressTask.cancel();
                }

                progressTask = new ProgressTask(mediaPlayer);
                ((Timer) timerRef.get()).schedule(progressTask, 0, 20);

                stateListener.onVideoInfo(videoId, volume, duration, maxVolume);
                stateListener.onStateChanged(videoId, 1);
            }
        }
        // Recorded even when the player is not ready, so VideoSurfaceCallback can see that play
        // was requested.
        targetState = 3;
    }

}
