/*
 * Draws the privacy dashboard: a score meter made of digit images, a rating badge, and one
 * tappable row per risk category. Scan callbacks arrive through BDApplication's listener list and
 * are queued to DashboardHandler as messages 2 and 1. refreshScore redraws the screen, and its
 * scoreLess flag limits the work to the meter and digits. Row clicks turn the row's CategoryInfo
 * tag into a filter id for the host activity's IntCallback, while onTouch swaps row backgrounds to
 * show the pressed state.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavia.clueful.sdk.CategoryInfo;

import java.util.List;

public class DashboardFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, ScanListener {

	/**
	 * Set to the host activity in onAttach and cleared in onDetach.
	 */
	private IntCallback listener = null;

	private ImageView badge;
	private ViewGroup scoreLayout;
	private TextView privacyDescription;
	private View allAppsView;
	private LinearLayout categoriesLayout;
	View rootView;

	/**
	 * True until the first resume that has data; that resume draws 0 instead of the stored score
	 * and sends message 4 to the handler.
	 */
	boolean firstLoad = true;
	int score = 0;

	/**
	 * Handler that receives updates from the scanning engine.
	 * @see DashboardHandler
	 */
    Handler handler = new DashboardHandler(this);

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails for a host that does not implement IntCallback, and the rethrown
			// exception names the host.
			listener = (IntCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement DashboardListener");
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, since the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.dashboard_fragment, container, false);

		if (rootView != null) {
			badge = (ImageView) rootView.findViewById(R.id.dashboard_badge);
			badge.setOnClickListener(new PsExplainClickListener(this));

			scoreLayout = (ViewGroup) rootView.findViewById(R.id.dashboard_score_layout);

			privacyDescription = (TextView) rootView.findViewById(R.id.dashboard_privacy_description);

			RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.dashboard_ps_explain_layout);
			// The same PsExplainClickListener instance serves the explain panel, its inner layout
			// and its close button.
			layout.setOnClickListener(psExplainClickListener);

			View view = layout.findViewById(R.id.dashboard_ps_explain_linear_layout);
			view.setOnClickListener(psExplainClickListener);

			Button button = (Button) layout.findViewById(R.id.dashboard_close_ps_explain);
			button.setOnClickListener(psExplainClickListener);

			rootView.findViewById(R.id.dashboard_cover).setOnClickListener(new DashboardFragmentClickListener(this));

			categoriesLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_categories_layout);

			allAppsView = rootView.findViewById(R.id.dashboard_all_apps);
			if (allAppsView != null) {
				// Before any scan data the all-apps label shows a count of 0; refreshScore later
				// rewrites it with the scanItems size.
				final int appCount = 0;
				final String stringWithAppCount = String.format(
					BDApplication.instance.getString(R.string.see_all_apps),
					Integer.valueOf(appCount)
				);
				final TextView allAppsLabel = (TextView)allAppsView.
					findViewById(R.id.dashboard_all_apps_button);
				allAppsLabel.setText(stringWithAppCount);
				allAppsView.setOnClickListener(this);
			}
		}

		/* signaling architecture */
		BDApplication.instance.addListener(this);
		return rootView;
	}

	@Override
	public final void onDestroyView() {
		// Undoes the addListener made in onCreateView, so each created view registers once and
		// unregisters once.
		BDApplication.instance.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public final void onDetach() {
		listener = null;
		super.onDetach();
	}

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	@Override
	public final void onResume() {
		// While a refresh is pending, the cover view stays visible and no score is drawn.
		if (!BDApplication.refreshPending) {
			rootView.findViewById(R.id.dashboard_cover).setVisibility(View.GONE);
			int score = BDApplication.instance.score;
			if (firstLoad) {
				firstLoad = false;
				score = 0;
				handler.sendEmptyMessage(4);
			}
			refreshScore(score, false);
		}
		super.onResume();
    }

	/**
	 * The first-load reset that onResume() does inline: the count-up starts again from 0.
	 */
	final void startScoreCount() {
		firstLoad = false;
		score = 0;
	}

	private PsExplainClickListener psExplainClickListener =
			new PsExplainClickListener(this);

	@Override
	public final void onScanStarted() {
		handler.sendEmptyMessage(2);
	}

	@Override
	public final void onScanFinished() {
		handler.sendEmptyMessage(1);
	}

	/**
	 * Does the heavy lifting of updating the entire dashboard screen to reflect
	 * partial or final scan results.
	 * 
	 * @param score score shown by the meter and the digits
	 * @param scoreLess when true only the meter and the digits are updated
	 */
	void refreshScore(int score, boolean scoreLess) {

		// A full refresh rebuilds the category rows, the all-apps label and the badge; scoreLess
		// skips straight to the meter and digits.
		if (!scoreLess) {

			BDApplication app = BDApplication.instance;
			// Rows are removed first so repeated refreshes do not stack duplicate rows.
			categoriesLayout.removeAllViews();

			/* fill up level buttons */
			for (CategoryInfo riskLevel : (List<CategoryInfo>) app.riskLevels) {
				View itemView = LayoutInflater.from(app).inflate(
						R.layout.dashboard_category_row, categoriesLayout, false);
				bindCategoryRow(itemView, riskLevel);
				itemView.setOnClickListener(this);
				itemView.setOnTouchListener(this);
				categoriesLayout.addView(itemView);
			}

			/* patch in the itemcount from the app over the "Show All Apps" */
			if (allAppsView != null) {
				final String stringWithAppCount = String.format(
					BDApplication.instance.getString(R.string.see_all_apps),
					Integer.valueOf(
						app.scanItems.size()
					)
				);
				TextView allAppsLabel = (TextView)allAppsView.
					findViewById(R.id.dashboard_all_apps_button);
				allAppsLabel.setText(stringWithAppCount);
				/* layout "weights" from 100%... */
				int count = app.riskLevels.size();
				if (count > 0) {
					// Each row gets an equal share of the space: with 3 levels, every row gets
					// weight 1/3 ≈ 0.333. Child i lines up with level i because one row per level
					// was just added, and the count > 0 check skips the loop for an empty list.
					float weight = (float)1/count;
					for (int i=0; i<count; i++) {
						// per-widget: width=match_parent, height=wrap_content
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
						categoriesLayout.getChildAt(i).
							setLayoutParams(params);
					}
				}
			} else {
				// When the layout has no dashboard_all_apps view, a row bound to null is appended
				// as the all-apps entry instead, and no weights are set.
				View itemView = LayoutInflater.from(BDApplication.instance).inflate(
						R.layout.dashboard_category_row, categoriesLayout, false);
				bindCategoryRow(itemView, null);
				itemView.setOnClickListener(this);
				itemView.setOnTouchListener(this);
				categoriesLayout.addView(itemView);
			}

			/* privacy score labels below the rating badge */
			if (BDApplication.instance.score < 40) {
				// The badge follows the application's stored score, not the score argument: below
				// 40 is red, 40 to 69 orange, 70 and up green, so 40 shows orange.
				badge.setImageResource(R.drawable.badge_red);
				privacyDescription.setText(R.string.low_score_description);
				privacyDescription.setTextColor(BDApplication.redDotColor);
			} else if (BDApplication.instance.score < 70) {
				badge.setImageResource(R.drawable.badge_orange);
				privacyDescription.setText(R.string.medium_score_description);
				privacyDescription.setTextColor(BDApplication.orangeDotColor);
			} else {
				badge.setImageResource(R.drawable.badge_green);
				privacyDescription.setText(R.string.high_score_description);
				privacyDescription.setTextColor(BDApplication.greenDotColor);
			}
		}

		/* privacy score circle fill-up meter */
		ImageView scoreFill = 
			(ImageView)rootView.findViewById(R.id.dashboard_score_fill);

		// The meter picks one of ten images by tens: 57 falls to loader50, anything below 10 to
		// loader0, and 90 or more to loader90.
		if (score < 10) {
			scoreFill.setImageResource(R.drawable.loader0);
		} else if (score < 20) {
			scoreFill.setImageResource(R.drawable.loader10);
		} else if (score < 30) {
			scoreFill.setImageResource(R.drawable.loader20);
		} else if (score < 40) {
			scoreFill.setImageResource(R.drawable.loader30);
		} else if (score < 50) {
			scoreFill.setImageResource(R.drawable.loader40);
		} else if (score < 60) {
			scoreFill.setImageResource(R.drawable.loader50);
		} else if (score < 70) {
			scoreFill.setImageResource(R.drawable.loader60);
		} else if (score < 80) {
			scoreFill.setImageResource(R.drawable.loader70);
		} else if (score < 90) {
			scoreFill.setImageResource(R.drawable.loader80);
		} else {
			scoreFill.setImageResource(R.drawable.loader90);
		}

		// Old digit images are removed before showScoreDigits appends new ones; otherwise each
		// refresh would add its digits after the previous ones.
		scoreLayout.removeAllViewsInLayout();

		/* the score's digits above the fill-up meter */
		showScoreDigits(score);
	}

	/* adds one digit image per decimal digit, most significant first */
	private void showScoreDigits(int score) {

		// Recursing on score / 10 first emits the higher digits: 57 calls itself with 5, adds n5,
		// then returns and adds n7. A negative remainder matches no case and shows n0.
		if((score / 10) > 0)
			showScoreDigits(score / 10);

		int digit = R.drawable.n0;
		switch (score % 10) {
		case 1:
			digit = R.drawable.n1;
			break;
		case 2:
			digit = R.drawable.n2;
			break;
		case 3:
			digit = R.drawable.n3;
			break;
		case 4:
			digit = R.drawable.n4;
			break;
		case 5:
			digit = R.drawable.n5;
			break;
		case 6:
			digit = R.drawable.n6;
			break;
		case 7:
			digit = R.drawable.n7;
			break;
		case 8:
			digit = R.drawable.n8;
			break;
		case 9:
			digit = R.drawable.n9;
			break;
		default:
			break;
		}

		// Each digit is a new ImageView created on the application context and appended to
		// scoreLayout.
		ImageView img = new ImageView(BDApplication.instance);
		img.setImageResource(digit);
		scoreLayout.addView(img);
	}

	/* binds a category row; a null category makes it the "Show All Apps" row */
	private static void bindCategoryRow(View itemView, CategoryInfo riskLevel) {

		BDApplication app = BDApplication.instance;
		TextView itemText = (TextView)itemView.findViewById(R.id.filter_item_text);

		if (riskLevel != null) {

			int appCount = 0;
			TextView itemCounter = (TextView)itemView.
					findViewById(R.id.filter_header_apps);
			// itemsByLevel is looked up by the level id; a missing entry counts as 0 apps.
			List apps = (List) app.itemsByLevel.get(riskLevel.id);
			if (apps != null)
				appCount = apps.size();

			itemCounter.setText(String.valueOf(appCount));

			// Only a count of exactly 1 uses the singular name; 0 and 2 both use the plural.
			if (appCount != 1)
				itemText.setText(riskLevel.pluralName);
			else
				itemText.setText(riskLevel.singularName);

			// Only the three ids matched here get a colored background and counter; any other id
			// keeps the layout's defaults.
			switch (riskLevel.id) {
				case 2147483646:
					itemView.setBackgroundResource(R.drawable.red_apps_button);
					itemCounter.setTextColor(BDApplication.redDotColor);
					break;
				case 2147483645:
					itemView.setBackgroundResource(R.drawable.orange_apps_button);
					itemCounter.setTextColor(BDApplication.orangeDotColor);
					break;
				case 2147483644:
					itemView.setBackgroundResource(R.drawable.green_apps_button);
					itemCounter.setTextColor(BDApplication.greenDotColor);
					break;
				default:
					break;
			}
			// onClick and onTouch read this tag back; a row bound to null gets no tag here.
			itemView.setTag(riskLevel);
		} else {
			// The all-apps row hides the counter and shows the scanItems count inside its text
			// instead.
			itemView.findViewById(R.id.filter_header_apps).
					setVisibility(View.GONE);
			ImageView itemArrow = (ImageView) itemView.
					findViewById(R.id.filter_item_arrow);
			itemArrow.setImageResource(R.drawable.arrow2);
			itemText.setText(String.format(app.getString(R.string.see_all_apps),
				Integer.valueOf(app.scanItems.size()))
			);
		}
	}

	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		// An untagged view maps to Integer.MAX_VALUE, the no-category filter.
		final int filter = (tag != null) ?
			((CategoryInfo)tag).id : Integer.MAX_VALUE;

		listener.accept(filter);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A detached fragment returns early and leaves the backgrounds unchanged.
		if (isDetached()) return false;

		CategoryInfo riskLvl = (CategoryInfo)view.getTag();
		if (riskLvl != null) {
			// resourceId starts as the row's normal background and is replaced by the pushed
			// variant on down and move, so any other action, such as up or cancel, restores the
			// normal one. For an id outside the three known ones it stays 0 and the background is
			// left alone.
			int resourceId = 0;
			switch (riskLvl.id) {
			case 2147483644:
				resourceId = R.drawable.green_apps_button;
				break;
			case 2147483645:
				resourceId = R.drawable.orange_apps_button;
				break;
			case 2147483646:
				resourceId = R.drawable.red_apps_button;
				break;
			default:
				break;
			}
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_1_DOWN:
			case MotionEvent.ACTION_MOVE:
				switch (riskLvl.id) {
				case 2147483644:
					resourceId = R.drawable.green_apps_button_pushed;
					break;
				case 2147483645:
					resourceId = R.drawable.orange_apps_button_pushed;
					break;
				case 2147483646:
					resourceId = R.drawable.red_apps_button_pushed;
					break;
				default:
					break;
				}
				break;
			}
			if (resourceId != 0)
				view.setBackgroundResource(resourceId);
		} else {
			// The all-apps row gets no background swap: it greys the text and switches the arrow
			// image while pressed, and restores both on any other action.
			TextView txt = (TextView) view.findViewById(R.id.filter_item_text);
			ImageView arrow = (ImageView) view.findViewById(R.id.filter_item_arrow);

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_1_DOWN:
			case MotionEvent.ACTION_MOVE:
				txt.setTextColor(getResources().getColor(R.color.text_grey));
				arrow.setImageResource(R.drawable.arrow2_active);
				break;
			default:
				txt.setTextColor(getResources().getColor(R.color.text_light));
				arrow.setImageResource(R.drawable.arrow2);
			}
		}
		// Returning false leaves the event unconsumed, so the click listener still receives the
		// tap.
		return false;
	}
}
