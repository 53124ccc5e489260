/*
 * Opens DashboardActivity after a finished scan and checks how it renders app.score and the risk
 * levels, how its explanation panel and update banner react, and which screens its buttons and
 * menu key start. openDashboard runs a scan, builds the activity and waits for the refresh that
 * onResume starts. It then advances the main looper clock so the score count-up has settled before
 * any view is read.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardTest extends AppTestBase {

	private DashboardActivity openDashboard() throws Exception {
		scanOnce();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		awaitScan(); // onResume refreshes the scan
		// Five seconds of looper time let the shown score reach app.score before the digits and
		// the fill are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // score count-up
		return dashboard;
	}

	private static int drawableOf(ImageView view) {
		// Returns the resource id the view's drawable was created from, so images can be compared
		// with R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsScoreRiskRowsAndAllApps() throws Exception {
		DashboardActivity dashboard = openDashboard();
		int score = app.score;
		assertTrue(score > 0 && score < 100);

		ViewGroup digits = (ViewGroup) dashboard.findViewById(R.id.dashboard_score_layout);
		// There is one image child per digit: a score of 57 gives two children, and the last one
		// shows n7.
		assertEquals(String.valueOf(score).length(), digits.getChildCount());
		int[] digitIds = { R.drawable.n0, R.drawable.n1, R.drawable.n2, R.drawable.n3, R.drawable.n4,
				R.drawable.n5, R.drawable.n6, R.drawable.n7, R.drawable.n8, R.drawable.n9 };
		assertEquals(digitIds[score % 10], drawableOf((ImageView) digits.getChildAt(digits.getChildCount() - 1)));
		int[] loaders = { R.drawable.loader0, R.drawable.loader10, R.drawable.loader20, R.drawable.loader30,
				R.drawable.loader40, R.drawable.loader50, R.drawable.loader60, R.drawable.loader70,
				R.drawable.loader80, R.drawable.loader90 };
		// The fill image steps by tens: a score of 57 picks loaders[5], which is loader50.
		assertEquals(loaders[score / 10], drawableOf((ImageView) dashboard.findViewById(R.id.dashboard_score_fill)));
		// The badge and the description share the same thresholds: below 40 is red and low, 40 to
		// 69 is orange and medium, 70 and up is green and high.
		int badge = score < 40 ? R.drawable.badge_red : score < 70 ? R.drawable.badge_orange : R.drawable.badge_green;
		assertEquals(badge, drawableOf((ImageView) dashboard.findViewById(R.id.dashboard_badge)));
		int description = score < 40 ? R.string.low_score_description
				: score < 70 ? R.string.medium_score_description : R.string.high_score_description;
		assertEquals(dashboard.getString(description),
				((TextView) dashboard.findViewById(R.id.dashboard_privacy_description)).getText().toString());

		LinearLayout rows = (LinearLayout) dashboard.findViewById(R.id.dashboard_categories_layout);
		// The rows follow the order high, medium, low, and each shows its list size, or 0 when the
		// level has no list.
		assertEquals(3, rows.getChildCount());
		int[] levels = { 2147483646, 2147483645, 2147483644 };
		for (int i = 0; i < 3; i++) {
			List level = (List) app.itemsByLevel.get(levels[i]);
			TextView count = (TextView) rows.getChildAt(i).findViewById(R.id.filter_header_apps);
			assertEquals(String.valueOf(level == null ? 0 : level.size()), count.getText().toString());
		}
		TextView allApps = (TextView) dashboard.findViewById(R.id.dashboard_all_apps_button);
		assertEquals(dashboard.getString(R.string.see_all_apps, app.scanItems.size()), allApps.getText().toString());
		assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_cover).getVisibility());

		// The first row opens the app list filtered to the high-risk level id.
		rows.getChildAt(0).performClick();
		Intent apps = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(AppsActivity.class.getName(), apps.getComponent().getClassName());
		assertEquals(2147483646, apps.getIntExtra("APPS_FILTER", 0));
	}

	@Test
	public void badgeAndPanelToggleTheExplanation() throws Exception {
		DashboardActivity dashboard = openDashboard();
		View panel = dashboard.findViewById(R.id.dashboard_ps_explain_layout);
		dashboard.findViewById(R.id.dashboard_badge).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		dashboard.findViewById(R.id.dashboard_close_ps_explain).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		dashboard.findViewById(R.id.dashboard_badge).performClick();
		// A click on the panel itself also hides it, just as the close button does.
		panel.performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void updateBannerWaitsWhileTheScanRuns() throws Exception {
		DashboardActivity dashboard = openDashboard();
		View banner = dashboard.findViewById(R.id.dashboard_update_layout);
		assertEquals(View.GONE, banner.getVisibility());
		app.onUpdateStarted(); // the engine starts a pass
		// Idling the main looper lets the posted banner change run before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(dashboard.getString(R.string.cloud_wait),
				((TextView) banner.findViewById(R.id.update_message)).getText().toString());
	}

	@Test
	public void headerButtonsEolRowAndMenuKeyOpenTheirScreens() throws Exception {
		DashboardActivity dashboard = openDashboard();
		dashboard.findViewById(R.id.header_filter).performClick();
		// The filter button starts FilterDialog for a result, unlike the other buttons.
		assertEquals(FilterDialog.class.getName(),
				shadowOf(dashboard).getNextStartedActivityForResult().intent.getComponent().getClassName());
		dashboard.findViewById(R.id.header_menu).performClick();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		dashboard.findViewById(R.id.eol_header).performClick();
		assertEquals(EOLActivity.class.getName(),
				shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		// The hardware menu key leads to the same settings screen as the header menu button.
		dashboard.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}
}
