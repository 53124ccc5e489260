/*
 * Shares the score increase through the share helper as type 1 with no app, then closes the score
 * dialog.
 */
package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

final class ScoreShareListener implements OnClickListener {

	final ScoreIncreasedDlg scoreDlg;

	ScoreShareListener(ScoreIncreasedDlg scoreDlg) {
		this.scoreDlg = scoreDlg;
	}

	@Override
	public final void onClick(View v) {
		ShareHelper.share(1, null, scoreDlg);
		scoreDlg.finish();
	}

}
