/*
 * Lets a dialog cancel whichever lookup is running without knowing the lookup's concrete type.
 */
package com.mivorio.dev542811.app500881;

/**
 * A running track-info lookup that the waiting dialog can cancel. The AsyncTask lookups satisfy
 * it with their own cancel.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
