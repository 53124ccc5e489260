/*
 * Shows a short toast when the analyze control is clicked, naming the app that the fragment's
 * listener returns.
 */
package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.lantavia.clueful.sdk.ClueDetails;

final class AppDetailsAnalyzeListener implements OnClickListener {

	final AppDetailsFragment fragment;

	AppDetailsAnalyzeListener(AppDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		ClueDetails ai = fragment.listener.getAppInfo();

		String template = fragment.getString(R.string.analyze_toast_message);
		String message = template;
		// With no app info the template is shown as is, placeholders included; otherwise the title
		// fills it.
		if (ai != null) {
			message = String.format(template, ai.title);
		}

		Toast.makeText(BDApplication.instance, message, Toast.LENGTH_SHORT).show();
	}

}
