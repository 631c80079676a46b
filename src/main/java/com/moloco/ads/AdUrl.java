package com.moloco.ads;

import android.net.Uri;

/**
 * Ad Service URL encapsulation.
 * Provides convenience builder class to construct a URL to the ad service.
 */
public final class AdUrl {
    final String url;

    AdUrl(String url) {
        this.url = url;
    }

    /**
     * Convenience Builder class to construct an ad service URL.
     */
    public static final class UrlBuilder {
        final Uri.Builder builder;

        /**
         * Callers append query parameters directly on builder.
         */
        UrlBuilder(String scheme, String authority, String path) {
            builder = new Uri.Builder();
            builder.scheme(scheme).authority(authority).path(path);
        }
    }
}
