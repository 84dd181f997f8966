package org.egret.runtime.zip;

/**
 * Hands the unzip events of one engine request back to the engine under its callback id.
 */
class UnzipCallbackListener implements UnzipListener {
    static final int SUCCESS = 0;
    static final int FAILURE = 1;

    final int callbackId;

    UnzipCallbackListener(int callbackId) {
        this.callbackId = callbackId;
    }

    @Override
    public void onProgress(int extractedBytes, int totalBytes) {
        JniShell.unzipProgressCallback(callbackId, extractedBytes, totalBytes);
    }

    @Override
    public void onComplete() {
        JniShell.unzipCallback(callbackId, SUCCESS, "");
    }

    @Override
    public void onError(String message) {
        JniShell.unzipCallback(callbackId, FAILURE, message);
    }
}
