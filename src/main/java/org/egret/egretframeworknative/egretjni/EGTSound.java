/*
 * Plays short sound effects through a SoundPool, caching a sound id per path and a list of started
 * stream ids per path. A playEffect on an uncached path starts a load, records a type-0
 * PendingLoad and blocks on loadSemaphore. SoundLoadListener then plays the stream, stores its id
 * in loadedSoundId and releases a permit. preloadEffectAsync records a type-1 PendingLoad, which
 * the listener answers through nativePreloadEffectCallBack. pendingLoads is the lock shared by the
 * queuing side and the listener. The stream lists feed the volume, resume, stop and unload
 * operations, and release rebuilds the pool so the object stays usable.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import org.egret.egretframeworknative.EgretContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * 音效播放，基于 SoundPool
 */
public class EGTSound {
    private static final String TAG = "EGTSound";
    /**
     * Used only to open asset files in loadSoundFile.
     */
    private final Context context;
    /**
     * 音量
     */
    private float leftVolume, rightVolume;
    /**
     * 播放中的流
     */
    private final HashMap streamIdsByPath = new HashMap();
    /**
     * 加载完成后播放得到的流 id
     */
    private int loadedSoundId;
    /**
     * Starts with no permits. A waiting playEffect takes one, and the listener gives one back when
     * the matching type-0 load finishes, whether it succeeds or fails.
     */
    private Semaphore loadSemaphore;
    /**
     * 路径 -> soundID
     */
    private final HashMap soundIdsByPath = new HashMap();
    private SoundWorker worker;
    /**
     * Loads still waiting for onLoadComplete, guarded by synchronizing on the list itself.
     */
    private final ArrayList pendingLoads = new ArrayList();
    private SoundPool soundPool;

    public EGTSound(Context context) {
        this.context = context;
        this.initPool();
    }

    /**
     * Plays at the shared channel volumes with priority 1 and rate 1.0; a loop value of -1 repeats
     * until stopped, 0 plays once. The stream id is added to the path's list so volume, resume,
     * stop and unload calls can reach it later.
     */
    private int playStream(String path, int soundId, boolean loop) {

        EgretContext.debug(TAG, "mSoundPool.play(" + this.leftVolume + "," + this.rightVolume + ",1," + loop + "," + 1.0F + ")");
        int streamID = this.soundPool.play(soundId, this.leftVolume, this.rightVolume, 1, loop ? -1 : 0, 1.0F);
        ArrayList streamIds = (ArrayList) this.streamIdsByPath.get(path);
        if (streamIds == null) {
            streamIds = new ArrayList();
            this.streamIdsByPath.put(path, streamIds);
        }
        streamIds.add(Integer.valueOf(streamID));
        EgretContext.debug(TAG, "mSoundPool  play Over");
        return streamID;
    }

