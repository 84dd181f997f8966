package org.egret.runtime.net;

import java.util.Iterator;

/**
 * The HttpRequest callback of a PendingRequest: each event goes to every listener joined to the
 * request. When the request ends it leaves the registry first, so a later call for the same url
 * and path starts a new download.
 */
class PendingCallback implements ResponseListener {
	final PendingRequest request;

	PendingCallback(PendingRequest request) {
		this.request = request;
	}

	@Override
	public void onResponse(byte[] body) {
		request.removeFromRegistry();
		Iterator it = request.listeners.iterator();
		while (it.hasNext()) {
			((ResponseListener) it.next()).onResponse(body);
		}
	}

	@Override
	public void onFailure(String cause) {
		request.removeFromRegistry();
		Iterator it = request.listeners.iterator();
		while (it.hasNext()) {
			((ResponseListener) it.next()).onFailure(cause);
		}
	}

	@Override
	public void onResponseHeader(String headers) {
		Iterator it = request.listeners.iterator();
		while (it.hasNext()) {
			((ResponseListener) it.next()).onResponseHeader(headers);
		}
	}

	@Override
	public void onProgress(int current, int total) {
		Iterator it = request.listeners.iterator();
		while (it.hasNext()) {
			((ResponseListener) it.next()).onProgress(current, total);
		}
	}
}
