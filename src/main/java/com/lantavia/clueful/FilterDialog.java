/*
 * Builds a popup list with one row per risk category plus a final show-all row. Each row is tagged
 * with an Integer filter id, and clicks go to a shared FilterOptionListener. The result is preset
 * to RESULT_CANCELED, so leaving without a choice reports cancellation.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavia.clueful.sdk.CategoryInfo;

import java.util.List;

/**
 * Risk category chooser with popup dialog.
 * Has a listener FilterOptionListener() listener
 * to assist the caller.
 */
public class FilterDialog extends Activity {

	private View.OnClickListener itemClickListener = new FilterOptionListener(this); 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because requesting a window feature after content
		// is added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		List<CategoryInfo> riskLevels =
			BDApplication.instance.getCategories();
		final String appCountStringFormat = getString(R.string.apps_no);

		setContentView(R.layout.filter_dialog);
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout filters = (LinearLayout) findViewById(R.id.filter_dialog_list);

		if (riskLevels != null) {
			for (int riskLevelId = 0, totalLevelsCount = riskLevels.size();
					riskLevelId < totalLevelsCount;
					riskLevelId++) {
				CategoryInfo riskLevel = riskLevels.get(riskLevelId);
				View itemView = inflater.inflate(R.layout.filter_dialog_item, filters, false);
				TextView itemText = (TextView) itemView.findViewById(R.id.filter_dialog_item_text);
				final List appsById = (List) BDApplication.instance.itemsByLevel.get(riskLevel.id);
				final int appCount = (appsById != null) ?
					appsById.size() : 0;
				// Counts other than 1 use the apps_no format, so 3 apps give the plural name with
				// the formatted 3 in parentheses; exactly 1 still uses the plural name, with a
				// literal 1 and the app string.
				if (appCount != 1) {
					itemText.setText(riskLevel.pluralName + " (" +
						String.format(appCountStringFormat, Integer.valueOf(appCount)) + ")"
					);
				} else {
					itemText.setText(riskLevel.pluralName + " (1 " + getString(R.string.app) + ")");
				}
				itemView.setTag(Integer.valueOf(
					riskLevel.id)
				);
				// Categories with no apps get no click listener, so tapping them does nothing.
				if (appCount > 0) {
					itemView.setOnClickListener(itemClickListener);
				}
				filters.addView(itemView);
			}
		}

		View itemView = inflater.inflate(R.layout.filter_dialog_item, filters, false);
		TextView itemText = (TextView) itemView.findViewById(R.id.filter_dialog_item_text);
		View separator = itemView.findViewById(R.id.filter_dialog_item_separator);
		separator.setVisibility(View.INVISIBLE);
		itemText.setText(R.string.show_all_apps);
		// Integer.MAX_VALUE marks the show-all row, the same value the dashboard uses for no
		// category.
		itemView.setTag(Integer.valueOf(
			Integer.MAX_VALUE)
		);
		itemView.setOnClickListener(itemClickListener);
		filters.addView(itemView);

		setResult(RESULT_CANCELED);
	}
}