    /**
     * Resets both channels to 0.5. The semaphore has no permits and fair ordering, so the first
     * acquire blocks until the listener releases.
     */
    private void initPool() {
        // Five concurrent streams, on the music stream.
        this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 5);
        this.soundPool.setOnLoadCompleteListener(new SoundLoadListener());
        this.leftVolume = 0.5F;
        this.rightVolume = 0.5F;
        this.loadSemaphore = new Semaphore(0, true);
    }

    protected static native void nativePreloadEffectCallBack(String path, long cb, int soundID);

    /**
     * The id is cached as soon as the load is queued, before it has finished. A -1 is not cached,
     * so a failed path is tried again on the next call.
     */
    public int loadEffect(String path) {
        Integer soundId = (Integer) this.soundIdsByPath.get(path);
        if (soundId == null) {
            soundId = Integer.valueOf(loadSoundFile(path));
            if (soundId.intValue() != -1)
                this.soundIdsByPath.put(path, soundId);
        }
        return soundId.intValue();
    }

    /**
     * A cached path plays at once and returns its stream id. Otherwise the call waits for the load
     * and returns the stream id the listener stored, or -1. Only loop reaches the pool: pitch, pan
     * and gain are just stored in the PendingLoad.
     */
    public int playEffect(String path, boolean loop, float pitch, float pan, float gain) {
        Integer cachedId = (Integer) this.soundIdsByPath.get(path);
        if (cachedId != null)
            return this.playStream(path, cachedId.intValue(), loop);
        // Locking the pool makes concurrent uncached calls wait their turn, since all of them
        // share the single loadedSoundId field and semaphore.
        synchronized (this.soundPool) {
            // The load listener takes pendingLoads too, so it finds the entry even when the load
            // completes at once.
            synchronized (this.pendingLoads) {
                int soundId = this.loadEffect(path);
                if (soundId == -1)
                    return -1;
                this.pendingLoads.add(new PendingLoad(path, soundId, loop, pitch, pan, gain));
            }
            try {
                // 等待加载完成回调播放
                this.loadSemaphore.acquire();
                // Read after acquire, so it holds the value the listener wrote before releasing
                // the permit.
                return this.loadedSoundId;
            } catch (Exception e) {
            }
            return -1;
        }
    }

    /**
     * autoPause pauses every active stream in the pool, while resumeAll resumes only the stream
     * ids listed in streamIdsByPath.
     */
    public void pauseAll() {
        this.soundPool.autoPause();
    }

    /**
     * Clamps to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0. Both channels are set, then the
     * level is pushed to every listed stream; streams started later pick it up in playStream.
     */
    public void setVolume(float volume) {
        if (volume < 0.0F)
            volume = 0.0F;
        if (volume > 1.0F)
            volume = 1.0F;
        this.rightVolume = volume;
        this.leftVolume = volume;

        if (this.streamIdsByPath.isEmpty()) {
        } else {
            Iterator it = this.streamIdsByPath.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                ArrayList streamIds = (ArrayList) entry.getValue();
                for (int i : (ArrayList<Integer>) streamIds)
                    this.soundPool.setVolume(i, this.leftVolume, this.rightVolume);
            }
        }


    }

    /**
     * Removes the id only from the first path whose list holds it. Ids of streams that ended on
     * their own stay listed until stopAll or unloadEffect.
     */
    public void stopStream(int streamId) {
        this.soundPool.stop(streamId);
        for (String path : (Set<String>) this.streamIdsByPath.keySet()) {
            if (!((ArrayList) this.streamIdsByPath.get(path)).contains(streamId))
                continue;
            ArrayList streamIds = (ArrayList) this.streamIdsByPath.get(path);
            int index = streamIds.indexOf(Integer.valueOf(streamId));
            // remove(int) drops the entry by position, which is why the index is looked up first.
            streamIds.remove(index);
            break;
        }

    }

    /**
     * 尚未加载时，开始加载并加入待处理列表
     */
    public void preloadEffectAsync(String path, long callBack) {
        // A cached path, or one that fails to load at once (-1), gets its callback at once.
        // Otherwise a type-1 entry is queued, and the load listener answers it when loading finishes.
        Integer soundId = (Integer) soundIdsByPath.get(path);
        if (soundId == null) {
            synchronized (pendingLoads) {
                soundId = loadEffect(path);
                if (soundId != -1)
                    pendingLoads.add(new PendingLoad(path, callBack, soundId));
            }
            if (soundId == -1)
                nativePreloadEffectCallBack(path, callBack, soundId);
        } else {
            nativePreloadEffectCallBack(path, callBack, soundId);
        }
    }

    /**
     * Calls the native callback right away in both branches. It passes the cached id, a fresh id
     * whose load may still be running, or -1. SoundWorker hands its queued items to this method.
     */
    public int preloadEffectSync(String path, long callBack) {
        int soundID = -1;
        Integer id = (Integer) soundIdsByPath.get(path);
        if (id == null) {
            id = loadEffect(path);
            nativePreloadEffectCallBack(path, callBack, id);
            soundID = id;
        } else {
            nativePreloadEffectCallBack(path, callBack, id);
            soundID = id;
        }
        return soundID;
    }

    public void resumeAll() {

        if (this.streamIdsByPath.isEmpty()) {
        } else {
            Iterator it = this.streamIdsByPath.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                ArrayList streamIds = (ArrayList) entry.getValue();
                for (int i : (ArrayList<Integer>) streamIds)
                    this.soundPool.resume(i);
            }
        }
    }

    public void pauseStream(int streamId) {
        this.soundPool.pause(streamId);
    }

    /**
     * Stops every listed stream of the path before unloading the sample. Both map entries are then
     * dropped, so the next play or preload loads the file again.
     */
    public void unloadEffect(String path) {
        ArrayList streamIds = (ArrayList) this.streamIdsByPath.get(path);
        Iterator it;
        if (streamIds != null)
            for (it = streamIds.iterator(); it.hasNext(); ) {
                int i = (Integer) it.next();
                this.soundPool.stop(i);
            }
        this.streamIdsByPath.remove(path);
        Integer soundId = (Integer) this.soundIdsByPath.get(path);
        if (soundId != null) {


            this.soundPool.unload(soundId.intValue());
            this.soundIdsByPath.remove(path);


        }

    }


    /**
     * A path starting with "/" is loaded from the file system, and any other path as an asset from
     * the app package; both loads use priority 0.
     */
    public int loadSoundFile(String path) {

        int soundId = -1;


        try {


            if (path.startsWith("/")) {



                soundId = this.soundPool.load(path, 0);
            } else {

                // The pool keeps its own copy of the descriptor, so this one is closed after load.
                try (AssetFileDescriptor afd = this.context.getAssets().openFd(path)) {
                    soundId = this.soundPool.load(afd, 0);
                }


            }

        } catch (Exception e) {


            // Any exception, such as a missing asset, is logged and becomes -1.
            EgretContext.error(TAG, "error: " + e.getMessage());
            e.printStackTrace();
            soundId = -1;
        }
        // A pool id of 0 is reported as -1 too, so callers check for a single failure value.
        if (soundId == 0) {
            soundId = -1;
        }
        return soundId;

    }

    /**
     * Stops and forgets every listed stream but keeps the sound id cache, so later plays of the
     * same paths skip reloading.
     */
    public void stopAll() {
        EgretContext.info("EGTSound.java", "stopAllEffects");
        if (!this.streamIdsByPath.isEmpty()) {
            Iterator it = this.streamIdsByPath.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                ArrayList streamIds = (ArrayList) entry.getValue();
                for (int i : (ArrayList<Integer>) streamIds) {
                    this.soundPool.stop(i);
                }
            }
        }
        streamIdsByPath.clear();
    }

    public void resumeStream(int streamId) {
        this.soundPool.resume(streamId);
    }

    /**
     * Both channels are always set together, so this gives the last clamped setVolume value, or
     * 0.5 by default.
     */
    public float getVolume() {
        return (this.leftVolume + this.rightVolume) / 2.0F;
    }

    /**
     * After clearing all state it calls initPool, leaving a new pool, listener and semaphore ready
     * for use.
     */
    public void release() {
        if (worker != null) {
            worker.stop();
        }
        worker = null;

        // The listener is detached before release, so no load callback reaches the lists that are
        // cleared below.
        this.soundPool.setOnLoadCompleteListener(null);
        this.soundPool.release();
        this.soundPool = null;
        this.streamIdsByPath.clear();

        this.soundIdsByPath.clear();
        this.pendingLoads.clear();
        this.leftVolume = 0.5F;
        this.rightVolume = 0.5F;
        initPool();

    }


    /**
     * Type 0 is a playEffect waiting on the semaphore, and type 1 is a preloadEffectAsync waiting
     * for its native callback. The listener matches entries by soundId.
     */
    public class PendingLoad {
        public long callbackId;
        public boolean loop;
        public String path;
        public float pan;
        public float gain;
        public int soundId;
        public int type;
        public float pitch;


        public PendingLoad(String path, int soundId, boolean loop, float pitch, float pan, float gain) {
            this.type = 0;
            this.callbackId = 0;
            this.path = path;
            this.soundId = soundId;
            this.loop = loop;
            this.pitch = pitch;
            this.pan = pan;
            this.gain = gain;

            this.type = 0;

        }

        public PendingLoad(String path, long callbackId, int soundId) {
            type = 1;
            this.soundId = soundId;
            this.callbackId = callbackId;
            this.path = path;
        }
    }

    /**
     * Polls a queue of Object[] items, each holding a path and a Long callback, and hands each
     * item to preloadEffectSync. It runs until stop clears owner or sets stopped.
     */
    class SoundWorker implements Runnable {
        private EGTSound owner;
        private ArrayList queue;
        private boolean stopped;

        /**
         * Removes and returns the oldest item under the queue lock, or returns null when stopped
         * or when the queue is empty.
         */
        private Object[] takeNext() {
            if (this.stopped)
                return null;
            synchronized (this.queue) {
                if (!this.queue.isEmpty()) {
                    Object[] item = (Object[]) this.queue.get(0);
                    this.queue.remove(0);
                    return item;
                }
                return null;
            }
        }

        /**
         * Clearing the queue drops items not yet taken, so their callbacks are never made.
         */
        public void stop() {
            this.owner = null;
            this.stopped = true;
            synchronized (this.queue) {
                this.queue.clear();
            }
        }

        @Override
        public void run() {
            Object[] item = null;
            while (!this.stopped && this.owner != null) {
                item = takeNext();
                if ((this.owner != null) && (item != null))
                    this.owner.preloadEffectSync((String) item[0], ((Long) item[1]).longValue());
                try {
                    if (item == null) {
                        // Sleeps 100 ms when idle and 10 ms after an item, so an empty queue is
                        // not polled in a tight loop.
                        Thread.sleep(100L);
                    } else {
                        Thread.sleep(10L);


                    }

                } catch (Exception e) {


                    // An interrupted sleep is only printed. The loop goes on until stopped is set
                    // or owner is cleared.
                    e.printStackTrace();

                    continue;
                }


            }
        }
    }


    public class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int soundId, int status) {

            // Set only when a waiting playEffect's entry was handled, so each permit matches one
            // acquire in playEffect.
            boolean release = false;
            // Status 0 means the load succeeded. A load with no matching entry, such as one from
            // preloadEffect, changes nothing here.
            if (status == 0) {
                synchronized (pendingLoads) {
                    // Only the first entry with this soundId is handled. Breaking right after the
                    // remove keeps the for-each from going on over a list it has just changed,
                    // which would throw ConcurrentModificationException.
                    for (PendingLoad pending : (ArrayList<PendingLoad>) pendingLoads) {
                        if (soundId != pending.soundId) {
                            continue;
                        }
                        if (pending.type == 0) {
                            // playStream lists the new stream, and its id goes to loadedSoundId
                            // for the waiting playEffect.
                            loadedSoundId = playStream(pending.path, pending.soundId, pending.loop);
                            pendingLoads.remove(pending);
                            release = true;
                        } else if (pending.type == 1) {
                            EgretContext.debug("EGTSound.java", "onLoadComplete:path = " + pending.path + ";id=" + pending.callbackId + ";soundID=" + pending.soundId);
                            pendingLoads.remove(pending);
                            nativePreloadEffectCallBack(pending.path, pending.callbackId, pending.soundId);
                        }

                        break;
                    }
                }
            } else {
                loadedSoundId = -1;
                // A failed load wakes the playEffect waiting for this soundId with -1, or answers
                // the preload waiting for it with -1.
                synchronized (pendingLoads) {
                    for (PendingLoad pending : (ArrayList<PendingLoad>) pendingLoads) {
                        if (soundId == pending.soundId) {
                            pendingLoads.remove(pending);
                            if (pending.type == 1)
                                nativePreloadEffectCallBack(pending.path, pending.callbackId, -1);
                            release = pending.type == 0;
                            break;
                        }
                    }
                }
            }
            if (release) loadSemaphore.release();
        }
    }
}
