package org.egret.runtime.net;

/**
 * Hands the events of one engine request back to the engine under its event id, as text or as
 * bytes.
 */
class RequestCallbackInfo implements ResponseListener {
	static final int FAILURE = 1;

	final boolean isBinary;
	final int eventID;

	RequestCallbackInfo(boolean isBinary, int eventID) {
		this.isBinary = isBinary;
		this.eventID = eventID;
	}

	@Override
	public void onResponse(byte[] body) {
		new RequestResultRunnable(this, body).run();
	}

	/**
	 * Same argument order as RequestResultRunnable, with the failure code and the cause.
	 */
	@Override
	public void onFailure(String cause) {
		if (isBinary) {
			JniShell.requestBinaryCallback(eventID, FAILURE, cause.getBytes());
		} else {
			JniShell.requestCallback(eventID, FAILURE, cause);
		}
	}

	@Override
	public void onResponseHeader(String headers) {
		JniShell.responseHeaderCallback(eventID, headers);
	}

	@Override
	public void onProgress(int current, int total) {
		JniShell.progressCallback(current, total, eventID);
	}
}
