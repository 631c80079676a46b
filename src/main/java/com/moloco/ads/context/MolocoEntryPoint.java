/*
 * Starts the SDK. It sets up the shared Volley queue and image cache, fills DeviceInfo, and
 * decides on each init whether to start the ad service with a DataListener. When that listener
 * completes, it builds an AdRequest from DeviceInfo and the launcher app list and sends it, with
 * this object as the response handler. handleResponse saves the server's refresh interval and the
 * current time in private shared preferences. isValidStatus uses those values to gate later inits:
 * it lets a run through on first use, or once the interval has passed and the hash of launcher
 * packages has changed.
 */
package com.moloco.ads.context;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.moloco.ads.listeners.CompletionListener;
import com.moloco.ads.listeners.ResponseListener;
import com.moloco.ads.model.AdRequest;
import com.moloco.ads.model.AdRequestBuilder;
import com.moloco.ads.service.AdsService;
import com.moloco.ads.service.impl.AdsServiceImpl;
import com.moloco.ads.toolbox.LruBitmapCache;
import com.moloco.ads.utils.PackageUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MolocoEntryPoint implements ResponseListener<JSONObject> {
    private final CompletionListener googleServiceListener;
    private final Context context;
    private final AdsService adsService;

    private static final String SHARED_DATA_KEY    = "moloco_data";
    private static final String MD_5_VALUE         = "md5_value";
    private static final String REFRESH_TIME       = "refresh_time";
    private static final String PREVIOUS_TIME      = "previous_time";
    /**
     * 3,600,000 ms, one hour, used when no refresh interval has been saved from a response.
     */
    private static final int DEFAULT_REFRESH_TIME  = 1000 * 60 * 60;

    public MolocoEntryPoint(Context context) {
        this.context = context;

        // Initialize Volley structure; later instances share the first queue and its threads.
        if (VolleyRequests.requestQueue == null) VolleyRequests.requestQueue = Volley.newRequestQueue(context);
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();
        // One eighth of the app's memory class in bytes, e.g. a 64 MB class gives 8,388,608.
        final int cacheSize = (1024 * 1024 * memClass) / 8;

        // Unlike the queue, the image loader and its cache are replaced on every construction.
        VolleyRequests.imageLoader  = new ImageLoader(VolleyRequests.requestQueue, new LruBitmapCache(cacheSize));
        this.adsService             = new AdsServiceImpl();
        this.googleServiceListener  = new DataListener(context, adsService);
    }

    public static MolocoEntryPoint newInstance(Context context) {
        return new MolocoEntryPoint(context);
    }

    /**
     * Produces lowercase hex with two digits per byte, e.g. byte 0x0a becomes "0a", giving 32
     * characters; it returns an empty string if MD5 is unavailable. The bytes use the platform
     * default charset.
     */
    public static String md5(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for(byte b : digest) {
                String hex = Integer.toHexString(b & 0xff);
                while(hex.length() < 2) {hex = "0" + hex;}
                sb.append(hex);
            }
            return sb.toString();
        } catch(NoSuchAlgorithmException e) {return "";}
    }

    @Override
    public void handleResponse(JSONObject json) {
        // If "ct" is missing or not an int, only the timestamp is written, so the earlier saved
        // interval or the one-hour default stays in force.
        final SharedPreferences.Editor editor = getSharedPreferences().edit();

        try {
            editor.putInt(REFRESH_TIME, json.getInt("ct"));
        } catch (JSONException ignore) {
        } finally {
            // Runs in finally so the response time is always recorded, which starts the throttle
            // window for the next init.
            editor.putLong(PREVIOUS_TIME, System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Throws for a null or empty key. DeviceInfo is filled and the key stored before the package
     * check, so both happen even when init stops there.
     */
    public void init(String authKey) {
        if (authKey == null || authKey.isEmpty()) {
            throw new IllegalArgumentException("authKey must not be null");
        } else {
            DeviceInfo.INSTANCE.initialize(context);
            DeviceInfo.INSTANCE.authKey = authKey;

            // package is not valid any more then no need goto next step
            if(!PackageUtils.isValid(context)) return;

            // isValidStatus writes the hash as a side effect, so it must run before the service
            // starts to keep the comparison baseline current.
            if (this.isValidStatus()) adsService.initialize(context, googleServiceListener);
        }
    }

    private boolean isValidStatus() {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        final long prevTime = sharedPreferences.getLong(PREVIOUS_TIME, 0);

        // The previous time stays 0 until a response is handled, so every init before then counts
        // as a first run, returns true and rewrites the hash.
        if(prevTime == 0) {  // if the time is 0, it means that initial status
            String md5 = makeHashValue();
            writeHashValue(sharedPreferences, md5);
            return true;
        }

        final int refreshTime = sharedPreferences.getInt(REFRESH_TIME, DEFAULT_REFRESH_TIME);

        // E.g. previous time 1,000,000 and interval 3,600,000: any init before 4,600,000 ms is
        // skipped without hashing.
        if(System.currentTimeMillis() < prevTime + refreshTime)  {
            return false;
        } else {
            // Hashes the launcher package names concatenated in PackageManager order, so a change
            // in the set or its order yields a different hash.
            List<ResolveInfo> resolveInfos = getResolveInfos();
            StringBuilder packageNames = new StringBuilder();
            for (final ResolveInfo resolveInfo : resolveInfos) {
                final String pkgName = resolveInfo.activityInfo.packageName;
                packageNames.append(pkgName);
            }

            String md5 = md5(packageNames.toString());
            // The new hash is saved only when it differs, and only then does the run go ahead.
            if (!md5.equals(sharedPreferences.getString(MD_5_VALUE, ""))) {
                writeHashValue(sharedPreferences, md5);
                return true;
            } else {
                return false;
            }
        }
    }

    private void writeHashValue(final SharedPreferences sharedPreferences, String md5) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MD_5_VALUE, md5);
        editor.apply();
    }

    /**
     * Hashes the same input as the refresh branch of isValidStatus, so the first stored value can
     * be compared on later inits.
     */
    private String makeHashValue() {
        List<ResolveInfo> resolveInfos = getResolveInfos();
        StringBuilder packageNames = new StringBuilder();
        for (final ResolveInfo resolveInfo : resolveInfos) {
            final String pkgName = resolveInfo.activityInfo.packageName;
            packageNames.append(pkgName);
        }
        return md5(packageNames.toString());
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(SHARED_DATA_KEY, Context.MODE_PRIVATE);
    }

    private List<ResolveInfo> getResolveInfos() {
        final PackageManager packageManager = context.getPackageManager();
        final Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        return packageManager.queryIntentActivities(i, 0);
    }

    /**
     * An inner class, so it can call getResolveInfos and pass the enclosing instance as the
     * response listener.
     */
    private final class DataListener implements CompletionListener {

        // Members
        private final Context appContext;
        private final AdsService adsService;

        public DataListener(final Context context, final AdsService adsService) {
            this.appContext = context;
            this.adsService = adsService;
        }

        @Override
        public final void onComplete() {
            final DeviceInfo deviceInfo = DeviceInfo.INSTANCE;
            final Boolean limitAdTrackingEnabled = deviceInfo.getLimitAdTracking();
            final String advertisingId = deviceInfo.getAdvertisingId();

            // skip when ad tracking is limited or no advertising id is known
            if ((limitAdTrackingEnabled != null && limitAdTrackingEnabled) || advertisingId == null)
                return;

            // Past the check, the flag here is either null or false.
            final AdRequestBuilder builder = new AdRequestBuilder();
            builder.setPackageName(appContext.getPackageName())
                    .setAdvertisingId(advertisingId)
                    .setLimitAdTracking(limitAdTrackingEnabled)
                    .setDeviceDescription(deviceInfo.deviceDescription)
                    .setMobileCountryCode(deviceInfo.mobileCountryCode)
                    .setMobileNetworkCode(deviceInfo.mobileNetworkCode)
                    .setNetworkCountryIso(deviceInfo.networkCountryIso)
                    .setNetworkOperatorName(deviceInfo.networkOperatorName)
                    .setPackageNames(PackageUtils.buildPackageList(appContext).toString())
                    .setIsLargeScreen(deviceInfo.isLargeScreen())
                    .setAppVersion(deviceInfo.appVersion)
                    .setSdkVersion(DeviceInfo.getSdkVersion())
                    .setLanguage(Locale.getDefault().getLanguage());


            // setup launcher package info and add to builder
            List<ResolveInfo> resolveInfos = getResolveInfos();

            // Package names are added once per launcher activity, so an app with several launcher
            // activities appears more than once.
            for (final ResolveInfo resolveInfo : resolveInfos) {
                final String pkgName = resolveInfo.activityInfo.packageName;
                builder.addLauncherPackage(pkgName);

            }

            final AdRequest adRequest = builder.build();
            // The response goes to handleResponse, which updates the refresh interval and the
            // previous time.
            adsService.requestAd(adRequest, MolocoEntryPoint.this);
        }
    }
}
