/*
 * Looks up the Google Play advertising ID off the main thread, stores it in the DeviceInfo
 * singleton, and then notifies a listener on the main thread. doInBackground hands off to
 * fetchAdvertisingId, which ends at once if DeviceInfo already holds an ID, so once a lookup
 * succeeds later runs make no new call. The context and listener are held weakly, so either may be
 * gone by the time it is used.
 */
package com.moloco.ads.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.moloco.ads.context.DeviceInfo;
import com.moloco.ads.listeners.CompletionListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference<Context> contextRef;
    private final WeakReference<CompletionListener> listenerRef;

    public AdvertisingIdTask(final Context context, final CompletionListener listener) {
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected final Void doInBackground(Void... params) {
        return this.fetchAdvertisingId();
    }

    private Void fetchAdvertisingId() {
        final Context context = contextRef.get();

        // When an ID is already cached the task stops here, but onPostExecute still notifies the
        // listener.
        if (DeviceInfo.INSTANCE.getAdvertisingId() != null) return null;

        // Without a context or a usable Play services install no lookup is made, and DeviceInfo
        // stays without an ID. The context is tested first, as the availability check needs one.
        if (context != null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // Stays null if any of the three caught exceptions is thrown; those failures are
            // dropped and DeviceInfo keeps its previous state.
            AdvertisingIdClient.Info advertisingIdInfo = null;
            try {
                advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IOException ignore) {
            } catch (GooglePlayServicesNotAvailableException ignore) {
            } catch (GooglePlayServicesRepairableException ignore) {
            }

            if (advertisingIdInfo != null) {
                // The whole Info object is stored, so the limit-ad-tracking flag is recorded
                // together with the ID.
                DeviceInfo.INSTANCE.setAdvertisingIdInfo(advertisingIdInfo);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * The listener gets no result argument; it must read DeviceInfo, which the background step has
     * already updated by the time this runs.
     */
    @Override
    protected final void onPostExecute(Void aVoid) {
        final CompletionListener listener = listenerRef.get();
        if(listener != null) {
            listener.onComplete();
        }
    }
}
