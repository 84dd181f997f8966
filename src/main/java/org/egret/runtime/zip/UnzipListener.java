package org.egret.runtime.zip;

/**
 * Receives the byte progress of an unzip, then its completion or its error.
 */
public interface UnzipListener {
    void onProgress(int extractedBytes, int totalBytes);

    void onComplete();

    void onError(String message);
}
