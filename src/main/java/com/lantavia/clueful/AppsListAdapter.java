/*
 * Feeds AppsFragment's app list to a list view: the row count comes from the fragment's apps, and
 * AppsFragment.bindAppRow fills each row by position.
 */
package com.lantavia.clueful;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

final class AppsListAdapter extends BaseAdapter {
	
	final AppsFragment fragment;

	AppsListAdapter(AppsFragment fragment) {
		this.fragment = fragment;
	}

	public final int getCount() {
		// With no list yet the count is zero, so the view shows no rows.
		return fragment.apps != null ? fragment.apps.size() : 0;
	}

	public final Object getItem(int position) {
		return null;
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View rowView, ViewGroup parent) {
		// A recycled row is reused; only a missing one is inflated, given parent for layout params
		// but left unattached.
		if (rowView == null) {
			rowView = LayoutInflater.from(BDApplication.instance).inflate(
					R.layout.appslistrow, parent, false);
		}
		AppsFragment.bindAppRow(fragment, rowView, position);
		
		return rowView;
	}
}
