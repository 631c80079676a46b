package com.moloco.ads.example;

import android.app.Activity;
import android.os.Bundle;

import com.moloco.ads.AdsView;
import com.moloco.ads.context.MolocoEntryPoint;

/**
 * Example: an app's Activity that sends the device data and shows one ad.
 */
public class ExampleActivity extends Activity {
    AdsView adsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MolocoEntryPoint.newInstance(this).init("example-auth-key");
        adsView = new AdsView(this);
        adsView.setAdUnitId("example-unit");
        setContentView(adsView);
        adsView.loadAd();
    }
}
