package org.egret.runtime.zip;

import org.egret.runtime.executor.Lifecycle;

/**
 * The default canceler of an UnzipTask run outside an executor: never cancelled.
 */
class UnzipCanceler implements Lifecycle {
    final UnzipTask task;

    UnzipCanceler(UnzipTask task) {
        this.task = task;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
