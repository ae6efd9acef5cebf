/*
 * Checks two things under Robolectric. First, the activity has registered a close-system-dialogs
 * receiver by the end of setup. Second, a HomeWatcher reports home and recent-apps broadcasts to
 * its listener in the order they were sent. The listener appends a word to a shared builder, and
 * the test compares the whole string at the end.
 */
package com.draravel.kapusomilyonaryo5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class HomeWatcherTest
{
	final StringBuilder presses = new StringBuilder();

	void sendCloseDialogs(Application app, String reason)
	{
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
		// Idling the main looper delivers the broadcast before this method returns. Without it,
		// the listener would not have run by the time the final assertion reads the builder.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void homeAndRecentAppsPressesReachTheListener()
	{
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Application app = activity.getApplication();
		boolean registered = false;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			registered |= wrapper.getIntentFilter().hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		assertTrue(registered);

		HomeWatcher watcher = new HomeWatcher(activity);
		watcher.setOnHomePressedListener(new OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				presses.append("home ");
			}

			@Override
			public void onHomeLongPressed() {
				presses.append("long ");
			}
		});
		watcher.startWatch();
		sendCloseDialogs(app, "homekey");
		sendCloseDialogs(app, "recentapps");
		// "assist" matches neither reason, so the expected string holds only two words.
		sendCloseDialogs(app, "assist");

		assertEquals("home long ", presses.toString());
	}
}
