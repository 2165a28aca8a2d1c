// Stand-in for Unity's player, the host engine, which is not rebuilt here. In the game, Unity's
// own UnityPlayer sets currentActivity to its activity; here a test or the example sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
