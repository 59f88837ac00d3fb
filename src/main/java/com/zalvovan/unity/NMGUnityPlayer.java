package com.zalvovan.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The SDK's side of the Unity player: replies go to Unity's NMGUnityPlayer object.
 */
public class NMGUnityPlayer {
    private static final String GAME_OBJECT = "NMGUnityPlayer";
    private static final String METHOD = "OnMessage";

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void sendMessage(NMGMessage message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message.toString());
    }
}
