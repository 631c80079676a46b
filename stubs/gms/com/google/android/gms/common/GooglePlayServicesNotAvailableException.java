// Stand-in for Google Play services (not served by this project's registries).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
