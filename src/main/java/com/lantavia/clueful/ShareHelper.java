package com.lantavia.clueful;

import android.content.Context;
import android.content.Intent;

import com.lantavia.clueful.sdk.ClueDetails;

/**
 * Builds a share message and offers it through a system chooser.
 */
public final class ShareHelper {
	/**
	 * Share API
	 * 
	 * @param type
	 *            : 0 - for Apps Cue, 1 - for Score Cue
	 * @param object
	 *            : null if type is 1, ClueDetails if type is 0
	 * @param context
	 *            : Context
	 */
	public static void share(int type, Object object, Context context) {
		
		String message = "";
		// Any other type value, or an app with no clues, sends just the link.
		switch (type) {
		case 0: {
			ClueDetails app = (ClueDetails) object;
			if (app.clues != null && app.clues.length != 0) {
				// A weight of 3800 or more picks the harmful-app text; 3799 or less picks the
				// harmless-app text.
				if (app.clues[0].weight > 3799)
					message = String.format(context.getString(R.string.share_evil_app), app.title);
				else
					message = String.format(context.getString(R.string.share_inofensive_app), app.title);
			}
			break;
		}
		case 1: {
			message = context.getString(R.string.share_score_increase);
			break;
		}
		}
		// The link is appended in every case, including when the message is empty.
		message += " http://www.vendor.example/links/en/app/share.html";
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		sendIntent.setType("text/plain");
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_title)));
		} catch (Exception ex) {

		}
	}
}
