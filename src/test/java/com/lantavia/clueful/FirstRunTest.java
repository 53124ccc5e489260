/*
 * Walks through the first launch. MainActivity starts EulaActivity for a result, and the EULA
 * screen records acceptance or declines. The result passed back to MainActivity either starts the
 * scan and the dashboard or closes the app. Each test builds the EULA activity from the captured
 * intent and feeds its result back by hand with receiveResult.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FirstRunTest extends AppTestBase {

	@Test
	public void eulaAcceptRecordsItAndStartsTheScan() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent eulaIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(EulaActivity.class.getName(), eulaIntent.getComponent().getClassName());

		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
		eula.findViewById(R.id.eula_accept).performClick();
		assertTrue(eula.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
		// A fresh preferences instance shows that the acceptance was committed, not just held by
		// the EULA screen.
		CluefulPreferences prefs = new CluefulPreferences();
		prefs.open(app);
		assertTrue(prefs.isEulaAccepted());

		shadowOf(main.get()).receiveResult(eulaIntent, Activity.RESULT_OK, null);
		// The dashboard starts only once the scan begun by the accepted result has finished.
		awaitScan();
		assertEquals(DashboardActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void eulaDeclineClosesTheApp() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent eulaIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
		eula.findViewById(R.id.eula_decline).performClick();

		// Whatever result code decline set is passed back, and MainActivity finishes on it without
		// the acceptance being stored.
		shadowOf(main.get()).receiveResult(eulaIntent, shadowOf(eula).getResultCode(), null);
		assertTrue(main.get().isFinishing());
		CluefulPreferences prefs = new CluefulPreferences();
		prefs.open(app);
		assertEquals(false, prefs.isEulaAccepted());
	}
}
