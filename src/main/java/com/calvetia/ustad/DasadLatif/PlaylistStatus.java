package com.calvetia.ustad.DasadLatif;

// The state of a playlist manager's work, kept in its preferences
enum PlaylistStatus
{
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
