/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: UnitySendMessage, which
 * would call a method of a game object in the game's C# code, logs the message under tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
