package org.egret.runtime.executor;

/**
 * Tells a running task whether its owner has been cancelled.
 */
public interface Lifecycle {
	boolean isCancelled();
}
