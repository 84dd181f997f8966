package org.egret.runtime.executor;

class TaskWrapper implements Runnable {

	final TaskExecutor executor;
	final Task task;

	TaskWrapper(TaskExecutor executor, Task task) {
		this.executor = executor;
		this.task = task;
	}

	@Override
	public void run() {
		// The executor is the task's cancel check: it reports cancelled once shut down.
		task.run(executor);
	}
}
