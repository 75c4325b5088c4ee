package com.google.android.gms.common;

/**
 * Stand-in: Google Play services is not on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services is not available: " + errorCode);
    }
}
