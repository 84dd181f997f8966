/*
 * Tests VideoView against Robolectric's ShadowMediaPlayer. Each view sits in a FrameLayout of a
 * plain activity, its surface callbacks are fired by hand, and its state, info, position and time
 * events are gathered into one list. Every media source reports a 10000 ms duration with no
 * preparation delay. Each created player is kept in creation order, so a test can inspect its data
 * source and state. take() runs pending main-thread work and returns the gathered events, with
 * time updates folded into a count because their number depends on wall-clock timing.
 */
package org.egret.egretframeworknative.egretjni;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.*;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.io.IOException;
import java.time.Duration;
import java.util.*;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    private Activity activity;
    /**
     * A daemon timer shared by every view made here; tearDown cancels it so no task outlives the
     * test.
     */
    private final Timer timer = new Timer(true);
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Synchronized because events may be added from the timer's thread while the test reads them.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> errors = new ArrayList<Integer>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the view's receiver is for a protected broadcast, which needs no export flag on a device at target 34; Robolectric asks for it
        activity.getApplicationInfo().targetSdkVersion = 33;
        EgretNativeUI.init(activity);
        // MediaInfo takes the duration, 10000 ms, and a preparation delay of 0, and the provider
        // returns it for every data source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        timer.cancel();
        EgretNativeUI.destory();
    }

    /** A view in the activity, its surface created; states, info and positions go to events. */
    private VideoView view(int id) {
        VideoView v = new VideoView(activity, id, timer);
        v.setOnCompletionListener(new VideoView.VideoStateListener() {
            public void onTimeUpdate(int id, int cur, int max) { events.add("time"); }
            public void onStateChanged(int id, int state) { events.add("state " + state); }
            public void onVideoInfo(int id, int vol, int duration, int max) { events.add("info " + id + " " + vol + " " + duration + " " + max); }
            public void onPositionChanged(int id, int pos) { events.add("pos " + pos); }
        });
        v.setOnErrorListener((mp, what, extra) -> errors.add(what));
        FrameLayout root = new FrameLayout(activity);
        root.addView(v);
        activity.setContentView(root);
        return v;
    }

    private static void surfaceCreated(VideoView v) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
        // The callback list is copied first, so a callback that adds or removes callbacks during
        // surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) cb.surfaceCreated(holder);
    }

    /** Runs the UI thread's work; the events but time updates, then their count. */
    private List<String> take() {
        shadowOf(Looper.getMainLooper()).idle();
        // Locks the list itself, which is the mutex of a synchronized list, because copying it
        // iterates. For example, [state 1, time, time, pos 1500] comes back as [state 1, pos 1500,
        // times 2], and the list is emptied.
        synchronized (events) {
            List<String> out = new ArrayList<String>(events);
            out.removeIf(e -> e.equals("time"));
            out.add("times " + (events.size() - out.size()));
            events.clear();
            return out;
        }
    }

    @Test
    public void playsVideo() throws Exception {
        VideoView v = view(3);
        v.setRemoteURL("http://127.0.0.1:9/res/");
        v.setVideoURL("Intro.MP4");
        v.seekTo(1500);
        v.start();
        // No player exists before the surface is created, even after seekTo and start.
        assertTrue(players.isEmpty());
        surfaceCreated(v);
        MediaPlayer mp = players.get(0);
        // The remote URL and the video name are joined as given, keeping the name's case.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9/res/Intro.MP4"), shadowOf(mp).getDataSource());
        AudioManager am = activity.getSystemService(AudioManager.class);
        String info = "info 3 " + am.getStreamVolume(AudioManager.STREAM_MUSIC) + " 10000 " + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Info carries the id, the current music volume, the 10000 ms duration and the maximum
        // volume. It arrives twice before playing starts at the seek position.
        assertEquals(asList(info, info, "state 1", "pos 1500"), take().subList(0, 4));
        Thread.sleep(200);
        // With the UI work drained, the first entry is the times count. The number after "times "
        // must be at least 3 within 200 ms.
        assertTrue(Integer.parseInt(take().get(0).substring(6)) >= 3);

        v.pause();
        assertEquals(asList("pos 1500", "state 2", "times 0"), take());
        Thread.sleep(100);
        // While paused, the timer adds no time updates.
        assertEquals(asList("times 0"), take());
        v.resumeIfPaused();
        assertEquals("state 1", take().get(0));
        // Advancing the clock 10 s passes the 10000 ms duration, so the shadow player completes
        // and state 4 follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("state 4", take().get(0));
        assertFalse(v.isPlaying());
        v.start();
        // Starting again after completion reports info again before state 1.
        assertEquals(asList(info, "state 1"), take().subList(0, 2));
        v.stopIfPlaying();
        assertEquals("state 3", take().get(0));
        // Stopping releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void sourcesAndLayout() throws Exception {
        VideoView v = view(5);
        surfaceCreated(v);
        v.setVideoFileName("/sdcard/v.mp4");
        assertEquals(DataSource.toDataSource("/sdcard/v.mp4"), shadowOf(players.get(0)).getDataSource());
        // "assets/..." opens an asset; a missing one (or one the host cannot open) is an error, as is a failing URL
        v.setVideoFileName("assets/none.mp4");
        // The registered IOException makes only this URL fail when set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://127.0.0.1:9/v.mp4"), new IOException("gone"));
        v.setVideoURL("https://127.0.0.1:9/v.mp4");
        assertEquals(asList(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN), errors);

        // 1920x1080 into 800x800 at (10, 20): stretched, then fitted and centred; portrait centres across
        v.setVideoFrame(10, 20, 800, 800);
        v.videoSizeListener.onVideoSizeChanged(players.get(0), 1920, 1080);
        assertLayout(v, 10, 20, 800, 800);
        v.setKeepRatio(true);
        // Keeping the ratio, the scale is min(800/1920, 800/1080), giving 800 by 450. The top is
        // 20 + (800 - 450) / 2 = 195.
        assertLayout(v, 10, 195, 800, 450);
        v.videoSizeListener.onVideoSizeChanged(players.get(0), 1080, 1920);
        // Portrait 1080 by 1920 scales by 800/1920 to 450 by 800. The left is 10 + (800 - 450) / 2
        // = 185.
        assertLayout(v, 185, 20, 450, 800);
        v.setVideoFrame(0, 0, 1080, 1920);
        // A frame with the video's own ratio is used unchanged.
        assertLayout(v, 0, 0, 1080, 1920);
    }

    @Test
    public void opensAssetVideo() {
        VideoView v = view(9);
        surfaceCreated(v);
        // a framework asset that the host opens by descriptor
        v.setVideoFileName("assets/images/android-logo-mask.png");
        assertNotNull(shadowOf(players.get(0)).getDataSource());
        take();
        // Draining the looper lets preparation finish with no error, so the view is in its
        // playback state.
        assertTrue(errors.isEmpty() && v.isInPlaybackState());
    }

    private static void assertLayout(VideoView v, int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Position comes from the FrameLayout margins, and size from the view's own layoutWidth
        // and layoutHeight fields.
        assertEquals(asList(x, y, w, h), asList(lp.leftMargin, lp.topMargin, v.layoutWidth, v.layoutHeight));
    }

    @Test
    public void errorsAndVolume() throws Exception {
        VideoView v = view(7);
        // Here the source is set before the surface exists, and the player appears once
        // surfaceCreated runs.
        v.setVideoFileName("/sdcard/v.mp4");
        surfaceCreated(v);
        take();
        Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION");
        v.setVideoVolume(2);
        activity.sendBroadcast(volume);
        // The first broadcast after setVideoVolume yields no event; only the second one reports
        // volume 2.
        assertEquals(asList("times 0"), take());
        activity.sendBroadcast(volume);
        // Only the "info 7 2 10000 " prefix is compared, because the maximum volume depends on the
        // audio setup.
        assertEquals("info 7 2 10000 ", take().get(0).substring(0, 15));

        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(asList(MediaPlayer.MEDIA_ERROR_SERVER_DIED), errors);
        // With an error listener set, errors go to it and no alert is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        v.setOnErrorListener(null);
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Without a listener the error shows an alert. Its positive button closes the alert and
        // leaves the view out of its playback state.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        take();
        assertFalse(dialog.isShowing() || v.isInPlaybackState());
        // a second video on the view: volume changes still reach the listener
        v.setVideoFileName("/sdcard/w.mp4");
        take();
        activity.sendBroadcast(volume);
        assertEquals("info 7 ", take().get(0).substring(0, 7));
        // a view with no state listener takes volume changes too
        new VideoView(activity, 8, timer);
        activity.sendBroadcast(volume);
        // Passes as long as delivering the broadcast to a view with no listener raises nothing.
        take();
    }
}
