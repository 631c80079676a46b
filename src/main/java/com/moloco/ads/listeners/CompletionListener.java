package com.moloco.ads.listeners;

/**
 * Notified on the main thread when a background step has ended.
 */
public interface CompletionListener {
    void onComplete();
}
