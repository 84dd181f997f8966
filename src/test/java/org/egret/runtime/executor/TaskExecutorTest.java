/*
 * Checks TaskExecutor's ordering, pausing and shutdown in one run, with its pool replaced by a
 * single worker. Tasks queued while paused must not start. After resume they run lowest priority
 * value first, with execute and post falling between priorities 1 and 20 and keeping their call
 * order. Shutdown marks the executor cancelled, lets a running task see that through its check
 * argument, and clears the pool, after which new work never runs.
 */
package org.egret.runtime.executor;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    // Priority order, pause/resume, shutdown cancels running tasks and drops new work.
    @Test
    public void priorityPauseAndShutdown() throws Exception {
        TaskExecutor ex = new TaskExecutor();
        // One worker, so the order tasks start in is the order they are recorded in.
        ex.pool.shutdown();
        // The default pool is shut down before it is replaced, so its threads do not keep running
        // alongside the new one.
        ex.pool = ThreadPool.create(1);
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(4);
        ex.pause();
        ex.executeWithPriority(() -> { order.add("c"); done.countDown(); }, 20);
        ex.execute(() -> { order.add("b1"); done.countDown(); });
        // The task receives a check object; run before shutdown, it records "a" and never "a!".
        ex.submitWithPriority(check -> { order.add(check.isCancelled() ? "a!" : "a"); done.countDown(); }, 1);
        ex.post(() -> { order.add("b2"); done.countDown(); });
        // Gives a wrongly started task time to show up before asserting that nothing ran.
        Thread.sleep(200);
        assertTrue("paused executor ran " + order, order.isEmpty());
        ex.resume();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "b1", "b2", "c"), order);

        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1), finished = new CountDownLatch(1);
        AtomicBoolean cancelled = new AtomicBoolean(), late = new AtomicBoolean();
        ex.submit(check -> {
            started.countDown();
            try {
                // Blocks the only worker, so this task is still running when shutdown is called.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            cancelled.set(check.isCancelled());
            finished.countDown();
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertFalse(ex.isCancelled());
        ex.shutdown();
        assertTrue(ex.isCancelled());
        // Released only after shutdown, so the task reads isCancelled after the cancel has
        // happened.
        release.countDown();
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertTrue("running task saw no cancel", cancelled.get());
        // The pool may be cleared after shutdown returns, so the test waits up to 5 seconds for it
        // to become null.
        for (long end = System.currentTimeMillis() + 5000; ex.pool != null && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertNull(ex.pool);
        // With no pool, neither execute nor a later pause and resume may run the task.
        ex.execute(() -> late.set(true));
        ex.pause();
        ex.resume();
        Thread.sleep(200);
        assertFalse("work after shutdown ran", late.get());
    }
}
