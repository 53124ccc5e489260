/*
 * Renders the controller's current app as a list of clue rows coloured by weight, plus an app
 * header with a badge, a description and action buttons. It then reports a header level back to
 * the hosting DetailsController. The host must implement that interface, which onAttach enforces.
 * Detaching clears the controller, which turns bindAppInfo into a no-op. The fragment listens for
 * scans between view creation and view destruction, forwarding start and finish as messages 2 and
 * 1 to its handler, and tapping a row toggles its description.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bd.android.shared.LicenseException;
import com.lantavia.clueful.sdk.AppClueInfo;
import com.lantavia.clueful.sdk.ClueDetails;
import com.lantavia.clueful.sdk.CluefulSdk;

public class AppDetailsFragment extends Fragment implements View.OnClickListener, ScanListener {

	private LinearLayout cluesList;

	/**
	 * Copied from the controller in onActivityCreated. It decides whether the name, icon and badge
	 * are filled in.
	 */
	boolean showAppName;
	private Button uninstallButton;

	/**
	 * Set by bindAppInfo: -1 for an unanalyzed app with no low-weight clue, 0 green, 1 orange, 2
	 * half orange, 3 red.
	 */
	private int headerLevel;

	View rootView;

	DetailsController listener;

	Handler handler = new AppDetailsFragmentHandler(this);

	/**
	 * Checked by exact match, and only for analyzed apps (state 2 or 3). A match replaces the
	 * privacy rating text with a description built from the app title.
	 */
	private static final String[] TRUSTED_PACKAGES = { "com.lantavia.security", "com.is3.security",
			"com.mobilefactory.security", "com.securitycoverage.security", "com.securitycoverage.androidsecurity",
			"com.sourcenext.androidsecurity", "com.stopzilla.security", "com.stopzilla.securitytrial",
			"com.sunbridge.security", "com.techzilla.security" };

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (DetailsController) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity named, so a host lacking the interface fails as soon as
			// it attaches.
			throw new ClassCastException(activity.toString() + " must implement AppDetailsFragmentListener");
		}

		// The instance survives activity recreation, so fields such as headerLevel carry over,
		// while listener is rebound to each new activity here.
		setRetainInstance(true);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Paired with removeListener in onDestroyView, so a retained fragment registers again each
		// time its view is rebuilt.
		BDApplication.instance.addListener(this);

		rootView = inflater.inflate(R.layout.appdetails_fragment, container, false);

		cluesList = (LinearLayout) rootView.findViewById(R.id.clues_list);

		uninstallButton = (Button) rootView.findViewById(R.id.appdetails_unistall);
		uninstallButton.setOnClickListener(new AppDetailsUninstallListener(this));

		rootView.findViewById(R.id.appdetails_cover).setOnClickListener(new AppDetailsNoopListener(this));

		Button share = (Button) rootView.findViewById(R.id.appdetails_share);
		share.setOnClickListener(new AppDetailsShareListener(this));

		Button analyze = (Button) rootView.findViewById(R.id.appdetails_not_analyzed_layout).findViewById(
				R.id.appdetails_analyze_button);
		analyze.setOnClickListener(new AppDetailsAnalyzeListener(this));

		return rootView;

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		showAppName = listener.showsAppName();

		if (!showAppName)
			rootView.findViewById(R.id.appdetails_appname_layout).setVisibility(View.GONE);

		bindAppInfo(showAppName);
	}

	@Override
	public final void onResume() {

		// The cover view stays up while a refresh is pending and is hidden only when none is.
		if (!BDApplication.refreshPending)
			rootView.findViewById(R.id.appdetails_cover).setVisibility(View.GONE);

		super.onResume();
	}

	@Override
	public final void onDestroyView() {
		BDApplication.instance.removeListener(this);
		super.onDestroyView();
		System.gc();
	}

	@Override
	public final void onDetach() {
		listener = null;
		super.onDetach();
	}

	public final int getHeaderLevel() {
		return headerLevel;
	}

	/**
	 * Does nothing without a controller and hides the view when there is no app. Otherwise it
	 * rebuilds every row, sets the header and reports headerLevel. For example, with weights
	 * {5000, 8000}, row 0 is orange and sets level 1. Row 1 is red, but only index 0 sets a
	 * coloured level, so the level stays 1 and the badge is orange.
	 */
	protected final void bindAppInfo(boolean showAppName) {
		if (listener != null) {
			ClueDetails appInfo = listener.getAppInfo();

			if (appInfo == null)
				rootView.setVisibility(View.INVISIBLE);
			else {
				// -1 until analyzed; the first clue decides the level (3 red, 1 orange, 2 half orange)
				if (appInfo.state == 2 || appInfo.state == 3)
					headerLevel = 0;
				else
					headerLevel = -1;

				// cleanup the clues list
				cluesList.removeAllViews();

				LayoutInflater inflater = LayoutInflater.from(BDApplication.instance);

				int badge = -1;

				if (appInfo.clues != null) {
					for (int i = 0; i < appInfo.clues.length; i++) {
						AppClueInfo clue = appInfo.clues[i];

						if (clue == null)
							continue;

						View row = inflater.inflate(R.layout.clueslistrow, cluesList, false);

						int statusIcon = R.drawable.dot_green;

						// Thresholds: above 7000 is red, 3800 to 7000 is orange, 2001 to 3799 is
						// half orange, and 2000 or less is green. So 3800 is orange and 3799 is
						// half orange. A null clue at index 0 means no coloured level is set at
						// all.
						if (clue.weight > 7000) {
							statusIcon = R.drawable.dot_red;
							if (i == 0) {
								headerLevel = 3;
							}
						} else if (clue.weight > 3799) {
							statusIcon = R.drawable.dot_orange;
							if (i == 0) {
								headerLevel = 1;
							}
						} else if (clue.weight > 2000) {
							statusIcon = R.drawable.dot_half_orange;
							if (i == 0) {
								headerLevel = 2;
							}
						} else {
							// A green clue only lifts an unanalyzed -1 to 0; it never lowers a
							// coloured level.
							if (headerLevel == -1) {
								headerLevel = 0;
							}
						}

						// The clue's own icon takes precedence in the row, but the status dot
						// still feeds the badge.
						Drawable pkgIcon = clue.icon;

						ImageView iconView = (ImageView) row.findViewById(R.id.clueIcon);
						if (pkgIcon != null) {
							iconView.setImageDrawable(pkgIcon);
						} else {
							iconView.setImageResource(statusIcon);
						}

						TextView txt = (TextView) row.findViewById(R.id.clueText);
						txt.setText(clue.shortTitle);
						txt = (TextView) row.findViewById(R.id.clue_description);
						txt.setText(clue.longTitle);

						row.setOnClickListener(this);

						cluesList.addView(row);

						// The badge is the dot of the first row actually shown, which is the first
						// non-null clue, so it can differ from the level. With {null, 9000}, the
						// badge is red but the level keeps its starting value. A badge of -1 means
						// no row was shown.
						if (badge == -1)
							badge = statusIcon;
					}
				}

				View appHeader = rootView.findViewById(R.id.appdetails_app_header_layout);
				View uninstallLayout = appHeader.findViewById(R.id.appdetails_uninstall_layout);
				View notAnalyzedLayout = appHeader.findViewById(R.id.appdetails_not_analyzed_layout);

				ImageView badgeView = (ImageView) appHeader.findViewById(R.id.app_details_dot);
				TextView descriptionView = (TextView) appHeader.findViewById(R.id.app_details_app_description);

				if (appInfo.state == 2 || appInfo.state == 3) {
					badgeView.setVisibility(View.VISIBLE);
					descriptionView.setVisibility(View.VISIBLE);
					uninstallLayout.setVisibility(View.VISIBLE);
					notAnalyzedLayout.setVisibility(View.GONE);

					boolean isTrustedApp = false;
					for (int i = 0; i < TRUSTED_PACKAGES.length; i++) {
						if (appInfo.packageName.equals(TRUSTED_PACKAGES[i])) {
							isTrustedApp = true;
							break;
						}
					}

					if (isTrustedApp)
						descriptionView.setText(String.format(getString(R.string.trusted_app_desc), appInfo.title));
					else {
						// State 3 shows the permissions-only text with the version code. State 2
						// picks the text by badge, where both orange dots give the medium text and
						// a badge of -1 falls through to the low text.
						if (appInfo.state == 3)
							descriptionView.setText(String.format(getString(R.string.showing_permissions_only), appInfo.versionCode));
						else {
							switch (badge) {
							case R.drawable.dot_green:
								descriptionView.setText(R.string.low_privacy_app);
								break;
							case R.drawable.dot_half_orange:
								descriptionView.setText(R.string.medium_privacy_app);
								break;
							case R.drawable.dot_orange:
								descriptionView.setText(R.string.medium_privacy_app);
								break;
							case R.drawable.dot_red:
								descriptionView.setText(R.string.high_privacy_app);
								break;
							default:
								descriptionView.setText(R.string.low_privacy_app);
							}
						}
					}

					Button shareButton = (Button) uninstallLayout.findViewById(R.id.appdetails_share);
					// Levels 3 and 1 give the dislike label; half orange (2), green and -1 give
					// like.
					if (headerLevel == 3 || headerLevel == 1)
						shareButton.setText(R.string.dislike);
					else
						shareButton.setText(R.string.like);
				} else {
					badgeView.setVisibility(View.GONE);
					uninstallLayout.setVisibility(View.GONE);
					notAnalyzedLayout.setVisibility(View.VISIBLE);
					descriptionView.setVisibility(View.GONE);

					TextView notAnalyzedText = (TextView) notAnalyzedLayout
							.findViewById(R.id.appdetails_not_analyzed_text);
					notAnalyzedText.setText(String.format(getString(R.string.app_not_analyzed),
							appInfo.versionCode));
				}

				if (showAppName) {
					TextView name = (TextView) appHeader.findViewById(R.id.app_details_name);
					name.setText(appInfo.title);

					CluefulSdk sdk = CluefulSdk.getInstance();
					Drawable appIcon = null;

					// A LicenseException leaves appIcon null, so the header icon is left
					// unchanged.
					try {
						appIcon = sdk.getIcon(appInfo);
					} catch (LicenseException e1) {
					}

					if (appIcon != null) {
						ImageView iconView = (ImageView) appHeader.findViewById(R.id.app_details_icon);
						iconView.setImageDrawable(appIcon);
					}

					// The badge is visible only when the analyzed branch above made it so. With no
					// rows shown, it falls back to the green dot.
					if (badgeView.getVisibility() == View.VISIBLE) {
						if (badge == -1)
							badge = R.drawable.dot_green;
						badgeView.setVisibility(View.VISIBLE);
						badgeView.setImageResource(badge);
					}
				} else {
					appHeader.findViewById(R.id.appdetails_appname_layout).setVisibility(View.GONE);
					appHeader.setBackgroundResource(R.color.badge_background);
				}

				appHeader.requestLayout();

				rootView.setVisibility(View.VISIBLE);

				// Called on every bind with an app, including with -1, which the host turns into
				// the unknown header.
				listener.showHeaderLevel(headerLevel);
			}
		}
	}

	@Override
	public final void onScanStarted() {
		handler.sendEmptyMessage(2);
	}

	@Override
	public final void onScanFinished() {
		handler.sendEmptyMessage(1);
	}

	/**
	 * A row's description visibility is its expanded state. Each tap flips it and swaps the expand
	 * icon and background to match.
	 */
	@Override
	public void onClick(View v) {
		ImageView icon = (ImageView) v.findViewById(R.id.clue_expand_icon);
		View description = v.findViewById(R.id.clue_description);

		if (description.getVisibility() == View.GONE) {
			icon.setImageResource(R.drawable.less_icon);
			description.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.bg_clue_desc);
		} else {
			icon.setImageResource(R.drawable.more_icon);
			description.setVisibility(View.GONE);
			v.setBackgroundResource(R.drawable.bg_clue);
		}
	}
}
