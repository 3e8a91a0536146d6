package com.mivorio.dev542811.app500881;

/**
 * What a section's playlist manager last did with its playlist. The name is kept in
 * SharedPreferences and sent as the managers' STATUS extra (read back with valueOf).
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
