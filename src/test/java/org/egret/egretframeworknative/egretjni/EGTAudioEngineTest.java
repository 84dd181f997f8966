/*
 * Drives EGTAudioEngine's static API with Robolectric's media player and a recording sound pool
 * shadow. Background music goes through MediaPlayer instances captured on creation. Effects go
 * through the SoundPool, whose load completions the tests deliver by hand with notifyPathLoaded,
 * playing from separate threads when a play must wait for its load. Every test begins from an
 * ended engine and must call initEGTAudioEngine before the calls take effect.
 */
package org.egret.egretframeworknative.egretjni;

import static java.util.Arrays.asList;
import static org.egret.egretframeworknative.egretjni.EGTAudioEngine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.content.Context;
import android.media.*;
import egret.standin.EngineRecord;
import java.util.*;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EGTAudioEngineTest.RecordingSoundPool.class)
public class EGTAudioEngineTest {

    /** ShadowSoundPool, recording the stream calls; stream ids 11, 12, ... */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Static and synchronized because load notices and plays run on other threads while the
         * test reads the list.
         */
        static final List<String> ops = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Pre-incremented on each play, so the first stream id is 11.
         */
        private int streams = 10;

        @Override protected int _play(int id, float l, float r, int p, int loop, float rate) {
            // The base play still runs so wasPathPlayed can see the path.
            super._play(id, l, r, p, loop, rate);
            return ++streams;
        }
        @Implementation protected void pause(int id) { ops.add("pause " + id); }
        @Implementation protected void resume(int id) { ops.add("resume " + id); }
        @Implementation protected void stop(int id) { ops.add("stop " + id); }
        @Implementation protected void autoPause() { ops.add("autoPause"); }
        @Implementation protected void _setVolume(int id, float l, float r) { ops.add("volume " + id + " " + l); }
        @Implementation protected boolean unload(int id) { ops.add("unload " + id); return true; }
        /** A "quick" path has loaded before load returns, as a small sound may (the pool answers on its own thread). */
        @Override protected int load(String path, int priority) {
            int id = super.load(path, priority);
            if (path.contains("quick")) {
                // The notice is sent from another thread, as the pool would, and joined for up to
                // 500 ms so it lands before load returns.
                Thread loaded = new Thread(() -> notifyPathLoaded(path, true));
                loaded.start();
                try {
                    loaded.join(500);
                } catch (InterruptedException e) {
                }
            }
            return id;
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        initEGTAudioEngine(ctx);
        // Ends the engine just set up, so each test sees the ended state first.
        doEnd();
        EngineRecord.clear();
        RecordingSoundPool.ops.clear();
        // Every data source reports a 5000 ms duration so players can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Collects players in creation order; players.get(0) is the first background music player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static RecordingSoundPool pool() {
        // The private static _egtsound and its soundPool field are read by reflection to reach the
        // shadow that records the calls.
        Object sound = ReflectionHelpers.getStaticField(EGTAudioEngine.class, "_egtsound");
        return Shadow.extract(ReflectionHelpers.getField(sound, "soundPool"));
    }

    /** playEffect of a path not loaded yet, on its own thread (it waits for the load), answered by the pool. */
    private static int playWhileLoading(String path, boolean success) throws Exception {
        // Runs on its own thread because playEffect blocks until the pool reports the load.
        FutureTask<Integer> f = new FutureTask<Integer>(() -> playEffect(path, false, 1f, 0f, 1f));
        new Thread(f).start();
        for (long end = System.currentTimeMillis() + 5000; !f.isDone() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            try {
                // Retried every 20 ms for up to five seconds; until the play thread has asked the
                // pool to load the path, this call throws and is ignored.
                pool().notifyPathLoaded(path, success);
            } catch (IllegalArgumentException notLoadedYet) {
            }
        }
        return f.get(1, TimeUnit.SECONDS);
    }

    private static List<Object> preloadCallback(int i) {
        return asList(EngineRecord.calls("nativePreloadEffectCallBack").get(i).args);
    }

    @Test
    public void backgroundMusic() throws Exception {
        playBackgroundMusic("/sdcard/bgm.mp3", true);
        // The engine was ended in setUp, so the play creates no player.
        assertTrue(players.isEmpty() && !isBackgroundMusicPlaying());

        initEGTAudioEngine(ctx);
        playBackgroundMusic("/sdcard/bgm.mp3", true);
        MediaPlayer bgm = players.get(0);
        assertEquals(DataSource.toDataSource("/sdcard/bgm.mp3"), shadowOf(bgm).getDataSource());
        assertTrue(isBackgroundMusicPlaying() && bgm.isLooping());
        pauseBackgroundMusic();
        assertEquals(PAUSED, shadowOf(bgm).getState());
        resumeBackgroundMusic();
        assertTrue(isBackgroundMusicPlaying());
        stopBackgroundMusic();
        assertEquals(STOPPED, shadowOf(bgm).getState());
        rewindBackgroundMusic();
        assertTrue(isBackgroundMusicPlaying());
        setBackgroundMusicVolume(1.5f);
        // Volume is clamped to 0..1: 1.5 reads back as 1, and -2 sets the player's left volume to
        // 0.
        assertEquals(1f, getBackgroundMusicVolume(), 0f);
        setBackgroundMusicVolume(-2f);
        assertEquals(0f, shadowOf(bgm).getLeftVolume(), 0f);

        // another path: the old player is released, the new one plays when asked
        preloadBackgroundMusic("/sdcard/menu.mp3");
        MediaPlayer menu = players.get(1);
        // Preloading another path releases the old player.
        assertEquals(END, shadowOf(bgm).getState());
        assertFalse(isBackgroundMusicPlaying());
        playBackgroundMusic("/sdcard/menu.mp3", false);
        assertTrue(menu.isPlaying() && !menu.isLooping());
        end();
        // end() releases the player off this thread, so its state is polled for up to five
        // seconds.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(menu).getState() != END && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(END, shadowOf(menu).getState());
        // After end the effects volume reads 0.
        assertEquals(0f, getEffectsVolume(), 0f);
    }

