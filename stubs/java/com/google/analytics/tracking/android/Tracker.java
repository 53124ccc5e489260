// Stand-in for Google Analytics v2's Tracker: events are only written to the debug log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d("Tracker", "event " + category + "/" + action + "/" + label + "/" + value);
	}
}
