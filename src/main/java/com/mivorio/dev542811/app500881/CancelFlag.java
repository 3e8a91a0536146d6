/*
 * A CancelToken backed by a volatile flag, so the worker sees a cancel from another thread without
 * locking.
 */
package com.mivorio.dev542811.app500881;

public class CancelFlag implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
