package org.egret.runtime.executor;

import java.util.PriorityQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed-size pool whose queue orders work by PriorityFutureTask: smaller priority first, then
 * by the order of execute calls. While paused, queued work is held back until resume.
 */
class ThreadPool extends ThreadPoolExecutor {
	private int sequence = 0;
	private boolean paused = false;
	private final PriorityQueue held = new PriorityQueue();

	private ThreadPool(int threads) {
		super(threads, threads, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue(),
				new ThreadPoolExecutor.DiscardPolicy());
		// With every worker started, each execute goes through the priority queue.
		prestartAllCoreThreads();
	}

	static ThreadPool create(int threads) {
		return new ThreadPool(threads);
	}

	/**
	 * Work given after shutdown is dropped.
	 */
	synchronized void execute(Runnable command, int priority) {
		PriorityFutureTask task = new PriorityFutureTask(command, null, priority, sequence++);
		if (paused) {
			held.add(task);
		} else {
			execute(task);
		}
	}

	synchronized void pause() {
		paused = true;
		getQueue().drainTo(held);
	}

	synchronized void resume() {
		paused = false;
		while (!held.isEmpty()) {
			execute((Runnable) held.poll());
		}
	}
}
