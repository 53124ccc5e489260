/*
 * Closes the score-increased dialog when its dismiss button is clicked, with no sharing.
 */
package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

final class ScoreDismissListener implements OnClickListener {

	final ScoreIncreasedDlg scoreDlg;

	ScoreDismissListener(ScoreIncreasedDlg scoreDlg) {
		this.scoreDlg = scoreDlg;
	}

	@Override
	public final void onClick(View v) {
		scoreDlg.finish();
	}

}
