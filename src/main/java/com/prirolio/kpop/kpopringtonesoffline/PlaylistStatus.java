package com.prirolio.kpop.kpopringtonesoffline;

/**
 * The state of a playlist manager's last job, kept by name in its preferences under "STATUS".
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
