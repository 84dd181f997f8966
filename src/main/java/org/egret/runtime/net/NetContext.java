package org.egret.runtime.net;

import org.egret.egretframeworknative.EgretContext;
import org.egret.runtime.executor.Task;
import org.egret.runtime.executor.TaskExecutor;

/**
 * The "net_context" object: the pending downloads, the loader timeout and the way requests
 * reach the executor.
 */
public class NetContext {
	/**
	 * Loader timeout in milliseconds for JniShell.isAccessible. -1 skips the probe.
	 */
	public int timeout = -1;

	private final RequestRegistry registry = new RequestRegistry();

	public RequestRegistry registry() {
		return registry;
	}

	/**
	 * Dropped when no "executor" object is registered.
	 */
	public void submit(Task task) {
		TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
		if (executor == null) {
			return;
		}
		executor.submit(task);
	}
}
