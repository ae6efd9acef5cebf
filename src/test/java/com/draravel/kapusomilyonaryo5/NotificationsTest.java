/*
 * Drives UnityPlayerActivity under Robolectric and reads the shadow AlarmManager. setNotifications
 * takes a JSON array, and pausing the activity schedules a reminder. The tests check each
 * scheduled alarm's type, trigger time, request code and the extras of its saved intent. The last
 * test hands a reminder intent to NotifyService and inspects the notification that gets posted.
 * @Before builds a fresh activity for every test, so alarms never carry over between tests.
 */
package com.draravel.kapusomilyonaryo5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	ActivityController<UnityPlayerActivity> controller;
	UnityPlayerActivity activity;
	AlarmManager alarms;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
		alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	static String entry(String publishOn, String content)
	{
		// modified_on and name are fixed, so entries differ only in their publish time and
		// content.
		return "{\"publish_on\":\"" + publishOn + "\",\"content\":\"" + content
				+ "\",\"modified_on\":\"2020-01-01 00:00:00\",\"name\":\"n\"}";
	}

	static Intent intentOf(ScheduledAlarm alarm)
	{
		return shadowOf(alarm.operation).getSavedIntent();
	}

	@Test
	public void futureEntriesGetAlarmsUntilAFieldIsMissing()
	{
		Calendar future = Calendar.getInstance();
		future.add(Calendar.DAY_OF_MONTH, 1);
		// The date format drops milliseconds. Zeroing them here makes the parsed time equal
		// future.getTimeInMillis(), which the exact trigger check below relies on.
		future.set(Calendar.MILLISECOND, 0);
		String ahead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(future.getTime());

		// Builds six elements: future "first", a past date, the unparseable "tomorrow", future
		// "fourth", an object with only publish_on, and future "after". Only "first" and "fourth"
		// are expected to be scheduled. The object without content stops the walk, so "after"
		// never gets an alarm even though its date is ahead.
		activity.setNotifications("[" + entry(ahead, "first") + "," + entry("2001-01-01 00:00:00", "past") + ","
				+ entry("tomorrow", "bad") + "," + entry(ahead, "fourth") + ",{\"publish_on\":\"" + ahead + "\"},"
				+ entry(ahead, "after") + "]");

		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, scheduled.size());
		String[] contents = {"first", "fourth"};
		// Each request code is 1000 plus the entry's array index: "first" at index 0 gives 1000,
		// "fourth" at index 3 gives 1003. Skipped entries still use up their index.
		int[] codes = {1000, 1003};
		for (int i = 0; i < 2; i++)
		{
			ScheduledAlarm alarm = scheduled.get(i);
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(future.getTimeInMillis(), alarm.getTriggerAtMs());
			assertEquals(codes[i], shadowOf(alarm.operation).getRequestCode());
			assertEquals(NotifyService.class.getName(), intentOf(alarm).getComponent().getClassName());
			assertEquals(contents[i], intentOf(alarm).getStringExtra(NotifyService.INTENT_MSG));
			// Every entry alarm carries notification id 1111, whatever its position.
			assertEquals(1111, intentOf(alarm).getIntExtra(NotifyService.INTENT_NOTIF_ID, 0));
		}
	}

	@Test
	public void anEntrySentAgainCarriesItsNewContent()
	{
		activity.setNotifications("[" + entry("2099-01-01 00:00:00", "old") + "]");
		activity.setNotifications("[" + entry("2099-01-01 00:00:00", "new") + "]");

		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		// Both calls use the same publish time. The test expects a single alarm holding the newer
		// text, so resending replaces the earlier alarm instead of adding a second one.
		assertEquals(1, scheduled.size());
		assertEquals("new", intentOf(scheduled.get(0)).getStringExtra(NotifyService.INTENT_MSG));
	}

	@Test
	public void textThatIsNoJsonArraySchedulesNothing()
	{
		// A lone object instead of an array must schedule nothing, and no exception may reach the
		// test.
		activity.setNotifications("{\"publish_on\":\"2099-01-01 00:00:00\"}");

		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void pauseSchedulesTheReminderTwoDaysAhead()
	{
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.DAY_OF_MONTH, 2);
		controller.pause();

		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger falls on a whole second. Allowing 2000 ms of slack covers the time between
		// building expected and the pause, plus the dropped milliseconds.
		assertEquals(0, alarm.getTriggerAtMs() % 1000);
		assertTrue(Math.abs(alarm.getTriggerAtMs() - expected.getTimeInMillis()) < 2000);
		// The reminder uses request code 3000 and notification id 3333, apart from the entry
		// alarms' 1000-based codes and id 1111.
		assertEquals(3000, shadowOf(alarm.operation).getRequestCode());
		assertEquals(3333, intentOf(alarm).getIntExtra(NotifyService.INTENT_NOTIF_ID, 0));
	}

	@Test
	public void aFiredAlarmPostsANotificationThatOpensTheGame()
	{
		controller.pause();
		Intent intent = intentOf(shadowOf(alarms).getNextScheduledAlarm());
		NotifyService service = Robolectric.buildIntentService(NotifyService.class, intent).create().get();
		// Calling onHandleIntent directly runs the work on the test thread, so the notification
		// exists before the assertions below.
		service.onHandleIntent(intent);

		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(3333);
		String message = intent.getStringExtra(NotifyService.INTENT_MSG);
		assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		PendingIntent tap = notification.contentIntent;
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(tap).getSavedIntent().getComponent().getClassName());
	}
}
