/*
 * Exposes one permission name string as a constant for code to use.
 */
package com.valvirio.android_googleplay.ffgm;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.valvirio.android_googleplay.ffgm.permission.C2D_MESSAGE";
    }  
}
