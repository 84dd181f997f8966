/*
 * Shuts down the owner's pool once, polling every 100 ms until it terminates, then clears the
 * owner's pool reference.
 */
package org.egret.runtime.executor;

class ShutdownRunnable implements Runnable {

	final TaskExecutor owner;

	ShutdownRunnable(TaskExecutor owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (!owner.pool.isShutdown()) {
			owner.pool.shutdown();
			while (!owner.pool.isTerminated()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			owner.pool = null;
		}
	}
}
