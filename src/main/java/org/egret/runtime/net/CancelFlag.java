package org.egret.runtime.net;

import org.egret.runtime.executor.Lifecycle;

/**
 * The builder's default cancel check: a request built without one is never cancelled.
 */
class CancelFlag implements Lifecycle {
	final HttpRequest.Builder builder;

	CancelFlag(HttpRequest.Builder builder) {
		this.builder = builder;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}
}
