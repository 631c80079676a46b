package com.moloco.ads.listeners;

/**
 * Receives a parsed server response on the main thread.
 */
public interface ResponseListener<T> {
    void handleResponse(T response);
}
