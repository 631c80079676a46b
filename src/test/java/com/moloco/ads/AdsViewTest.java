package com.moloco.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.moloco.ads.context.FakeAdServer;
import com.moloco.ads.context.MolocoEntryPoint;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeAdServer server = new FakeAdServer();
    private MolocoEntryPoint entryPoint;

    @Before
    public void setUp() throws Exception {
        entryPoint = server.start(app);
    }

    private AdsView newView() {
        final AdsView view = new AdsView(app);
        view.setAdUnitId("unit-1");
        return view;
    }

    /** Loads an ad and waits until its answer has been handled. */
    private AdsView loadedView() throws Exception {
        final AdsView view = newView();
        view.loadAd();
        FakeAdServer.await(() -> server.finished == 1);
        return view;
    }

    private static WebView webView(AdsView view) {
        return (WebView) view.getChildAt(0);
    }

    private static ShadowWebView.LoadData shown(AdsView view) {
        return shadowOf(webView(view)).getLastLoadData();
    }

    private Uri lastAdUrl() {
        return Uri.parse(server.adUrls.get(server.adUrls.size() - 1));
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void inflatedViewReadsItsAdUnitId() throws Exception {
        final AdsView view = new AdsView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adUnitId, "unit-xml").build());
        assertEquals("unit-xml", view.getAdUnitId());
        view.loadAd();
        FakeAdServer.await(() -> server.finished == 1);
        assertEquals("unit-xml", lastAdUrl().getQueryParameter("id"));
    }

    @Test
    public void viewMadeInCodeRequestsItsAdUnit() throws Exception {
        final AdsView view = newView();
        assertEquals("unit-1", view.getAdUnitId());
        view.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unit-1", lastAdUrl().getQueryParameter("id"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void loadAdShowsTheHtmlAtTheAdSizeInPixels() throws Exception {
        final AdsView view = loadedView();
        final Uri url = lastAdUrl();
        assertEquals("https://adserver.example/m/ad", url.buildUpon().clearQuery().build().toString());
        for (String name : new String[] {"av", "a", "dn", "idfa", "z", "o", "sc_a", "mr", "mcc", "mnc", "iso", "cn", "ct"}) {
            assertTrue(name, url.getQueryParameterNames().contains(name));
        }
        assertEquals("2.0", url.getQueryParameter("sc_a"));
        assertEquals("MOBILE", url.getQueryParameter("ct"));
        for (String name : new String[] {"ll", "lla", "es", "ss", "t"}) {
            assertNull(name, url.getQueryParameter(name));
        }

        assertEquals(FakeAdServer.HTML, shown(view).data);
        final ViewGroup.LayoutParams params = webView(view).getLayoutParams();
        assertEquals(640, params.width);
        assertEquals(100, params.height);
    }

    @Test
    public void aNonPositiveSizeUsesTheDefaultLayout() throws Exception {
        server.adHeaders.put("X-Width", "0");
        final AdsView view = loadedView();
        assertEquals(FakeAdServer.HTML, shown(view).data);
        assertSame(LayoutDefaults.defaultLayoutParams, webView(view).getLayoutParams());
    }

    @Test
    public void aMissingOrNonNumericHeaderShowsNoAd() throws Exception {
        server.adHeaders.remove("X-Height");
        final AdsView view = loadedView();
        assertNull(shown(view));

        server.adHeaders.put("X-Height", "tall");
        view.forceReload();
        FakeAdServer.await(() -> server.finished == 2);
        assertNull(shown(view));
    }

    @Test
    public void noConnectionSendsNoRequest() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        newView().loadAd();
        advance(120);
        assertTrue(server.adUrls.isEmpty());
    }

    @Test
    public void theAdRefreshesAfterTheServersInterval() throws Exception {
        loadedView();
        advance(60);
        assertEquals("first refresh, before any interval was known", 2, server.adUrls.size());
        advance(29);
        assertEquals(2, server.adUrls.size());
        advance(1);
        assertEquals(3, server.adUrls.size());
    }

    @Test
    public void theRefreshIntervalIsTenSecondsAtLeast() throws Exception {
        server.adHeaders.put("X-RefreshTime", "3");
        loadedView();
        advance(60);
        assertEquals(2, server.adUrls.size());
        advance(10);
        assertEquals(3, server.adUrls.size());
    }

    @Test
    public void screenOffStopsTheRefreshAndUnlockRestartsIt() throws Exception {
        loadedView();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(120);
        assertEquals(1, server.adUrls.size());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        advance(30);
        assertEquals(2, server.adUrls.size());
    }

    @Test
    public void destroyEmptiesTheViewAndStopsEverything() throws Exception {
        final AdsView view = loadedView();
        view.destroy();
        view.destroy();
        assertEquals(0, view.getChildCount());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        advance(120);
        assertEquals(1, server.adUrls.size());
    }

    @Test
    public void forceReloadLoadsAtOnce() throws Exception {
        final AdsView view = loadedView();
        view.forceReload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.adUrls.size());
    }

    @Test
    @Config(qualifiers = "large")
    public void deviceInfoReachesBothRequests() throws Exception {
        final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("310260");
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        final ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("market://details")), store);
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5);
        location.setLongitude(127.0);
        location.setAccuracy(5);
        location.setTime(1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        loadedView();
        final Uri url = lastAdUrl();
        assertEquals("310", url.getQueryParameter("mcc"));
        assertEquals("260", url.getQueryParameter("mnc"));
        assertEquals("Carrier", url.getQueryParameter("cn"));
        assertEquals("GOOGLE_PLAY", url.getQueryParameter("ss"));
        assertEquals("37.5,127.0", url.getQueryParameter("ll"));
        assertEquals("5.0", url.getQueryParameter("lla"));
        assertEquals("1", url.getQueryParameter("es"));
        assertEquals("1", url.getQueryParameter("t"));
        assertNotNull(url.getQueryParameter("idfa"));

        entryPoint.init("key");
        FakeAdServer.await(() -> server.finished == 2);
        final JSONObject body = server.posted.get(0);
        assertEquals("310", body.getString("mobileCountryCode"));
        assertEquals("Carrier", body.getString("networkOperatorName"));
        assertEquals(url.getQueryParameter("idfa"), body.getString("advertisingId"));
        assertTrue(body.getBoolean("isLargeScreen"));
        assertFalse(body.getBoolean("limitAdTracking"));
    }
}
