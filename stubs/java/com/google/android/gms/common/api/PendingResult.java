/*
 * Stand-in for Google Play services' PendingResult (play-services-base): the stand-in's calls are
 * done at once and the app ignores their results, so it carries nothing.
 */
package com.google.android.gms.common.api;

/**
 * Empty here, while Play services' PendingResult has await, cancel and setResultCallback.
 */
public class PendingResult<R> {
}
