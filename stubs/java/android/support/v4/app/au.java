// Stand-in for the obfuscated support library's task stack builder: collects intents and turns
// them into one PendingIntent that starts them as a new task.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class au {

	private final Context context;
	private final List<Intent> intents = new ArrayList<Intent>();

	private au(Context context) {
		this.context = context;
	}

	public static au a(Context context) {
		return new au(context);
	}

	/** Adds an intent on top of the stack. */
	public au a(Intent intent) {
		intents.add(intent);
		return this;
	}

	/** A PendingIntent starting the whole stack, the first intent in a new task. */
	public PendingIntent a() {
		if (intents.isEmpty()) throw new IllegalStateException("No intents added");
		Intent[] array = intents.toArray(new Intent[intents.size()]);
		array[0] = new Intent(array[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivities(context, 0, array, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
