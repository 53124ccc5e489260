// Stand-in for the obfuscated support library's Fragment: a screen part that FragmentActivity
// inflates from a <fragment> layout tag and drives through the hooks below.
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

	/** The host activity, set by a(Activity) and cleared by a(). */
	Activity activity;

	/** The id of the <fragment> tag this fragment was inflated from. */
	int id = View.NO_ID;

	boolean detached;

	/** Set by h(): the instance is meant to be kept across activity re-creation. */
	boolean retainInstance;

	/** Attach: the fragment now belongs to the given activity. */
	public void a(Activity activity) {
		this.activity = activity;
		detached = false;
	}

	/** Creates the fragment's view; null when it has none. */
	public View a(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	/** The host activity has been created. */
	public void c(Bundle savedInstanceState) {
	}

	/** The host activity resumed. */
	public void k() {
	}

	/** The fragment's view is being destroyed. */
	public void d() {
	}

	/** Detach: the fragment no longer has an activity. */
	public void a() {
		activity = null;
		detached = true;
	}

	/** True once the fragment has been detached from its activity. */
	public final boolean f() {
		return detached;
	}

	/** The host activity's resources. */
	public final Resources e() {
		return activity.getResources();
	}

	/** Marks the instance as one to keep across activity re-creation. */
	public final void h() {
		retainInstance = true;
	}

	public final String getString(int resId) {
		return e().getString(resId);
	}
}
