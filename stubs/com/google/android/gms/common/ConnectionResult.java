package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection status codes (Play services is a host app on the
 * device and is not rebuilt here).
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
