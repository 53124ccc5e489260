/*
 * Lists either all scan items or the items of one risk level, chosen by the host's filter. The
 * host must implement AppListListener, which onAttach enforces. refreshList rebuilds apps from
 * BDApplication, passes it to listener.setApps and notifies the adapter. The adapter fills each
 * row through bindAppRow. Scan start and finish, received while registered with BDApplication, are
 * posted to handler as messages 2 and 1.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bd.android.shared.LicenseException;
import com.lantavia.clueful.sdk.CategoryInfo;
import com.lantavia.clueful.sdk.AppClueInfo;
import com.lantavia.clueful.sdk.ClueDetails;
import com.lantavia.clueful.sdk.CluefulSdk;

import java.util.ArrayList;
import java.util.List;

public class AppsFragment extends Fragment implements AdapterView.OnItemClickListener, ScanListener {

	/**
	 * Copied from the listener in refreshList; bindAppRow uses it to choose which clue text to
	 * show.
	 */
	int filter;
	View rootView;
	AppListListener listener = null;
	/**
	 * Refilled in place, and the same list object goes to listener.setApps, so AppsActivity's
	 * getApps sees this list.
	 */
	List apps = new ArrayList();
	/**
	 * Compared by identity in bindAppRow to highlight the selected row.
	 */
	ClueDetails selectedApp = null;
	Handler handler = new AppsFragmentHandler(this);
	/**
	 * Format string from R.string.x_more, loaded in onAttach and used with one integer argument.
	 */
	String appsCountFormat;
	
	private View.OnClickListener shareClickListener = new AppsFragmentShareClickListener(this); 
	private View.OnClickListener uninstallClickListener = new AppsFragmentUninstallClickListener(this); 
	private ListView listView;
	private AppsListAdapter adapter;

	/*
	 * Fills a list row with the app at the given position.
	 */
	static void bindAppRow(AppsFragment fragment, View rowView, int position) {
		// position indexes fragment.apps, which must still be non-null.
		ClueDetails app = (ClueDetails) fragment.apps.get(position);
		TextView nameView = (TextView) rowView.findViewById(R.id.app_row_name);
		TextView clueView = (TextView) rowView.findViewById(R.id.app_row_clue_desc);
		nameView.setText(app.title);
		clueView.setVisibility(View.VISIBLE);
		Resources resources = BDApplication.instance.getResources();
		ImageView dotView = (ImageView) rowView.findViewById(R.id.app_row_dot);
		AppClueInfo firstClue = null;
		// State 1 means querying; clue text and the dot are shown only for states 2 and 3.
		if (app.state == 1) {
			clueView.setText(R.string.querying);
			dotView.setVisibility(View.GONE);
		} else if (app.state != 2 && app.state != 3) {
			clueView.setText(R.string.notanalyzed);
			dotView.setVisibility(View.GONE);
		} else {
			int dotResource;
			if (app.clues != null && app.clues.length != 0) {
				int clueCount = 0;
				String clueText = null;
				for (int i = 0; i < app.clues.length; i++) {
					AppClueInfo clue = app.clues[i];
					// A null element leaves firstClue null, so this ends as the first non-null
					// clue.
					if (firstClue == null) {
						firstClue = clue;
					}
					if (clue != null) {
						clueCount++;
						// prefer the first clue matching the current filter
						if (clueText == null && fragment.filter < 2147483632 && (clue.categoryMask & fragment.filter) != 0) {
							clueText = clue.shortTitle;
						}
					}
				}
				if (firstClue != null) {
					int weight = firstClue.weight;
					// Bands by weight: above 7000 red, 3800 to 7000 orange, 2001 to 3799 half
					// orange, anything lower green.
					if (weight > 7000) {
						dotResource = R.drawable.dot_red;
					} else if (weight > 3799) {
						dotResource = R.drawable.dot_orange;
					} else if (weight > 2000) {
						dotResource = R.drawable.dot_half_orange;
					} else {
						dotResource = R.drawable.dot_green;
					}
					// Without a filter match, the first non-null clue's title is shown.
					if (clueText == null) {
						clueText = firstClue.shortTitle;
					}
				} else {
					dotResource = R.drawable.dot_green;
				}
				if (clueText != null) {
					// The suffix counts the other clues. For example, 3 non-null clues give the
					// title plus x_more formatted with 2.
					if (clueCount > 1) {
						clueCount--;
						clueText = clueText + " " + String.format(fragment.appsCountFormat, clueCount);
					}
					clueView.setText(clueText);
				} else {
					clueView.setVisibility(View.GONE);
				}
			} else {
				clueView.setVisibility(View.GONE);
				dotResource = R.drawable.dot_green;
			}
			dotView.setVisibility(View.VISIBLE);
			dotView.setImageResource(dotResource);
		}
		CluefulSdk sdk = BDApplication.instance.scanEngine;
		Drawable icon = null;
		try {
			icon = sdk.getIcon(app);
		} catch (LicenseException e) {
			// no icon
		}
		ImageView iconView = (ImageView) rowView.findViewById(R.id.app_row_icon);
		if (icon != null) {
			iconView.setImageDrawable(icon);
		} else {
			iconView.setImageResource(R.drawable.ic_launcher);
		}
		// With no selection, the arrow and background are left as they are.
		if (fragment.selectedApp != null) {
			ImageView arrowView = (ImageView) rowView.findViewById(R.id.app_row_arrow);
			if (app == fragment.selectedApp) {
				arrowView.setVisibility(View.INVISIBLE);
				rowView.setBackgroundColor(resources.getColor(android.R.color.black));
			} else {
				arrowView.setVisibility(View.VISIBLE);
				rowView.setBackgroundColor(resources.getColor(R.color.apps_bg));
			}
		}
	}

	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement AppListListener fails fast with this message.
			listener = (AppListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AppsFragmentListener");
		}
		// Loaded here because the static bindAppRow has no activity to read resources from.
		appsCountFormat = activity.getString(R.string.x_more);
		BDApplication.instance.addListener(this);
	}
	
	@Override
	public final void onDestroyView() {
		BDApplication.instance.removeListener(this);
		apps.clear();
		apps = null;
		super.onDestroyView();
	}	

	@Override
	public final void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.apps_fragment, container, false);
		// The cover stays visible until onResume finds no refresh pending.
		rootView.findViewById(R.id.appsfragment_cover).setOnClickListener(new AppsFragmentClickListener(this));
		listView = (ListView) rootView.findViewById(R.id.apps_list);
		// The adapter is kept across view recreation and reattached to the new ListView.
		if (adapter == null) {
			adapter = new AppsListAdapter(this);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// First fill, done once the host activity exists and the listener is attached.
		refreshList();
	}

	@Override
	public final void onResume() {
		if (!BDApplication.refreshPending) {
			rootView.findViewById(R.id.appsfragment_cover).setVisibility(View.GONE);
		}
		super.onResume();
	}	
	
	/**
	 * Does nothing without a listener. A level is filtered only when findRiskLevel finds one and
	 * the filter is not Integer.MAX_VALUE; otherwise all scanItems are shown.
	 */
	public final void refreshList() {
		if (listener != null) {
			View filterHeader = rootView.findViewById(R.id.filter_header);
			filter = listener.getFilter();
			apps.clear();
			
			BDApplication application = BDApplication.instance;
			CategoryInfo level = application.findRiskLevel(filter);
			int levelColor = 0;
			
			if ((level != null) && (filter != Integer.MAX_VALUE )) { // filter by level
				filterHeader.setVisibility(View.VISIBLE);
				
				TextView countView = (TextView) filterHeader.findViewById(R.id.filter_header_no);
				TextView itemView = (TextView) filterHeader.findViewById(R.id.filter_item_text);
				TextView appsView = (TextView) filterHeader.findViewById(R.id.filter_header_apps);
				View arrowView = filterHeader.findViewById(R.id.filter_item_arrow);
				
				arrowView.setVisibility(View.GONE);
				
				List filteredApps = (List) application.itemsByLevel.get(level.id);
				// A level missing from itemsByLevel gives an empty list with count 0.
				if (filteredApps != null) {
					apps.addAll(filteredApps);
				}

				int count = apps.size();

				countView.setText(String.valueOf(count));
				// Only counts above 1 use the plural text, so 0 and 1 both read as singular.
				if  (count > 1) {
					itemView.setText(level.pluralDescription);
					appsView.setText(R.string.apps);
				} else {
					itemView.setText(level.singularDescription);
					appsView.setText(R.string.app);
				}

				switch (level.id) {

				case 2147483644:
					levelColor = R.color.green_dot;
					break;

				case 2147483645:
					levelColor = R.color.orange_dot;
					break;

				case 2147483646:
					levelColor = R.color.red_dot;
					break;
				default:
					levelColor = R.color.text_light;
					break;

				}
				countView.setTextColor(application.getResources().getColor(levelColor));

			} else { // everything
				apps.addAll(BDApplication.instance.scanItems);
				filterHeader.setVisibility(View.GONE);
			}
			// The host picks its selection from the new list before the adapter redraws.
			listener.setApps(apps);
			adapter.notifyDataSetChanged();
		}
	}

	public final void setSelectedApp(ClueDetails selectedApp) {
		this.selectedApp = selectedApp;
		try {
			// indexOf gives -1 for an app not in the list; any exception from setSelection is
			// ignored.
			listView.setSelection(apps.indexOf(selectedApp));	
		} catch (Exception e) {
			// selection failures are ignored
		}
		
		adapter.notifyDataSetChanged();
	}
	
	public final List getApps() {
		return apps;
	}

	/*
	 * on list item click
	 */
	@Override
	public void onItemClick(AdapterView parent, View clickedView, int position, long id) {
		// position indexes apps directly, matching the order the adapter shows.
		listener.selectApp((ClueDetails) apps.get(position));
	}
	
	/*
	 * ScanListener implementation
	 */	
	@Override
	public final void onScanStarted() {
		// Forwarded as handler messages: 2 for scan start, 1 for scan finish.
		handler.sendEmptyMessage(2);
	}

	@Override
	public final void onScanFinished() {
		handler.sendEmptyMessage(1);
	}

}
