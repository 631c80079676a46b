package com.moloco.ads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.moloco.ads.context.DeviceInfo;
import com.moloco.ads.listeners.CompletionListener;
import com.moloco.ads.listeners.ResponseListener;
import com.moloco.ads.service.AdsService;
import com.moloco.ads.service.impl.AdsServiceImpl;
import com.moloco.ads.utils.DensityUtils;
import com.moloco.ads.utils.PackageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the WebView placed in the AdsView. It requests ads through AdsService and schedules
 * refreshes.
 */
public final class AdsViewController implements ResponseListener<AdsResponse> {

    final Context context;
    final WebView webView;
    final AdsService adService;
    
    AdsView adsView;
    private final AtomicBoolean active = new AtomicBoolean(true);
    private final CompletionListener loadListener;
    
    RefreshHandler refreshHandler;

    public AdsViewController(Context context, final AdsView adsView) {
      this.context = context;
      this.adsView = adsView;
      
      // DeviceInfo must be initialized before the request URL reads its fields.
      DeviceInfo.INSTANCE.initialize(context);
      refreshHandler = new RefreshHandler();
      
      //Initialize WebView
      webView = new WebView(context);
      webView.setHorizontalScrollBarEnabled(false);
      webView.setVerticalScrollBarEnabled(false);
      // Only ACTION_MOVE is consumed, which blocks scrolling. Taps fall through to the creative.
      webView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
          //Block scrolling.
          case MotionEvent.ACTION_MOVE:
            return true;
          default:
            return false;
          }
        }
      });
      
      //Let the creative use a wide viewport.
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.getSettings().setUseWideViewPort(true);
      
      // Added with default params for now. Each response replaces them with the ad's size.
      adsView.addView(webView);
      
      adService = new AdsServiceImpl();
      loadListener = new AdRequester();
    }

    /**
     * With no connection it returns without arming the timer, so auto-refresh stops until load()
     * is called again.
     */
    public final void load() {
        if (!PackageUtils.hasConnection(context)) {
            return;
        }
        // The timer is armed before the request, so refresh continues even if this request fails.
        // It uses the last response's interval, or 60 s before the first response.
        active.set(true);
        refreshHandler.start();
        adService.prepare(context, loadListener);
    }
    
    public final void destroy() {
      active.compareAndSet(true, false);
        refreshHandler.cancel();
    }

    @Override
    public final void handleResponse(final AdsResponse adsResponse) {
      // In ms, at least 10000. The new value takes effect at the next start(), not on the refresh
      // already posted.
      refreshHandler.refreshInterval = adsResponse.refreshTime;

        //Display the ad.
        refreshHandler.post(new Runnable() {
            @Override
            public final void run() {
              // A response that arrives after destroy() is not shown.
              if (!active.get()) return;
              // Posted through RefreshHandler, so the WebView and layout changes run on the looper
              // of the thread that created the controller.
              webView.loadData(adsResponse.html, "text/html; charset=UTF-8", null);
                FrameLayout.LayoutParams layoutParams;
                final int w = adsResponse.width;
                final int h = adsResponse.height;
                // Width and height are in dp. For example, 320x50 at density 2 becomes 640x100 px,
                // centered. A non-positive size falls back to wrap_content.
                if (w > 0 && h > 0) {
                  int width = DensityUtils.toPixels(w, context);
                  int height = DensityUtils.toPixels(h, context);
                  layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                } else {
                    layoutParams = LayoutDefaults.defaultLayoutParams;
                }

                // The WebView is already a child, and addView throws IllegalStateException for a
                // view that has a parent. It must be removed first.
                adsView.removeAllViews();
                adsView.addView(webView, layoutParams);
            }
        });
    }
    
    private final class AdRequester implements CompletionListener {
        @Override
        public final void onComplete() {
            String adUrl = createAdRequestUrl();
            adService.requestAd(adUrl, AdsViewController.this);
        }

        private String createAdRequestUrl() {
            String scheme = "https";
            String authority = "adserver.example";
            String path = "m/ad";

            AdUrl.UrlBuilder urlBuilder = new AdUrl.UrlBuilder(scheme, authority, path);
            fillInternalParams(urlBuilder, DeviceInfo.INSTANCE);
            fillExternalParams(urlBuilder, DeviceInfo.INSTANCE, AdsViewController.this);

            // appendQueryParameter encodes the values, so the string is a finished URL.
            return new AdUrl(urlBuilder.builder.build().toString()).url;
        }

        private void fillInternalParams(AdUrl.UrlBuilder urlBuilder, DeviceInfo deviceInfo) {
            String adUnitId = adsView.getAdUnitId();
            urlBuilder.builder.appendQueryParameter("id", adUnitId);
            urlBuilder.builder.appendQueryParameter("av", deviceInfo.appVersion);
            urlBuilder.builder.appendQueryParameter("a", DeviceInfo.getSdkVersion());
            urlBuilder.builder.appendQueryParameter("dn", deviceInfo.deviceDescription);
            urlBuilder.builder.appendQueryParameter("idfa", deviceInfo.getAdvertisingId());

            Location location = deviceInfo.lastLocation;
            if (null != location) {
                StringBuilder sb = new StringBuilder();
                sb.append(location.getLatitude()).append(',');
                sb.append(location.getLongitude());
                urlBuilder.builder.appendQueryParameter("ll", sb.toString());
                urlBuilder.builder.appendQueryParameter("lla",
                        String.valueOf(location.getAccuracy()));
            }

            // The "Z" pattern gives an offset like "+0900" for the default zone at the current
            // instant, so daylight saving is reflected. Locale.US keeps the digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            String utcOffset = sdf.format(new Date());
            urlBuilder.builder.appendQueryParameter("z", utcOffset);

            int orientation = deviceInfo.appContext.getResources().getConfiguration().orientation;
            String orientationCode;
            // Sent as p, l or s, with u for any other value, including undefined.
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    orientationCode = "p";
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientationCode = "l";
                    break;
                case Configuration.ORIENTATION_SQUARE:
                    orientationCode = "s";
                    break;
                default:
                    orientationCode = "u";
                    break;
            }
            urlBuilder.builder.appendQueryParameter("o", orientationCode);

            float scalingFactor = deviceInfo.appContext.getResources().getDisplayMetrics().density;
            // Display density as a float string, e.g. "2.0".
            urlBuilder.builder.appendQueryParameter("sc_a", String.valueOf(scalingFactor));

            urlBuilder.builder.appendQueryParameter("mr", "1");
        }

        private void fillExternalParams(AdUrl.UrlBuilder urlBuilder, DeviceInfo deviceInfo, AdsViewController adsViewController) {
            String mcc = deviceInfo.mobileCountryCode;
            urlBuilder.builder.appendQueryParameter("mcc", mcc);

            String mnc = deviceInfo.mobileNetworkCode;
            urlBuilder.builder.appendQueryParameter("mnc", mnc);

            String iso = deviceInfo.networkCountryIso;
            urlBuilder.builder.appendQueryParameter("iso", iso);

            String cn = deviceInfo.networkOperatorName;
            urlBuilder.builder.appendQueryParameter("cn", cn);

            String ct = PackageUtils.getConnectionType(adsViewController.context).toString();
            urlBuilder.builder.appendQueryParameter("ct", ct);

            // "es" is sent only when storage is mounted and the write permission is granted.
            // Otherwise it is omitted.
            boolean es = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && deviceInfo.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (es) {
                urlBuilder.builder.appendQueryParameter("es", "1");
            }

            String ss = deviceInfo.storeNames;
            // Omitted when null or empty. Likewise "t" is sent only for large screens.
            if (ss != null && !ss.isEmpty()) {
                urlBuilder.builder.appendQueryParameter("ss", ss);
            }

            boolean t = deviceInfo.isLargeScreen();
            if (t) {
              urlBuilder.builder.appendQueryParameter("t", "1");
            }
        }
    }

    final class RefreshHandler extends Handler {

        /**
         * Starts true because load() arms the timer. AdsView flips it when the screen turns off or
         * is unlocked.
         */
        final AtomicBoolean running = new AtomicBoolean(true);
        private final Runnable refreshTask;
        /**
         * In ms. Overwritten by each response.
         */
        int refreshInterval = 60000; // One minute

        private RefreshHandler() {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    // load() re-arms the timer, so each refresh schedules the next one.
                    load();
                }
            };
        }

        public final void start() {
            // Cancelling first keeps at most one refresh pending.
            cancel();
            // An interval of zero or less disables auto-refresh.
            if (refreshInterval > 0) {
                postDelayed(refreshTask, refreshInterval);
            }
        }

        final void cancel() {
            removeCallbacks(refreshTask);
        }
    }
}
