/*
 * Lists the stages a playlist manager job can report: loading, expanding and saving, each with its
 * possible outcomes, plus UNKNOWN.
 */
package com.synelin.masterkicau;

/**
 * Progress of a playlist manager job. The name is stored in the manager's preferences and sent as
 * the STATUS extra, so constants must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
