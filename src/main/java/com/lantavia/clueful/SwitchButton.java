/*
 * Toggle button that shifts its text left when checked and right when unchecked. Every setChecked
 * call resets its gravity and horizontal padding from two dimension resources.
 */
package com.lantavia.clueful;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ToggleButton;

public class SwitchButton extends ToggleButton {

	Context context = null;

	public SwitchButton(Context context) {
		super(context);
		this.context = context;
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);

		// Skipped in the layout editor's edit mode; the top and bottom padding are kept as they
		// are.
		if (!isInEditMode()) {
			int pl = (int) (getResources().getDimension(R.dimen.on_off_padding_narrow));
			int pw = (int) (getResources().getDimension(R.dimen.on_off_padding_wide));
			final int pt = getPaddingTop();
			final int pb = getPaddingBottom();

			if (checked) {
				setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				// Checked puts the narrow padding on the left and the wide padding on the right;
				// unchecked swaps them.
				setPadding(pl, pt, pw, pb);
			} else {
				setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				setPadding(pw, pt, pl, pb);
			}
		}
	}

}
