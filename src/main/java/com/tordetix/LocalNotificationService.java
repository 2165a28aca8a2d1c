/*
 * Schedules notifications by tag with the AlarmManager, and this receiver posts each one when its
 * alarm fires. The extras written in sendNotification are read back in onReceive, and the same
 * integer tag serves as PendingIntent request code and notification id. Scheduled tags are
 * mirrored in SharedPreferences so cancelAllNotifications can find every alarm later; cancel
 * matches alarms only by this receiver class and the tag.
 */
package com.tordetix;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Schedules the game's local notifications with the AlarmManager and, when an alarm fires,
 * posts its notification. The tags it scheduled are kept so that all can be cancelled.
 */
public class LocalNotificationService extends BroadcastReceiver {
	/**
	 * The three extra keys are shared by sendNotification, which writes them, and onReceive, which
	 * reads them.
	 */
	private static final String EXTRA_TAG = "tag";
	private static final String EXTRA_CONTENT = "content";
	private static final String EXTRA_NUMBER = "number";
	private static final String PREFS = "LocalNotificationService";
	private static final String PREF_TAGS = "tags";
	private static final String CHANNEL_ID = "local_notification";

	public static void sendNotification(Context context, int tag, String content, int number, long delayMillis) {
		sendNotification(context, tag, content, number, delayMillis, 0);
	}

	// intervalMillis 0 schedules one notification; a time already past shows at once.
	public static void sendNotification(Context context, int tag, String content, int number,
			long delayMillis, long intervalMillis) {
		Intent intent = new Intent(context, LocalNotificationService.class);
		intent.putExtra(EXTRA_TAG, tag);
		intent.putExtra(EXTRA_CONTENT, content);
		intent.putExtra(EXTRA_NUMBER, number);
		// The tag as request code makes each tag its own alarm, while rescheduling an existing tag
		// replaces its alarm and, through FLAG_UPDATE_CURRENT, its extras.
		PendingIntent pi = PendingIntent.getBroadcast(context, tag, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Wall-clock time, matching RTC_WAKEUP, so a delay of 60000 fires one minute from now and
		// may wake the device.
		long when = System.currentTimeMillis() + delayMillis;
		if (intervalMillis > 0) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, when, intervalMillis, pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, when, pi);
		}
		// Tags are kept as strings because SharedPreferences stores string sets; adding a tag that
		// is already present changes nothing.
		Set<String> tags = scheduledTags(context);
		tags.add(String.valueOf(tag));
		saveTags(context, tags);
	}

	public static void cancelNotification(Context context, int tag) {
		cancel(context, tag);
		Set<String> tags = scheduledTags(context);
		tags.remove(String.valueOf(tag));
		saveTags(context, tags);
	}

	public static void cancelAllNotifications(Context context) {
		for (String tag : scheduledTags(context)) {
			// Every stored entry came from String.valueOf(int), so parsing it back yields the
			// original tag.
			cancel(context, Integer.parseInt(tag));
		}
		// The set is cleared only after the loop, because the loop reads the stored tags.
		saveTags(context, new HashSet<String>());
	}

	// Cancels the alarm scheduled under tag and removes its notification if it shows.
	private static void cancel(Context context, int tag) {
		// Extras are not part of PendingIntent matching, so a bare intent finds the alarm of that
		// tag; FLAG_NO_CREATE returns null instead of creating one.
		PendingIntent pi = PendingIntent.getBroadcast(context, tag,
				new Intent(context, LocalNotificationService.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pi != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
			pi.cancel();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag);
	}

	private static Set<String> scheduledTags(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The returned set is copied because the instance from getStringSet must not be modified.
		return new HashSet<String>(prefs.getStringSet(PREF_TAGS, new HashSet<String>()));
	}

	private static void saveTags(Context context, Set<String> tags) {
		// apply writes in the background without blocking the caller.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(PREF_TAGS, tags).apply();
	}

	// The alarm fired: post the notification under its tag. A tap opens the app.
	@Override
	public void onReceive(Context context, Intent intent) {
		int tag = intent.getIntExtra(EXTRA_TAG, 0);
		CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating an existing channel again does not reset the user's settings for it.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setContentTitle(title)
				.setContentText(intent.getStringExtra(EXTRA_CONTENT))
				.setNumber(intent.getIntExtra(EXTRA_NUMBER, 1))
				.setSmallIcon(context.getApplicationInfo().icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, tag, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// Posting under the tag replaces an earlier notification with the same tag and lets cancel
		// remove it by that id.
		nm.notify(tag, builder.build());
	}
}
