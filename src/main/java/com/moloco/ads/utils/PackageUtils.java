package com.moloco.ads.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public final class PackageUtils {

    public enum ConnectionType {
        UNKNOWN, ETHERNET, WIFI, MOBILE
    }

    private PackageUtils() {
    }

    private static NetworkInfo activeNetwork(final Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean hasConnection(final Context context) {
        final NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static ConnectionType getConnectionType(final Context context) {
        final NetworkInfo info = activeNetwork(context);
        if (info == null) return ConnectionType.UNKNOWN;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.MOBILE;
            default:
                return ConnectionType.UNKNOWN;
        }
    }

    /**
     * True while the package manager knows the app's own package.
     */
    public static boolean isValid(final Context context) {
        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Names of the installed packages.
     */
    public static List<String> buildPackageList(final Context context) {
        final List<String> names = new ArrayList<>();
        for (final PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }
}
