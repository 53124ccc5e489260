// Stand-in for the obfuscated support library's notification builder: a thin wrapper around
// android.app.Notification.Builder (no channel; the app targets SDK 25).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class ak {

	private final Context context;
	private final Notification.Builder builder;

	public ak(Context context) {
		this.context = context;
		builder = new Notification.Builder(context);
	}

	/** Uses the application's icon as the small icon. */
	public ak a() {
		builder.setSmallIcon(context.getApplicationInfo().icon);
		return this;
	}

	/** Title. */
	public ak a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	/** Text. */
	public ak b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	/** Stamps the notification with the current time and shows it. */
	public ak b() {
		builder.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= 17) builder.setShowWhen(true);
		return this;
	}

	/** Intent sent when the notification is clicked. */
	public ak a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	/** The notification goes away once clicked. */
	public ak c() {
		builder.setAutoCancel(true);
		return this;
	}

	public Notification d() {
		if (Build.VERSION.SDK_INT >= 16) return builder.build();
		return builder.getNotification();
	}
}
