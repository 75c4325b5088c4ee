package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine, the host of this plug-in: instead of calling a method of a game
 * object, each message is written to the Android log, tag "UnitySendMessage", as
 * object.method(message).
 */
public class UnityPlayer {

    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }
}
