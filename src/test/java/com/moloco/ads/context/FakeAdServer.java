package com.moloco.ads.context;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the library's Volley queue answers from here instead of the ad server, and every
 * request is recorded as it is queued.
 */
public final class FakeAdServer {
    public static final String HTML = "<html><body>ad</body></html>";

    public final List<String> adUrls = new ArrayList<>();
    public final List<JSONObject> posted = new ArrayList<>();
    public final Map<String, String> adHeaders = new HashMap<>();
    public volatile int finished;
    public int ct = 3600000;

    public FakeAdServer() {
        adHeaders.put("X-AdType", "html");
        adHeaders.put("X-Width", "320");
        adHeaders.put("X-Height", "50");
        adHeaders.put("X-ResponseTime", "100");
        adHeaders.put("X-RefreshTime", "30");
        adHeaders.put("X-ClickThrough", "https://click.example/");
    }

    /**
     * Sets the library up as an app does, with a fresh DeviceInfo; AsyncTasks then run at once.
     */
    public MolocoEntryPoint start(Context context) throws Exception {
        final DeviceInfo info = DeviceInfo.INSTANCE;
        info.appContext = null;
        info.lastLocation = null;
        info.setAdvertisingIdInfo(null);
        final Field apiClient = DeviceInfo.class.getDeclaredField("apiClient");
        apiClient.setAccessible(true);
        apiClient.set(info, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        if (VolleyRequests.requestQueue != null) VolleyRequests.requestQueue.stop();
        final MolocoEntryPoint entryPoint = MolocoEntryPoint.newInstance(context);
        VolleyRequests.requestQueue.stop();
        final RequestQueue queue = new RequestQueue(new NoCache(), this::answer, 1) {
            @Override
            public <T> Request<T> add(Request<T> request) {
                try {
                    if (request.getMethod() == Request.Method.POST) {
                        posted.add(new JSONObject(new String(request.getBody(), StandardCharsets.UTF_8)));
                    } else {
                        adUrls.add(request.getUrl());
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return super.add(request);
            }
        };
        queue.addRequestFinishedListener(request -> finished++);
        queue.start();
        VolleyRequests.requestQueue = queue;
        return entryPoint;
    }

    private NetworkResponse answer(Request<?> request) {
        if (request.getMethod() == Request.Method.POST) {
            return new NetworkResponse(200, ("{\"ct\":" + ct + "}").getBytes(StandardCharsets.UTF_8), new HashMap<>(), false);
        }
        return new NetworkResponse(200, HTML.getBytes(StandardCharsets.UTF_8), new HashMap<>(adHeaders), false);
    }

    /**
     * Runs the main looper until the condition holds, for five seconds at most.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
