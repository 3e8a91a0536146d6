/*
 * The contract shared by the thread that cancels and the worker that polls.
 */
package com.mivorio.dev542811.app500881;

/**
 * Lets the main thread ask a worker (AudioCacheMap.save/load) to stop; the worker polls it.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
