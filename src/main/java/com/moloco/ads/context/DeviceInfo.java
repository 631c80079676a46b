/*
 * Keeps one process-wide record of device, app, network and app-store data that ad requests are
 * built from. The first call to initialize fills it from the context it is given. It records
 * screen size, app version and label, telephony codes, Android ID, WebView user agent and a build
 * description. It then starts a location client and scans for installed app stores. Advertising ID
 * info arrives separately through setAdvertisingIdInfo and is read back through synchronized
 * getters, since a background task writes it. Public fields are read directly by request builders,
 * and isLargeScreen needs initialize to have run first because it uses appContext.
 */
package com.moloco.ads.context;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum DeviceInfo {
    INSTANCE;

    public void initialize(Context context) {
        // A set appContext makes later calls return at once, so the first context passed in is the
        // one kept for the life of the process, and no field is refreshed afterwards.
        if (this.appContext != null) return;

        // setup context
        this.appContext = context;

        final WindowManager wm = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        this.appVersion = getAppVersion(appContext);

        final PackageManager packageManager = appContext.getPackageManager();
        ApplicationInfo applicationInfo = null;
        this.packageName = appContext.getPackageName();

        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        if (applicationInfo != null) {
            this.appLabel = (String) packageManager.getApplicationLabel(applicationInfo);
        }

        final TelephonyManager telephonyManager = (TelephonyManager)
                appContext.getSystemService(Context.TELEPHONY_SERVICE);
        this.networkOperator = telephonyManager.getNetworkOperator();
        // mccMnc starts as the registered network operator; on a CDMA phone with a ready SIM it is
        // replaced by the SIM operator, and only then is simOperator set.
        String mccMnc = this.networkOperator;

        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA &&
                telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            mccMnc = telephonyManager.getSimOperator();
            this.simOperator = telephonyManager.getSimOperator();
        }

        if (mccMnc != null) {
            // The first three characters become the country code and the rest the network code,
            // e.g. "310260" gives "310" and "260"; a shorter string such as "31" gives "31" and
            // "", and an empty one gives two empty strings.
            this.mobileCountryCode = mccMnc.substring(0, Math.min(3, mccMnc.length()));
            this.mobileNetworkCode = mccMnc.substring(Math.min(3, mccMnc.length()));
        }

        this.networkCountryIso = telephonyManager.getNetworkCountryIso();
        this.simCountryIso = telephonyManager.getSimCountryIso();

        // A SecurityException from either name lookup clears both names instead of aborting
        // initialize.
        try {
            this.networkOperatorName = telephonyManager.getNetworkOperatorName();

            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
                this.simOperatorName = telephonyManager.getSimOperatorName();

        } catch (SecurityException e) {
            this.networkOperatorName = null;
            this.simOperatorName = null;
        }

        this.androidId = Settings.Secure.getString(this.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The WebView is built only to read its default user-agent string and is destroyed right
        // away.
        final WebView webView = new WebView(appContext);
        final WebSettings webSettings = webView.getSettings();
        this.userAgent = webSettings.getUserAgentString();
        webView.destroy();

        // Joined as manufacturer, model, product and OS release, separated by commas.
        this.deviceDescription =
                TextUtils.join(",", Arrays.asList(Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.VERSION.RELEASE));

        // init Google api client
        this.initApiClient();
        // connect does not wait for the connection, so lastLocation stays null until onConnected
        // runs, and it stays null if the connection fails.
        if (apiClient != null && !apiClient.isConnected()) apiClient.connect();

        // collect store name
        collectStoreNames();
    }

    /**
     * For each listed store, asks which activities can view that store's URI and records a store
     * name for each one. A handler from an unlisted package is recorded as UNKNOWN, and names can
     * repeat, so the result may read "GOOGLE_PLAY,UNKNOWN" or be empty when nothing resolves.
     */
    private void collectStoreNames() {

        // query
        List<String> storeNames = new ArrayList<>();
        final PackageManager packageManager = appContext.getPackageManager();

        for (final StoreType storeType : StoreType.getStores()) {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(storeType.storeUri);

            final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

            for (final ResolveInfo resolveInfo : resolveInfos) {
                final StoreType foundStoreType = StoreType.fromPackageName(resolveInfo.activityInfo.packageName);
                storeNames.add(foundStoreType.name());
            }
        }

        // add to storeNames
        this.storeNames = TextUtils.join(",", storeNames);
    }

    /**
     * Synchronized with the getters because AdvertisingIdTask writes this from its background
     * thread.
     */
    public synchronized void setAdvertisingIdInfo(final AdvertisingIdClient.Info adInfo) {
        this.adInfo = adInfo;
    }


    public synchronized String getAdvertisingId() {
        return this.adInfo == null ? null : this.adInfo.getId();
    }

    /**
     * Returns a Boolean so that null means no info yet, distinct from tracking not being limited.
     */
    public synchronized Boolean getLimitAdTracking() {
        return this.adInfo == null ? null : this.adInfo.isLimitAdTrackingEnabled();
    }

    /**
     * Builds the client only once; a second call keeps the existing one.
     */
    private synchronized void initApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(appContext)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public final void onConnected(Bundle bundle) {
                            // The fused provider may return null here when no last location is
                            // known.
                            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                        }

                        @Override
                        public final void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public final void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    }).addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Any failure, including a missing package, yields a null version.
     */
    private static String getAppVersion(final Context context) {
        try {
            final String pkgName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
        } catch (Exception ignore) {
        }
        return null;
    }

    public static String getSdkVersion() {
        return "1.0.1-SNAPSHOT";
    }

    /**
     * Masks the size bits of screenLayout; because size constants ascend, both LARGE and XLARGE
     * layouts return true.
     */
    public final boolean isLargeScreen() {
        return (this.appContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Members
    public Context appContext;
    public String authKey, appVersion, userAgent, deviceDescription, storeNames;
    public String mobileCountryCode, mobileNetworkCode, networkCountryIso, networkOperatorName;
    public Location lastLocation;

    private int screenWidth, screenHeight;
    private String appLabel, packageName, androidId;
    private String networkOperator, simOperator, simCountryIso, simOperatorName;
    private AdvertisingIdClient.Info adInfo;
    private GoogleApiClient apiClient;

    // internal class
    enum StoreType {
        UNKNOWN(null, null),
        GOOGLE_PLAY("com.android.vending", Uri.parse("market://details")),
        AMAZON("com.amazon.venezia", Uri.parse("amzn://apps/android"));

        // Members
        private final String packageName;
        private final Uri storeUri;
        /**
         * UNKNOWN is left out, so its null package name is never compared in fromPackageName and
         * its null URI is never queried.
         */
        private final static List<StoreType> stores = Collections.unmodifiableList(
                Arrays.asList(StoreType.GOOGLE_PLAY, StoreType.AMAZON));

        // Constructor
        StoreType(final String packageName, final Uri storeUri) {
            this.packageName = packageName;
            this.storeUri = storeUri;
        }

        /**
         * Returns UNKNOWN for a null package or one matching no listed store.
         */
        public static StoreType fromPackageName(final String packageName) {
            if (packageName == null) return UNKNOWN;

            for (final StoreType storeType : stores) {
                if (storeType.packageName.equals(packageName)) return storeType;
            }
            return UNKNOWN;
        }

        // Getter
        public static List<StoreType> getStores() {
            return stores;
        }
    }
}
