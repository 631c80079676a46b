package com.moloco.ads.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the example (run by stubs/run-example, not by `mvn test`): starts
 * ExampleActivity under Robolectric against the ad server stand-in and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("no ad within 30 s", condition.getAsBoolean());
    }

    @Test
    public void run() throws Exception {
        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        final WebView webView = (WebView) activity.adsView.getChildAt(0);
        final ShadowWebView shown = shadowOf(webView);
        waitFor(() -> shown.getLastLoadData() != null);
        final ShadowWebView.LoadData first = shown.getLastLoadData();
        final ViewGroup.LayoutParams size = webView.getLayoutParams();
        System.out.println("ad shown: " + first.data);
        System.out.println("WebView size: " + size.width + " x " + size.height + " px");

        // Before the first answer no interval is known, so the first refresh comes after 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> shown.getLastLoadData() != first);
        System.out.println("refreshed after 60 s: " + shown.getLastLoadData().data);
    }
}
