// Stand-in for Unity's player (the engine is not rebuilt here): it holds the current activity and
// keeps and prints every message that the Java side sends to the game's C# objects.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject|method|message", in the order sent. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "|" + method + "|" + message;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
