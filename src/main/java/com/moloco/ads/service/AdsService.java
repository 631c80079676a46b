package com.moloco.ads.service;

import android.content.Context;

import com.moloco.ads.AdsResponse;
import com.moloco.ads.listeners.CompletionListener;
import com.moloco.ads.listeners.ResponseListener;
import com.moloco.ads.model.AdRequest;

import org.json.JSONObject;

/**
 * Talks to the ad server.
 */
public interface AdsService {

    /**
     * Looks up the advertising ID before an ad request, then calls the listener.
     */
    void prepare(Context context, CompletionListener listener);

    /**
     * Looks up the advertising ID before the device data is sent, then calls the listener.
     */
    void initialize(Context context, CompletionListener listener);

    /**
     * Fetches the ad at the given URL. A response that cannot be parsed is not handed on.
     */
    void requestAd(String url, ResponseListener<AdsResponse> listener);

    /**
     * Posts the device data and hands on the server's JSON answer.
     */
    void requestAd(AdRequest adRequest, ResponseListener<JSONObject> listener);
}
