package com.moloco.ads.model;

import org.json.JSONObject;

import java.util.Map;

/**
 * The device data posted to the ad server. Made by AdRequestBuilder.
 */
public final class AdRequest {

    private final Map<String, Object> values;

    AdRequest(final Map<String, Object> values) {
        this.values = values;
    }

    /**
     * A new JSON object with one member a value; a null value is JSON null.
     */
    public JSONObject toJson() {
        return new JSONObject(values);
    }
}
