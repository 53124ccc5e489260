/*
 * Checks the app list screens under Robolectric. It covers FilterDialog's rows and the choice it
 * returns, and how DashboardActivity passes that choice to AppsActivity as APPS_FILTER. It also
 * covers the rows of a filtered list and their click into details, the unfiltered list, and the
 * two-pane layout on a large screen. openApps runs one scan first and builds AppsActivity from an
 * intent carrying the filter value. row lays the ListView out by hand so that its child views
 * exist to inspect.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavia.clueful.sdk.CategoryInfo;
import com.lantavia.clueful.sdk.ClueDetails;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class AppListTest extends AppTestBase {

	private AppsActivity openApps(int filter) throws Exception {
		scanOnce();
		Intent intent = new Intent(app, AppsActivity.class).putExtra("APPS_FILTER", filter);
		// visible() attaches the activity's window, which the list needs before row can lay it
		// out.
		return Robolectric.buildActivity(AppsActivity.class, intent).setup().visible().get();
	}

	/**
	 * A ListView creates child views only on measure and layout. The 4000-pixel height leaves room
	 * for every row, so child index equals list position here.
	 */
	private static View row(AppsActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.apps_list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position);
	}

	@Test
	public void filterDialogListsCategoriesAndReturnsTheChoice() throws Exception {
		scanOnce();
		FilterDialog dialog = Robolectric.buildActivity(FilterDialog.class).setup().get();
		LinearLayout list = (LinearLayout) dialog.findViewById(R.id.filter_dialog_list);
		List<CategoryInfo> categories = app.getCategories();
		// One row per category plus a final show-all row; with three categories the dialog holds
		// four children.
		assertEquals(categories.size() + 1, list.getChildCount());
		CategoryInfo personal = categories.get(1);
		// itemsByLevel is keyed by category id, so this gives the app count the row should show.
		List apps = (List) app.itemsByLevel.get(personal.id);
		TextView text = (TextView) list.getChildAt(1).findViewById(R.id.filter_dialog_item_text);
		assertEquals(personal.pluralName + " (" + dialog.getString(R.string.apps_no, apps.size()) + ")",
				text.getText().toString());
		TextView all = (TextView) list.getChildAt(categories.size()).findViewById(R.id.filter_dialog_item_text);
		assertEquals(dialog.getString(R.string.show_all_apps), all.getText().toString());

		// Clicking a category row finishes the dialog with RESULT_OK and that category's id in the
		// FILTER extra.
		list.getChildAt(1).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals(personal.id, result.getIntExtra("FILTER", 0));

		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.header_filter).performClick();
		Intent request = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		// The dialog's result is fed back into DashboardActivity, which must open AppsActivity
		// with the same id as APPS_FILTER.
		shadowOf(dashboard).receiveResult(request, Activity.RESULT_OK, result);
		Intent apps2 = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(AppsActivity.class.getName(), apps2.getComponent().getClassName());
		assertEquals(personal.id, apps2.getIntExtra("APPS_FILTER", 0));
	}

	@Test
	public void highRiskListShowsRowsAndOpensDetails() throws Exception {
		// This filter value, passed as it stands, leaves only the flashlight app in the list.
		AppsActivity activity = openApps(2147483646);
		List apps = activity.appsFragment.getApps();
		assertEquals(1, apps.size());
		ClueDetails flashlight = (ClueDetails) apps.get(0);
		assertEquals("com.example.flashlight", flashlight.packageName);
		assertEquals(R.drawable.bg_red_header,
				shadowOf(activity.findViewById(R.id.apps_activity_header).getBackground()).getCreatedFromResId());

		View row = row(activity, 0);
		assertEquals("Bright Flashlight", ((TextView) row.findViewById(R.id.app_row_name)).getText().toString());
		// The row shows the first clue's short title and then x_more formatted with the remaining
		// clue count. The flashlight has two clues (see AppDetailsTest), so the count is 1.
		assertEquals(flashlight.clues[0].shortTitle + " " + activity.getString(R.string.x_more, 1),
				((TextView) row.findViewById(R.id.app_row_clue_desc)).getText().toString());
		assertEquals(R.drawable.dot_red,
				shadowOf(((ImageView) row.findViewById(R.id.app_row_dot)).getDrawable()).getCreatedFromResId());

		ListView list = (ListView) activity.findViewById(R.id.apps_list);
		// A row click opens details for a result and stores that very ClueDetails object in
		// app.selectedApp.
		list.performItemClick(row, 0, 0);
		assertEquals(AppDetailsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertSame(flashlight, app.selectedApp);
	}

	@Test
	public void allAppsListHasEveryScannedApp() throws Exception {
		// With Integer.MAX_VALUE as the filter, the list holds as many apps as the scan found, no
		// filter header is shown and the header is the unknown-level background.
		AppsActivity activity = openApps(Integer.MAX_VALUE);
		assertEquals(app.scanItems.size(), activity.appsFragment.getApps().size());
		assertEquals(View.GONE, activity.findViewById(R.id.filter_header).getVisibility());
		assertEquals(R.drawable.bg_unknown_header,
				shadowOf(activity.findViewById(R.id.apps_activity_header).getBackground()).getCreatedFromResId());
	}

	/**
	 * The large qualifier gives a LARGE screen layout size, for which DeviceUtils.isTablet returns
	 * true.
	 */
	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsDetailsBesideTheListAndSelectsTheNeighbourAfterUninstall() throws Exception {
		AppsActivity activity = openApps(2147483645);
		// On a large screen the details pane exists beside the list and starts on the first app.
		assertNotNull(activity.detailsFragment);
		List apps = activity.appsFragment.getApps();
		assertTrue(apps.size() >= 2);
		assertSame(apps.get(0), activity.getAppInfo());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header_details).getVisibility());

		ClueDetails second = (ClueDetails) apps.get(1);
		// selectApp must update the details pane, the list's selection and the header name
		// together.
		activity.selectApp(second);
		assertSame(second, activity.getAppInfo());
		assertSame(second, activity.appsFragment.selectedApp);
		assertEquals(second.title, ((TextView) activity.findViewById(R.id.header_app_name)).getText().toString());

		// The uninstall button sits in the details pane of the same activity, so the result comes
		// back to AppsActivity.
		activity.findViewById(R.id.appdetails_unistall).performClick();
		Intent uninstall = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + second.packageName, uninstall.getDataString());
		shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
		// the next app down, or the one above when the last was removed
		Object expected = apps.size() > 2 ? apps.get(2) : apps.get(0);
		// apps was captured before the uninstall, so its indices follow the old order: with A, B,
		// C and B removed, C is expected.
		assertSame(expected, activity.getAppInfo());
	}
}
