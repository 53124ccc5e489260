/*
 * Runs whole scans from MainActivity or the application against the local clue server and checks
 * how they end: the offline and server-down error screens, the retry button, a rescan when
 * connectivity returns, and a second start that opens the dashboard at once from stored clues. The
 * endpoint.server system property decides which server a scan reaches, and clearing it leaves the
 * scan without one.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ScanTest extends AppTestBase {

	/**
	 * Accepts the EULA first so MainActivity goes straight to scanning, then waits for that scan
	 * to finish.
	 */
	private MainActivity startAfterEula() throws Exception {
		acceptEula();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitScan();
		return main;
	}

	private static String errorText(MainActivity main) {
		return ((TextView) main.findViewById(R.id.main_error_text)).getText().toString();
	}

	@Test
	public void withNoNetworkTheStartScreenOffersRetryWhichScansAgain() throws Exception {
		System.clearProperty("endpoint.server");
		MainActivity main = startAfterEula();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_error_layout).getVisibility());
		assertEquals(main.getString(R.string.connect_internet), errorText(main));
		assertEquals(4, item("com.example.calculator").state); // no clue matched offline

		ClueServer.start();
		// Retry hides the error at once and starts a new scan, which now reaches the server and
		// ends on the dashboard.
		main.findViewById(R.id.main_retry_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.main_error_layout).getVisibility());
		awaitScan();
		assertEquals(DashboardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, item("com.example.calculator").state);
	}

	@Test
	public void aServerErrorShowsTheServerMessage() throws Exception {
		// Pointing the endpoint at the /down path makes the server answer with an error, so the
		// message is server_down and no dashboard opens.
		System.setProperty("endpoint.server", ClueServer.start() + "/down");
		MainActivity main = startAfterEula();
		assertEquals(main.getString(R.string.server_down), errorText(main));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aScanThatEndsOfflineScansAgainWhenTheNetworkIsBack() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the scan ends offline and leaves a connectivity receiver
		// registered.
		shadowOf(cm).setActiveNetworkInfo(null);
		System.clearProperty("endpoint.server");
		scanOnce();
		assertNotNull(BDApplication.connectivityReceiver);

		ClueServer.start();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// The connectivity broadcast starts the rescan, and afterwards no receiver is left for
		// that action.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitScan();
		assertEquals(2, item("com.example.flashlight").state);
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
	}

	@Test
	public void aSecondStartOpensTheDashboardAtOnceWithTheCluesOfTheDatabase() throws Exception {
		scanOnce();
		// The new process starts with the database that the first scan filled.
		newProcess();
		System.clearProperty("endpoint.server");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dashboard starts before any scan finishes, and MainActivity closes.
		assertEquals(DashboardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		awaitScan(); // the refresh behind it, with the server out of reach
		assertEquals(2, item("com.example.flashlight").state);
		// This title comes from the clue stored in the database, because the refresh cannot reach
		// a server.
		assertEquals("Sends your phone number to ad networks", item("com.example.flashlight").clues[0].shortTitle);
	}
}
