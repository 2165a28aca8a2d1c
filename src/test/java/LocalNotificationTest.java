/*
 * Drives LocalNotification on a Robolectric activity and checks, through Robolectric's alarm and
 * notification shadows, the alarms it schedules and the notifications shown when one is delivered
 * to LocalNotificationService.onReceive by hand. Dates are in the future so every alarm stays
 * pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.tordetix.LocalNotificationService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private static final String DATE = "2031-05-04 20:30:00";
	private static final String LATER = "2031-05-05 09:00:00";
	private Activity activity;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before any call, as Unity's player would in the game.
		UnityPlayer.currentActivity = activity;
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private long at(String date) throws Exception {
		// Parsed in the default time zone, the same pattern the scheduled dates are written in.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
	}

	// what the alarm's broadcast does when it fires
	private void fire(ScheduledAlarm alarm) {
		// The saved intent carries the tag, content and number extras that onReceive reads.
		new LocalNotificationService().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
	}

	@Test
	public void oneTimeNotificationShowsItsTextAtItsDate() throws Exception {
		LocalNotification.addLocalNotification(DATE, "Your crops are ready", 7);
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// A 1000 ms tolerance, because the delay and the trigger time are computed from the clock
		// at slightly different moments.
		assertEquals(at(DATE), alarm.triggerAtTime, 1000);
		assertEquals(0, alarm.interval);

		fire(alarm);
		// The third argument comes back as the notification id; the number is 1, not 7.
		Notification shown = shadowOf(notifications).getNotification(7);
		assertEquals("Your crops are ready", shadowOf(shown).getContentText());
		assertEquals(1, shown.number);
	}

	@Test
	public void repeatingNotificationCarriesItsIntervalInDays() throws Exception {
		LocalNotification.addLocalNotification(DATE, "Daily reward", 3, 2);
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(at(DATE), alarm.triggerAtTime, 1000);
		// Two days: 2 × 86400000 = 172800000 ms.
		assertEquals(2L * 24 * 60 * 60 * 1000, alarm.interval);

		LocalNotification.addLocalNotification(DATE, "Once", 4, 0);
		// getNextScheduledAlarm removed the first alarm, so this is the one for tag 4.
		assertEquals(0, alarms.getNextScheduledAlarm().interval);
	}

	@Test
	public void removingOneTagLeavesTheOthers() {
		LocalNotification.addLocalNotification(DATE, "first", 1);
		LocalNotification.addLocalNotification(LATER, "second", 2);
		// peek leaves the alarm scheduled, so the removal below still has two alarms to choose
		// from.
		fire(alarms.peekNextScheduledAlarm());
		assertNotNull(shadowOf(notifications).getNotification(1));
		LocalNotification.removeLocalNotification(1);

		List<ScheduledAlarm> left = alarms.getScheduledAlarms();
		assertEquals(1, left.size());
		// The one left is told apart by its content extra.
		assertEquals("second", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("content"));
		// Removing a tag also clears a notification already shown under it.
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void removingAllLeavesNone() {
		LocalNotification.addLocalNotification(DATE, "first", 1);
		// The repeating alarm has to be cancelled too.
		LocalNotification.addLocalNotification(LATER, "second", 2, 1);
		fire(alarms.peekNextScheduledAlarm());
		assertNotNull(shadowOf(notifications).getNotification(1));

		LocalNotification.removeAllLocalNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void dateThatDoesNotParseSchedulesNothing() {
		LocalNotification.addLocalNotification("tomorrow", "never", 5);
		// Neither text matches the yyyy-MM-dd HH:mm:ss form; the slashes fail as surely as a word.
		LocalNotification.addLocalNotification("2031/05/04", "never", 6, 1);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
