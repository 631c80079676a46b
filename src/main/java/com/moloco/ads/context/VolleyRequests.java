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
        // Every request gets a 5000 ms timeout and one retry with the timeout doubled, so its error
        // callback fires within 15 s when the server does not answer.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));

        if (requestQueue != null) {
            requestQueue.add(request);
        } else {
            throw new IllegalStateException("RequestQueue is not initialized");
        }
    }
}
