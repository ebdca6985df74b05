/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base). The stand-in
 * GoogleApiClient never fails to connect, so none is ever made; the type is only a parameter.
 */
package com.google.android.gms.common;

/**
 * Holds no error code here, unlike Play services' class.
 */
public class ConnectionResult {
}
