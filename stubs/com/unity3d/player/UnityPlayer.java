/*
 * Stand-in for the Unity engine, which is not part of this project: a plain view with only the
 * members the activity calls. Each one logs what it received, so a run shows what the app handed
 * to the engine.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	static final String TAG = "UnityPlayer";

	private final Bundle mSettings = new Bundle();

	public UnityPlayer(Context context)
	{
		super(context);
		setFocusable(true);
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(TAG, "UnitySendMessage " + gameObject + " " + method + " " + message);
	}

	public Bundle getSettings()
	{
		return mSettings;
	}

	public void quit()
	{
		Log.i(TAG, "quit");
	}

	public void pause()
	{
		Log.i(TAG, "pause");
	}

	public void resume()
	{
		Log.i(TAG, "resume");
	}

	public void configurationChanged(Configuration newConfig)
	{
		Log.i(TAG, "configurationChanged " + newConfig);
	}

	public void windowFocusChanged(boolean hasFocus)
	{
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event)
	{
		Log.i(TAG, "injectEvent " + event);
		return true;
	}
}
