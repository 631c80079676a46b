package com.moloco.ads.context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Holds the shared Volley queue and image loader, both set by the MolocoEntryPoint constructor.
 */
public final class VolleyRequests
{
    static RequestQueue     requestQueue;
    static ImageLoader      imageLoader;

    public static void addToQueue(final Request request) {
        // Every request gets a 5000 ms initial timeout, up to 10 retries, and a timeout that
        // doubles after each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 10, 2.0F));

        if (requestQueue != null) {
            requestQueue.add(request);
        } else {
            throw new IllegalStateException("RequestQueue is not initialized");
        }
    }
}
