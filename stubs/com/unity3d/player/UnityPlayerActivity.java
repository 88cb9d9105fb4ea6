// Stand-in for Unity (the engine that hosts this plug-in): not Unity's code. Unity's player
// activity is played by a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
