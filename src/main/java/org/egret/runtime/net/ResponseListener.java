package org.egret.runtime.net;

/**
 * Receives the events of one HttpRequest: the reply's headers, the byte progress, then either
 * the body or the failure.
 */
public interface ResponseListener {
	void onResponse(byte[] body);

	void onFailure(String cause);

	void onResponseHeader(String headers);

	void onProgress(int current, int total);
}