    @Test
    public void effects() throws Exception {
        // Before init the play returns 0 rather than a stream id.
        assertEquals(0, playEffect("/s/a.ogg", false, 1f, 0f, 1f));
        initEGTAudioEngine(ctx);
        preloadEffect("/s/a.ogg");
        preloadEffect("/s/a.ogg");
        preloadEffectAsync("/s/a.ogg", 7L);
        preloadEffectAsync("/s/b.ogg", 8L);
        // Since a is already loaded, the async request for it is answered at once; b's answer
        // waits for its load notice.
        assertEquals(1, EngineRecord.calls("nativePreloadEffectCallBack").size());
        pool().notifyPathLoaded("/s/b.ogg", true);
        // a loaded once: b got the next id
        assertEquals(asList("/s/a.ogg", 7L, 1), preloadCallback(0));
        assertEquals(asList("/s/b.ogg", 8L, 2), preloadCallback(1));

        int a = playEffect("/s/a.ogg", true, 1f, 0f, 1f);
        // Stream ids come from the shadow's counter: a gets 11, c gets 12.
        assertEquals(asList(11, 12), asList(a, playWhileLoading("/s/c.ogg", true)));
        assertTrue(pool().wasPathPlayed("/s/c.ogg"));
        // This relative path cannot be loaded, so the play returns -1.
        assertEquals(-1, playEffect("sounds/missing.ogg", false, 1f, 0f, 1f));

        pauseEffect(a);
        resumeEffect(a);
        pauseAllEffects();
        stopEffect(a);
        resumeAllEffects();
        setEffectsVolume(2f);
        assertEquals(1f, getEffectsVolume(), 0f);
        stopAllEffects();
        resumeAllEffects();
        unloadEffect("/s/a.ogg");
        // pauseAllEffects records autoPause, and resumeAllEffects resumes only 12 since 11 was
        // stopped. The volume, clamped to 1.0, reaches only the live stream 12. After
        // stopAllEffects, resumeAllEffects records nothing, and the unload uses sound id 1.
        assertEquals(asList("pause 11", "resume 11", "autoPause", "stop 11", "resume 12",
                "volume 12 1.0", "stop 12", "unload 1"), RecordingSoundPool.ops);

        // unloaded: the next async preload loads again and answers on completion
        preloadEffectAsync("/s/a.ogg", 9L);
        assertEquals(2, EngineRecord.calls("nativePreloadEffectCallBack").size());
        pool().notifyPathLoaded("/s/a.ogg", true);
        // Sound ids went a 1, b 2, c 3, so a's reload gets 4.
        assertEquals(asList("/s/a.ogg", 9L, 4), preloadCallback(2));
    }

    @Test
    public void failedLoadReturnsMinusOne() throws Exception {
        initEGTAudioEngine(ctx);
        // A failed load makes the waiting play return -1.
        assertEquals(-1, playWhileLoading("/s/broken.ogg", false));
        // no permit is left behind: the next play still waits for its own load
        assertEquals(11, playWhileLoading("/s/d.ogg", true));
        // a preload that fails, at once or when loading, is answered with -1
        preloadEffectAsync("sounds/missing.ogg", 5L);
        preloadEffectAsync("/s/bad.ogg", 6L);
        pool().notifyPathLoaded("/s/bad.ogg", false);
        assertEquals(asList("sounds/missing.ogg", 5L, -1), preloadCallback(0));
        assertEquals(asList("/s/bad.ogg", 6L, -1), preloadCallback(1));
        EGTSound sound = ReflectionHelpers.getStaticField(EGTAudioEngine.class, "_egtsound");
        // The synchronous preload also reports -1 for a path that cannot load.
        assertEquals(-1, sound.preloadEffectSync("sounds/missing.ogg", 4L));
    }

    @Test
    public void quickLoadPlays() throws Exception {
        initEGTAudioEngine(ctx);
        FutureTask<Integer> f = new FutureTask<Integer>(() -> playEffect("/s/quick.ogg", false, 1f, 0f, 1f));
        new Thread(f).start();
        // The load completed before load returned, yet the play still gets stream 11 rather than
        // waiting for a notice that already came.
        assertEquals(11, (int) f.get(5, TimeUnit.SECONDS));
    }
}
