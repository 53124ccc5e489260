/*
 * Runs AppDetailsActivity under Robolectric against the sample apps and clue server that
 * AppTestBase sets up. It checks the screen for four kinds of app: one with clues, one matched on
 * permissions, one not analysed, and one analysed only by a later scan. Each test runs a first
 * scan, takes an app from its results as app.selectedApp, then builds the activity and waits for
 * the scan that follows. The uninstall and share tests follow the intents the screen starts, on
 * into ScoreIncreasedDlg and the share chooser.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppDetailsTest extends AppTestBase {

	/**
	 * selectedApp is set before the activity is built. item returns null for a package the first
	 * scan did not list.
	 */
	private AppDetailsActivity openDetails(String packageName) throws Exception {
		scanOnce();
		app.selectedApp = item(packageName);
		AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class).setup().get();
		awaitScan(); // onResume refreshes the scan
		return details;
	}

	/**
	 * The cast means the id must name a TextView somewhere inside parent.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void showsCluesAndExpandsTheLongTextWithItsParams() throws Exception {
		AppDetailsActivity details = openDetails("com.example.flashlight");
		LinearLayout clues = (LinearLayout) details.findViewById(R.id.clues_list);
		assertEquals(2, clues.getChildCount());
		View first = clues.getChildAt(0);
		assertEquals("Sends your phone number to ad networks", text(first, R.id.clueText));
		// Clicking a clue row toggles its description: the first click shows it and the second
		// hides it again.
		first.performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.clue_description).getVisibility());
		// The expected long text has the clue's parameters filled in, so it differs from the short
		// title above.
		assertEquals("Sends your phone number and device ID to ads.example.net and track.example.org.",
				text(first, R.id.clue_description));
		first.performClick();
		assertEquals(View.GONE, first.findViewById(R.id.clue_description).getVisibility());

		// getCreatedFromResId tells which drawable resource the header background was inflated
		// from.
		assertEquals(R.drawable.bg_red_header,
				shadowOf(details.findViewById(R.id.appdetails_activity_header).getBackground()).getCreatedFromResId());
		assertEquals(details.getString(R.string.high_privacy_app), text(details.getWindow().getDecorView(), R.id.app_details_app_description));
		assertEquals(details.getString(R.string.dislike), text(details.getWindow().getDecorView(), R.id.appdetails_share));
	}

	@Test
	public void appMatchedOnPermissionsSaysSo() throws Exception {
		AppDetailsActivity details = openDetails("com.example.notes");
		// The argument "3" is passed as a string to the format resource, so the comparison is of
		// the whole formatted text.
		assertEquals(details.getString(R.string.showing_permissions_only, "3"),
				text(details.getWindow().getDecorView(), R.id.app_details_app_description));
	}

	@Test
	public void appNotAnalysedOffersTheAnalyseButton() throws Exception {
		AppDetailsActivity details = openDetails("com.example.solitaire");
		assertEquals(View.VISIBLE, details.findViewById(R.id.appdetails_not_analyzed_layout).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.appdetails_uninstall_layout).getVisibility());
		details.findViewById(R.id.appdetails_analyze_button).performClick();
		// The toast text is the analyze message formatted with the app's title.
		assertEquals(details.getString(R.string.analyze_toast_message, "Solitaire"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAppAnalysedByALaterScanShowsItsBadge() throws Exception {
		// With endpoint.server cleared, Endpoint.getUrl returns null, so the scan run by
		// openDetails works without a server URL. The badge is expected only after
		// ClueServer.start and one more scan.
		System.clearProperty("endpoint.server");
		AppDetailsActivity details = openDetails("com.example.calculator");
		View badge = details.findViewById(R.id.app_details_dot);
		assertEquals(View.GONE, badge.getVisibility());

		ClueServer.start();
		// The activity stays open across this scan, so the badge must change on the existing view
		// rather than on a rebuilt one.
		app.refreshScan();
		awaitScan();
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	@Test
	public void uninstallDropsTheAppRaisesTheScoreAndOffersToShareIt() throws Exception {
		AppDetailsActivity details = openDetails("com.example.flashlight");
		int before = app.score;
		details.findViewById(R.id.appdetails_unistall).performClick();
		// The delete request is started for a result, which is why it is read with
		// getNextStartedActivityForResult.
		Intent uninstall = shadowOf(details).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.flashlight", uninstall.getDataString());

		// uninstall removes the package, sends PACKAGE_REMOVED and waits for the scan that
		// follows, so the lists and score are up to date here.
		uninstall("com.example.flashlight");
		assertInNoList("com.example.flashlight");
		assertTrue(app.score > before);
		// The score dialog is started from the application, not the activity, and its POINTS extra
		// equals the score gained.
		Intent dlgIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(ScoreIncreasedDlg.class.getName(), dlgIntent.getComponent().getClassName());
		assertEquals(app.score - before, dlgIntent.getIntExtra("POINTS", 0));

		// Passing RESULT_OK back for the delete request makes the details screen finish with
		// RESULT_OK itself.
		shadowOf(details).receiveResult(uninstall, Activity.RESULT_OK, null);
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

		// The dialog is built from the captured intent, so it reads the same POINTS value.
		ScoreIncreasedDlg dlg = Robolectric.buildActivity(ScoreIncreasedDlg.class, dlgIntent).setup().get();
		assertEquals(dlg.getString(R.string.score_increased_dlg_message, app.score - before),
				text(dlg.getWindow().getDecorView(), R.id.notif_dlg_text1));
		dlg.findViewById(R.id.notif_dlg_btn_ok).performClick();
		Intent chooser = shadowOf(dlg).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(dlg.getString(R.string.share_score_increase)));
		assertTrue(dlg.isFinishing());
	}

	@Test
	public void shareTextDependsOnTheFirstClue() throws Exception {
		AppDetailsActivity details = openDetails("com.example.flashlight");
		details.findViewById(R.id.appdetails_share).performClick();
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(details.getString(R.string.share_evil_app, "Bright Flashlight")));

		// ShareHelper.share is called directly, with 0 as its first argument, for an app with no
		// clue shown here; its text starts with the inoffensive-app message.
		ShareHelper.share(0, item("com.example.calculator"), details);
		send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(details.getString(R.string.share_inofensive_app, "Calculator Plus")));
	}
}
