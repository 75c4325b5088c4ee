/*
 * Holds the C2D_MESSAGE permission name as a string constant for this package.
 */
package jp.torrevia.neptune.push;

public final class Manifest  {
    public static final class permission{

        public static final String C2D_MESSAGE = "com.valvirio.android_googleplay.ffgm.permission.C2D_MESSAGE";
    }
}
