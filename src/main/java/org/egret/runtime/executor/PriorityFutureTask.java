package org.egret.runtime.executor;

import java.util.concurrent.FutureTask;

/**
 * 
 * This is an extension of FutureTask implementing Comparable 
 *
 */
public class PriorityFutureTask extends FutureTask implements Comparable {
	private final int priority;
	private final int sequence;

	public PriorityFutureTask(Runnable r, Object result, int priority, int sequence) {
		super(r, result);
		this.priority = priority;
		this.sequence = sequence;
	}

	/**
	 * Smaller priority values order first. Equal priorities fall back to sequence, so
	 * earlier-sequenced tasks order first.
	 */
	public int comparePriority(PriorityFutureTask other) {
		//First compare the integer priority
		int compareResult = Integer.valueOf(priority).compareTo(other.priority);
		if (compareResult != 0)
			return compareResult;
		//If two priorities are the same, then compare the sequence
		return Integer.valueOf(sequence).compareTo(other.sequence); 
	}

	@Override
	public int compareTo(Object arg0) {
		// Any argument that is not a PriorityFutureTask throws ClassCastException.
		return comparePriority((PriorityFutureTask) arg0);
	}
}
