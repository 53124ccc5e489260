/*
 * Checks that CluefulPreferences holds setter values until commit, that separate instances opened
 * on the same context share the committed values, and that an unopened instance ignores writes and
 * returns defaults.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CluefulPreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private CluefulPreferences opened() {
		CluefulPreferences prefs = new CluefulPreferences();
		prefs.open(context);
		return prefs;
	}

	@Test
	public void valuesPersistOnlyAfterCommit() {
		CluefulPreferences writer = opened();
		writer.setUpdateVersion(7);
		writer.setEulaAccepted();
		writer.setEolNotificationShown();
		CluefulPreferences reader = opened();
		// The reader was opened before the commit, yet it sees the new values afterwards.
		assertEquals(0, reader.getUpdateVersion());
		assertFalse(reader.isEulaAccepted());
		assertFalse(reader.isEolNotificationShown());

		writer.commit();
		assertEquals(7, reader.getUpdateVersion());
		assertTrue(reader.isEulaAccepted());
		assertTrue(reader.isEolNotificationShown());
	}

	@Test
	public void beforeOpenGettersGiveDefaultsAndSettersDoNothing() {
		CluefulPreferences unopened = new CluefulPreferences();
		unopened.setUpdateVersion(9);
		unopened.setEulaAccepted();
		unopened.commit();
		assertEquals(0, unopened.getUpdateVersion());
		assertFalse(unopened.isEulaAccepted());
		// A commit on an unopened instance writes nothing, because a freshly opened instance still
		// reads 0.
		assertEquals(0, opened().getUpdateVersion());
	}
}
