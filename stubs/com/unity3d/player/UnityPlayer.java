// Stand-in for Unity's com.unity3d.player.UnityPlayer: UnitySendMessage hands a message to a
// game object of the engine's; here it logs "gameObject.method message" under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs; Unity calls method on gameObject.
		Log.i(TAG, gameObject + "." + method + " " + message);
	}
}
