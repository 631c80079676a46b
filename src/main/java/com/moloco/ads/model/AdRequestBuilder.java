package com.moloco.ads.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdRequestBuilder {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<String> launcherPackages = new ArrayList<>();

    private AdRequestBuilder set(final String key, final Object value) {
        values.put(key, value);
        return this;
    }

    public AdRequestBuilder setPackageName(String packageName) { return set("packageName", packageName); }

    public AdRequestBuilder setAdvertisingId(String advertisingId) { return set("advertisingId", advertisingId); }

    public AdRequestBuilder setLimitAdTracking(Boolean limitAdTracking) { return set("limitAdTracking", limitAdTracking); }

    public AdRequestBuilder setDeviceDescription(String description) { return set("deviceDescription", description); }

    public AdRequestBuilder setMobileCountryCode(String mcc) { return set("mobileCountryCode", mcc); }

    public AdRequestBuilder setMobileNetworkCode(String mnc) { return set("mobileNetworkCode", mnc); }

    public AdRequestBuilder setNetworkCountryIso(String iso) { return set("networkCountryIso", iso); }

    public AdRequestBuilder setNetworkOperatorName(String name) { return set("networkOperatorName", name); }

    public AdRequestBuilder setPackageNames(String packageNames) { return set("packageNames", packageNames); }

    public AdRequestBuilder setIsLargeScreen(boolean isLargeScreen) { return set("isLargeScreen", isLargeScreen); }

    public AdRequestBuilder setAppVersion(String appVersion) { return set("appVersion", appVersion); }

    public AdRequestBuilder setSdkVersion(String sdkVersion) { return set("sdkVersion", sdkVersion); }

    public AdRequestBuilder setLanguage(String language) { return set("language", language); }

    /**
     * Adds one launcher package to the list.
     */
    public AdRequestBuilder addLauncherPackage(String packageName) {
        launcherPackages.add(packageName);
        return this;
    }

    public AdRequest build() {
        final Map<String, Object> copy = new LinkedHashMap<>(values);
        copy.put("launcherPackages", new ArrayList<>(launcherPackages));
        return new AdRequest(copy);
    }
}
