/*
 * Checks the application's own notices and broadcasts: the end-of-life notice posted from
 * onCreate, the new-version notice with its 12-hour recheck alarm, and the install referrer kept
 * in shared preferences. Some notices appear only after background work, so waitForNotification
 * polls instead of asserting at once.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class NoticesTest extends AppTestBase {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification waitForNotification(int id) throws InterruptedException {
		// Polls up to 250 times at 20 ms each, about five seconds, and returns null if nothing was
		// posted by then.
		for (int i = 0; i < 250 && shadowOf(notifications()).getNotification(id) == null; i++) Thread.sleep(20);
		return shadowOf(notifications()).getNotification(id);
	}

	@Test
	public void endOfLifeIsNotifiedUntilItsScreenIsOpenedFromTheNotification() throws Exception {
		acceptEula();
		app.onCreate();
		// The notice id is the hash of a fixed string, which the test recomputes.
		int id = "privacy_advisor_eol".hashCode();
		Notification eol = shadowOf(notifications()).getNotification(id);
		assertNotNull(eol);
		// The content intent holds a stack of intents, and its last entry is the screen that
		// opens.
		List<Intent> stack = shadowOf(eol.contentIntent).getSavedIntents() == null ? null
				: java.util.Arrays.asList(shadowOf(eol.contentIntent).getSavedIntents());
		Intent open = stack.get(stack.size() - 1);
		assertEquals(EOLActivity.class.getName(), open.getComponent().getClassName());

		EOLActivity screen = Robolectric.buildActivity(EOLActivity.class, open).setup().get();
		screen.findViewById(R.id.btnGetOffer).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
		screen.findViewById(R.id.imgButtonClose).performClick();
		assertTrue(screen.isFinishing());

		notifications().cancel(id);
		// Once the screen has been opened from the notice, a later onCreate does not post the
		// notice again, even though it was cancelled.
		app.onCreate();
		assertNull(shadowOf(notifications()).getNotification(id));
	}

	@Test
	public void aNewerVersionIsNotifiedOnceAndTheCheckRepeatsEvery12Hours() throws Exception {
		acceptEula();
		long now = System.currentTimeMillis();
		app.sendVersionCheck();
		Notification update = waitForNotification(0);
		assertNotNull(update);
		assertEquals(app.getString(R.string.new_version_available), update.tickerText);
		CluefulPreferences prefs = new CluefulPreferences();
		prefs.open(app);
		// The stored version is written after the notice is posted, so it is polled for up to 100
		// × 20 ms = two seconds.
		for (int i = 0; i < 100 && prefs.getUpdateVersion() == 0; i++) Thread.sleep(20); // set after the notice
		assertEquals(2, prefs.getUpdateVersion());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// 43200000 ms is 12 hours; the one-minute tolerance covers the time spent before the alarm
		// was scheduled.
		assertTrue(Math.abs(alarm.triggerAtTime - (now + 43200000L)) < 60000);
		assertEquals(RefreshReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		notifications().cancel(0);
		// Firing the alarm's intent by hand repeats the check, and with version 2 already stored
		// no second notice appears.
		new RefreshReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		assertNull(waitForNotification(0));
	}

	@Test
	public void theFirstInstallReferrerSourceIsKept() {
		// The referrer arrives URL-encoded, and its utm_source is the part that gets stored.
		deliver(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail"));
		deliver(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dbanner"));
		SharedPreferences prefs = app.getSharedPreferences("GLOBAL_SHARED_SETTINGS", Context.MODE_PRIVATE);
		// The second referrer does not overwrite the first source.
		assertEquals("newsletter", prefs.getString("pref_referrer", null));
	}
}
