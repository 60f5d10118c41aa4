// Stand-in for Unity's engine player, which is not rebuilt here: it only records the activity that
// the game runs in, as the engine does when a player is made for it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public void quit() {
        // The engine would stop here; the stand-in has nothing to stop.
    }
}
