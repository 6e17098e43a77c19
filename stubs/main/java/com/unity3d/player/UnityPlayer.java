// Stand-in for Unity's player (the engine is not rebuilt): the activity Unity runs in, and the
// messages Unity's C# objects receive, logged and printed so that a run shows them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String iObject, String iMethod, String iMessage) {
		String aLine = iObject + "." + iMethod + "(" + iMessage + ")";
		Log.i("UnityPlayer", aLine);
		System.out.println("Unity received " + aLine);
	}
}
