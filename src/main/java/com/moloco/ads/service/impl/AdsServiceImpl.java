package com.moloco.ads.service.impl;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.moloco.ads.AdsResponse;
import com.moloco.ads.asynctasks.AdvertisingIdTask;
import com.moloco.ads.context.VolleyRequests;
import com.moloco.ads.listeners.CompletionListener;
import com.moloco.ads.listeners.ResponseListener;
import com.moloco.ads.model.AdRequest;
import com.moloco.ads.service.AdsService;

import org.json.JSONObject;

/**
 * AdsService over the shared Volley queue. Volley delivers the answers on the main thread.
 */
public final class AdsServiceImpl implements AdsService {

    private static final String DATA_URL = "https://adserver.example/m/data";

    @Override
    public void prepare(final Context context, final CompletionListener listener) {
        new AdvertisingIdTask(context, listener).execute();
    }

    @Override
    public void initialize(final Context context, final CompletionListener listener) {
        prepare(context, listener);
    }

    @Override
    public void requestAd(final String url, final ResponseListener<AdsResponse> listener) {
        VolleyRequests.addToQueue(new Request<AdsResponse>(Request.Method.GET, url, null) {
            @Override
            protected Response<AdsResponse> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(AdsResponse.fromResponse(response.headers, response.data), null);
                } catch (NumberFormatException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(AdsResponse response) {
                listener.handleResponse(response);
            }
        });
    }

    @Override
    public void requestAd(final AdRequest adRequest, final ResponseListener<JSONObject> listener) {
        VolleyRequests.addToQueue(new JsonObjectRequest(Request.Method.POST, DATA_URL, adRequest.toJson(),
                listener::handleResponse, null));
    }
}
