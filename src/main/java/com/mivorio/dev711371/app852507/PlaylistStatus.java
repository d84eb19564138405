/*
 * Stages of a playlist manager's load, expand and save jobs; the manager stores each constant by
 * its name, so a renamed constant would no longer match a stored value.
 */
package com.mivorio.dev711371.app852507;

/**
 * Where a playlist manager's last job stands; the managers keep it in their preferences.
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
