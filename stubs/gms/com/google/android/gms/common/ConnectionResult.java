// Stand-in for Google Play services (not served by this project's registries): only the members
// the library calls.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
