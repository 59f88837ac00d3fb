// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): it keeps the current
// activity and, in place of delivering a message to a Unity GameObject, prints it and records it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, as "object method text", in order. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String text) {
        String message = gameObject + " " + method + " " + text;
        messages.add(message);
        System.out.println("[Unity] " + message);
    }
}
