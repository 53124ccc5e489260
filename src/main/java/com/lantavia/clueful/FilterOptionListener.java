/*
 * Returns the clicked option's filter in the FILTER extra with RESULT_OK, then closes the filter
 * dialog.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

final class FilterOptionListener implements OnClickListener {

	final FilterDialog dialog;

	FilterOptionListener(FilterDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		Intent result = new Intent();
		// Each option view's tag must hold an Integer; a missing tag throws a NullPointerException
		// on unboxing.
		result.putExtra("FILTER", ((Integer) v.getTag()).intValue());
		dialog.setResult(Activity.RESULT_OK, result);
		dialog.finish();
	}

}
