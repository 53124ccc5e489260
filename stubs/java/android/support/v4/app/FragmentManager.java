// Stand-in for the obfuscated support library's fragment manager: the fragments a
// FragmentActivity inflated, looked up by the id of their <fragment> tag.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

	final List<Fragment> fragments = new ArrayList<Fragment>();

	/** The fragment inflated with the given id, or null. */
	public Fragment a(int id) {
		for (Fragment fragment : fragments) {
			if (fragment.id == id) return fragment;
		}
		return null;
	}
}
