package org.egret.runtime.net;

/**
 * Hands the events of one engine download back to the engine under its id.
 */
class DownloadListener implements ResponseListener {
	static final int SUCCESS = 0;
	static final int FAILURE = 1;

	final int id;

	DownloadListener(int id) {
		this.id = id;
	}

	@Override
	public void onResponse(byte[] body) {
		JniShell.downloadCallback(SUCCESS, id);
	}

	@Override
	public void onFailure(String cause) {
		JniShell.downloadCallback(FAILURE, id);
	}

	@Override
	public void onResponseHeader(String headers) {
	}

	@Override
	public void onProgress(int current, int total) {
		JniShell.progressCallback(current, total, id);
	}
}
