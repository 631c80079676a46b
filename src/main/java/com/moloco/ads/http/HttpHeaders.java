package com.moloco.ads.http;

/**
 * Response headers that carry the ad's metadata.
 */
public enum HttpHeaders {
    X_AdType("X-AdType"),
    X_Height("X-Height"),
    X_Width("X-Width"),
    X_ResponseTime("X-ResponseTime"),
    X_RefreshTime("X-RefreshTime"),
    X_ClickThrough("X-ClickThrough");

    public final String headerName;

    HttpHeaders(final String headerName) {
        this.headerName = headerName;
    }
}
