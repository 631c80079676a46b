package com.moloco.ads.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.moloco.ads.toolbox.LruBitmapCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MolocoEntryPointTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeAdServer server = new FakeAdServer();
    private MolocoEntryPoint entryPoint;

    @Before
    public void setUp() throws Exception {
        addLauncher("com.example.launcher");
        entryPoint = server.start(app);
    }

    private void addLauncher(String packageName) {
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("moloco_data", 0);
    }

    @Test
    public void newInstanceSetsUpVolleyAndQueuesWithItsRetryPolicy() throws Exception {
        final Request<String> request = new StringRequest("https://adserver.example/", response -> { }, null);
        VolleyRequests.requestQueue = null;
        assertThrows(IllegalStateException.class, () -> VolleyRequests.addToQueue(request));

        MolocoEntryPoint.newInstance(app);
        VolleyRequests.requestQueue.stop();
        final Field cache = ImageLoader.class.getDeclaredField("mCache");
        cache.setAccessible(true);
        assertEquals(16 * 1024 * 1024 / 8, ((LruBitmapCache) cache.get(VolleyRequests.imageLoader)).maxSize());
        VolleyRequests.addToQueue(request);
        final RetryPolicy policy = request.getRetryPolicy();
        assertEquals(5000, policy.getCurrentTimeout());
        policy.retry(new TimeoutError());
        assertEquals("one retry with the timeout doubled", 10000, policy.getCurrentTimeout());
        assertThrows(TimeoutError.class, () -> policy.retry(new TimeoutError()));
    }

    @Test
    public void initPostsTheDeviceDataAndStoresTheAnswer() throws Exception {
        server.ct = 7200000;
        entryPoint.init("key");
        FakeAdServer.await(() -> server.finished == 1);

        final JSONObject body = server.posted.get(0);
        assertEquals(app.getPackageName(), body.getString("packageName"));
        assertEquals(DeviceInfo.INSTANCE.getAdvertisingId(), body.getString("advertisingId"));
        assertEquals("com.example.launcher", body.getJSONArray("launcherPackages").getString(0));
        assertEquals("1.0.1-SNAPSHOT", body.getString("sdkVersion"));
        assertEquals(7200000, prefs().getInt("refresh_time", 0));
        assertTrue(prefs().getLong("previous_time", 0) > 0);
    }

    @Test
    public void initRejectsAMissingKey() {
        assertThrows(IllegalArgumentException.class, () -> entryPoint.init(null));
        assertThrows(IllegalArgumentException.class, () -> entryPoint.init(""));
    }

    @Test
    public void initIsThrottledByTheStoredIntervalAndTheLauncherHash() throws Exception {
        entryPoint.init("key");
        FakeAdServer.await(() -> server.finished == 1);

        entryPoint.init("key");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("inside the interval", 1, server.posted.size());

        prefs().edit().putLong("previous_time", System.currentTimeMillis() - 2 * 3600000L).commit();
        entryPoint.init("key");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("same launcher packages", 1, server.posted.size());

        addLauncher("com.example.other");
        entryPoint.init("key");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("launcher packages changed", 2, server.posted.size());
    }

    @Test
    public void initSendsNothingWhenAdTrackingIsLimited() {
        DeviceInfo.INSTANCE.setAdvertisingIdInfo(new AdvertisingIdClient.Info("limited-id", true));
        entryPoint.init("key");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getString("md5_value", "").isEmpty());
        assertTrue(server.posted.isEmpty());
    }

    @Test
    public void md5IsLowercaseHexWithLeadingZeros() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MolocoEntryPoint.md5("abc"));
    }
}
