/*
 * Turns each alarm scheduled by setAlarm into a notification on the service's worker thread. The
 * message extra becomes both the short text and the expanded text, and the id extra becomes the
 * notification id. Tapping the notification opens UnityPlayerActivity and removes the
 * notification.
 */
package com.draravel.kapusomilyonaryo5;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotifyService extends IntentService {
	public NotifyService() {
		// The string names the worker thread that runs onHandleIntent.
		super("KM7 Notification Service");
	}
	public static final String INTENT_MSG = "intent_message";
	public static final String INTENT_NOTIF_ID = "intent_notif_id";
    @Override
    protected void onHandleIntent(Intent intent) {
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext(),
        		UnityPlayerActivity.class);
        // Request code 0 and no flags, so every notification shares one PendingIntent for the same
        // activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("Kapuso Milyonaryo 7")
                .setContentText(intent.getExtras().getString(INTENT_MSG))
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.app_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getExtras().getString(INTENT_MSG)))
                .setContentIntent(contentIntent)
                .setSound(ringtone);
        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(intent.getExtras().getInt(INTENT_NOTIF_ID), notification);
    }
}
