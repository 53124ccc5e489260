// Stand-in for the obfuscated support library's FragmentActivity: an Activity that inflates the
// <fragment android:name="..." android:id="..."/> tags of its layouts itself and passes its own
// lifecycle on to those fragments.
package android.support.v4.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

public class FragmentActivity extends android.app.Activity {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final FragmentManager manager = new FragmentManager();
	private boolean started;

	/** The manager holding this activity's fragments. */
	public FragmentManager a() {
		return manager;
	}

	/**
	 * Builds a <fragment> tag: creates the named class, attaches it and returns its view, given
	 * the tag's id. Every other tag goes to the default inflation.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if (!"fragment".equals(name)) {
			return super.onCreateView(parent, name, context, attrs);
		}
		String className = attrs.getAttributeValue(ANDROID_NS, "name");
		if (className == null) className = attrs.getAttributeValue(null, "class");
		Fragment fragment;
		try {
			fragment = (Fragment) Class.forName(className, true, getClassLoader()).newInstance();
		} catch (Exception e) {
			throw new InflateException("Cannot create fragment " + className, e);
		}
		fragment.id = attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
		manager.fragments.add(fragment);
		fragment.a(this);
		View view = fragment.a(getLayoutInflater(), (ViewGroup) parent);
		if (view == null) view = new View(context);
		view.setId(fragment.id);
		return view;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!started) {
			started = true;
			for (Fragment fragment : manager.fragments) {
				fragment.c(null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (Fragment fragment : manager.fragments) {
			fragment.k();
		}
	}

	@Override
	protected void onDestroy() {
		for (Fragment fragment : manager.fragments) {
			fragment.d();
			fragment.a();
		}
		manager.fragments.clear();
		super.onDestroy();
	}
}
