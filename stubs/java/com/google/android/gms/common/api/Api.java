/*
 * Stand-in for Google Play services' Api (play-services-base): a key naming an API with its
 * options type, as GoogleApiClient.Builder.addApi takes it.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}
