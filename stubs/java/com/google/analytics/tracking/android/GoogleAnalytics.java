// Stand-in for Google Analytics v2's GoogleAnalytics: hands out one Tracker that sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	private final Tracker tracker = new Tracker();

	private GoogleAnalytics() {
	}

	/**
	 * Ignores the context, which the real GoogleAnalytics uses to set itself up.
	 */
	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public Tracker getDefaultTracker() {
		return tracker;
	}
}
