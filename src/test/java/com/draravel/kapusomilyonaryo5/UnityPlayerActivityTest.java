/*
 * Exercises UnityPlayerActivity's lifecycle under Robolectric and reads what it logs. The
 * "UnityPlayer" tag records calls handed to the engine, and the "onResume()" tag records when the
 * game-state check ran. Most tests save the player prefs through a pause and stop, change or
 * remove files on disk, then restart and resume. They expect the activity to send a warning to the
 * game only when the saved data no longer matches.
 */
package com.draravel.kapusomilyonaryo5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
	static final String WARNING = "UnitySendMessage WarningClass fromAndroid changedSharedPrefs";

	ActivityController<UnityPlayerActivity> controller;
	UnityPlayerActivity activity;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
		// Clearing the log after setup means only the test's own steps count.
		// eventsAndLifecycleReachTheEngine relies on this for its exact log count.
		ShadowLog.clear();
	}

	static boolean logged(String tag, String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	/** Writes the player prefs the way the game does, then saves twice (pause and stop). */
	void savePlayerPrefs()
	{
		// commit writes synchronously, so the prefs file is on disk before the pause and stop save
		// it.
		activity.getSharedPreferences(KMApplication.GAME_DATA_PREFS, Context.MODE_PRIVATE)
				.edit().putString("score", "10").commit();
		controller.pause().stop();
	}

	void editPlayerPrefsOnDisk() throws IOException
	{
		// Rewrites the prefs file so its content differs from what the save recorded. replace
		// changes every "10" in the file, not only the score.
		File file = new File(activity.app.getGameDataPath());
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()));
		try (FileWriter writer = new FileWriter(file))
		{
			writer.write(text.replace("10", "99999"));
		}
	}

	@Test
	public void startShowsTheEngineFullScreenAndRegistersTheCallback()
	{
		assertSame(KMApplication.getInstance(), activity.getApplication());
		assertSame(activity.getApplication(), activity.app);
		assertSame(activity, activity.app.gameDataCallback);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(activity.mUnityPlayer, content.getChildAt(0));
		assertTrue(activity.mUnityPlayer.hasFocus());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void anEditWhileStoppedIsReportedToTheGame() throws IOException
	{
		savePlayerPrefs();
		editPlayerPrefsOnDisk();
		// After resume, the warning must be logged and the stored last state must be reset to an
		// empty string.
		controller.restart().resume();

		assertTrue(logged("UnityPlayer", WARNING));
		String state = activity.getSharedPreferences(KMApplication.GAME_STATE_PREFS, Context.MODE_PRIVATE)
				.getString(KMApplication.GAME_STATE_LAST_STATE, null);
		assertEquals("", state);
	}

	@Test
	public void anUneditedFileIsNotReported()
	{
		savePlayerPrefs();
		controller.restart().resume();

		assertTrue(logged("onResume()", "checkGameState()"));
		assertFalse(logged("UnityPlayer", WARNING));
	}

	@Test
	public void aMarkerWithoutTheStateFileIsReported()
	{
		savePlayerPrefs();
		// With the state file gone, the resume check is still expected to send the warning.
		new File(activity.app.getGameStatePath()).delete();
		controller.restart().resume();

		assertTrue(logged("UnityPlayer", WARNING));
	}

	@Test
	public void anEmptyPlayerPrefsFileResetsTheStateOnSave() throws IOException
	{
		savePlayerPrefs();
		// A FileWriter opened without append truncates the file to zero length. The test then
		// expects no warning, and the next pause stores -1 as the last-state time.
		new FileWriter(activity.app.getGameDataPath()).close();
		controller.restart().resume().pause();

		assertFalse(logged("UnityPlayer", WARNING));
		assertEquals(-1, activity.getSharedPreferences(KMApplication.GAME_STATE_PREFS, Context.MODE_PRIVATE)
				.getLong(KMApplication.GAME_STATE_LAST_STATE_TIME, 0));
	}

	@Test
	public void theFacebookFlagSkipsOneCheck()
	{
		// Setting the flag skips only the next resume's check. The second resume below runs the
		// check again.
		activity.setFbFlag(true);
		controller.pause().resume();
		assertFalse(logged("onResume()", "checkGameState()"));

		controller.pause().resume();
		assertTrue(logged("onResume()", "checkGameState()"));
	}

	@Test
	public void eventsAndLifecycleReachTheEngine()
	{
		long now = SystemClock.uptimeMillis();
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.dispatchKeyEvent(key);
		activity.onTouchEvent(touch);
		controller.configurationChange(landscape);
		controller.windowFocusChanged(false).pause().resume().pause().stop().destroy();

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		// Each step logs one engine call in order: key and touch injection, the configuration
		// change, losing focus, pause, resume, pause, then quit on destroy. Stop adds no entry,
		// and the length check rules out any extra calls.
		String[] expected = {"injectEvent " + key, "injectEvent " + touch, "configurationChanged " + landscape,
				"windowFocusChanged false", "pause", "resume", "pause", "quit"};
		assertEquals(expected.length, logs.size());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], logs.get(i).msg);
	}
}
