package org.egret.runtime.executor;

/**
 * 
 * The manager for task execution.
 *
 */
public class TaskExecutor implements Lifecycle {
	ThreadPool pool;
	private volatile boolean cancelled = false;

	public TaskExecutor() {
		// One worker per available processor.
		pool = ThreadPool.create(Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Execute runnable, default priority 
	 */
	public void execute(Runnable command) {
		// 10 is the default priority shared with submit.
		executeWithPriority(command, 10);
	}

	/**
	 * Execute runnable, assign priority explicitly
	 */
	public void executeWithPriority(Runnable command, int priority) {
		// Commands are silently dropped once ShutdownRunnable has cleared the pool, or when null.
		ThreadPool p = pool;
		if(p == null || command == null){
			return;
		}
		p.execute(command, priority);
	}

	/**
	 * Submit task, default priority
	 */
	public void submit(Task task) {
		submitWithPriority(task, 10);
	}

	/**
	 * Submit task, assign priority explicitly
	 */
	public void submitWithPriority(Task task, int priority) {
		if (task == null)
			return ;
		// The wrapper carries this executor so the task can reach its owner.
		executeWithPriority(new TaskWrapper(this, task), priority);
	}

	/**
	 * Whether the task executor has been shut down, i.e. its tasks are cancelled
	 */
	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Hold queued work until resume
	 */
	public void pause() {
		if (pool != null)
			pool.pause();
	}

	public void resume() {
		if (pool != null)
			pool.resume();
	}

	/**
	 * Post runnable, default priority
	 */
	public void post(Runnable r) {
		execute(r);
	}

	/**
	 * Set the flag and shut down the thread pool in the background
	 */
	public void shutdown() {
		// Only the first call starts a shutdown thread; later calls return at once.
		if (cancelled)
			return;
		cancelled = true;
		// Waiting for termination happens off the caller's thread.
		new Thread(new ShutdownRunnable(this)).start();
	}
}
