package com.zalvovan.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The SDK's side of the Unity player.
 */
public class NMGUnityPlayer {
    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
