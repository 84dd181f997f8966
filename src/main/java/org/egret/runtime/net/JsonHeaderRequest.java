/*
 * Task that runs one in-memory HTTP request from a JSON string of headers, building the
 * HttpRequest on the executor's thread with the executor's cancel check.
 */
package org.egret.runtime.net;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import org.egret.runtime.executor.Lifecycle;
import org.egret.runtime.executor.Task;

public class JsonHeaderRequest implements Task {

	private final String url;
	private final String method;
	private final String headersJson;
	private final byte[] requestBody;
	private ResponseListener callback;

	public JsonHeaderRequest(String url, String headersJson, String method,
			 byte[] requestBody, ResponseListener callback) {
		this.url = url;
		this.headersJson = headersJson;
		this.method = method;
		this.requestBody = requestBody;
		this.callback = callback;
	}

	/**
	 * Null, empty or malformed JSON yields null, which addHeaders ignores, so only the default
	 * headers are sent; values are read with getString, so {"X-N":3} becomes "3".
	 */
	private HashMap parseHeaders() {
		if (headersJson == null || headersJson.isEmpty())
			return null;
		try {
			JSONObject ob = new JSONObject(headersJson);
			@SuppressWarnings("unchecked")
			Iterator<String> it = ob.keys();
			HashMap result = new HashMap();
			while (it.hasNext()) {
				String key = it.next();
				result.put(key, ob.getString(key));
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public void run(Lifecycle cancelCheck) {
		// No file path is set, so execute collects the reply in memory.
		HttpRequest request = new HttpRequest.Builder(this.url)
				.setMethod(this.method).setBody(this.requestBody)
				.addHeaders(parseHeaders()).setCancelCheck(cancelCheck)
				.setCallback(this.callback).build();
		request.execute();
	}
}
