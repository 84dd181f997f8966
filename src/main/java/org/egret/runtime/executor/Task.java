package org.egret.runtime.executor;

/**
 * A unit of work that can look at its owner's lifecycle while it runs.
 */
public interface Task {
	void run(Lifecycle cancelCheck);
}
