// Stand-in for Unity (the engine that hosts this plug-in): not Unity's code. Each message that
// the plug-in sends to the game is written to the Android log instead, one line per message.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String target, String message, String payload) {
        Log.i(TAG, target + "." + message + ": " + payload);
    }
}
