/*
 * Passes a finished request's body to native code, as raw bytes or as text depending on the
 * request's binary flag.
 */
package org.egret.runtime.net;

/**
 * 把请求的结果回调给c++.
 */
class RequestResultRunnable implements Runnable {

	final RequestCallbackInfo request;
    final byte[] body;
	
	
	RequestResultRunnable(RequestCallbackInfo request, byte[] body){
		this.request = request;
        this.body = body;
	}
	
	@Override
	public void run() {
        if (request.isBinary) {
            JniShell.requestBinaryCallback(request.eventID, 0, body);
        } else {
            // Text is decoded with the platform default charset.
            JniShell.requestCallback(request.eventID, 0, new String(body));
        }
	}

}
