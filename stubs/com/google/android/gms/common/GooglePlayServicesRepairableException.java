package com.google.android.gms.common;

/**
 * Stand-in: Google Play services is on the device but needs an update. The stand-ins never throw
 * it; callers catch it.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
