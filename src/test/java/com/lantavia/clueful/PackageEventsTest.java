/*
 * Drives package broadcasts through the application. An added package is scanned, notified, and
 * opens a privacy dialog that leads to its details. An uninstalled package is dropped from every
 * list, loses its notice and changes the score.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PackageEventsTest extends AppTestBase {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aNewHighRiskAppIsScannedNotifiedAndOpensThePrivacyDialog() throws Exception {
		String pkg = "com.example.flashlight";
		SampleApps.remove(app, pkg);
		scanOnce();
		// The first scan runs without the package, so the added broadcast is what brings it in.
		assertNull(item(pkg));

		SampleApps.install(app);
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		awaitScan();
		assertEquals(2, item(pkg).state);
		// Per-app notices use the hash of the package name as their id, and the ticker names the
		// app label.
		Notification notification = shadowOf(notifications()).getNotification(pkg.hashCode());
		assertEquals(app.getString(R.string.notification_ticker_high, "Bright Flashlight"), notification.tickerText);

		// The application itself starts PrivacyDialog, so the intent is read from the
		// application's shadow.
		Intent dialogIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(PrivacyDialog.class.getName(), dialogIntent.getComponent().getClassName());
		PrivacyDialog dialog = Robolectric.buildActivity(PrivacyDialog.class, dialogIntent).setup().get();
		dialog.findViewById(R.id.privacy_details_bttn).performClick();
		Intent details = shadowOf(dialog).getNextStartedActivity();
		assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen receives the package name as the intent action, together with MODE 2.
		assertEquals(pkg, details.getAction());
		assertEquals(2, details.getIntExtra("MODE", 0));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void aRemovedAppLeavesEveryListItsNotificationAndTheScore() throws Exception {
		String pkg = "com.example.weather";
		scanOnce();
		int before = app.score;
		// A notice posted under the package's id lets the test see uninstalling cancel it.
		notifications().notify(pkg.hashCode(), new Notification());

		uninstall(pkg);
		assertInNoList(pkg);
		assertNull(shadowOf(notifications()).getNotification(pkg.hashCode()));
		// The score from before the removal moves to previousScore, and a new score is computed
		// without the app.
		assertEquals(before, app.previousScore);
		assertTrue(app.score != before);
	}
}
