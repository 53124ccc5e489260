// Stands in for the phone and its launcher: starts the clue server stand-in, installs the sample
// apps, opens MainActivity as the launcher does and performs the clicks named in -Dclicks (view id
// names, in order; "name:N" takes the N-th shown view of that id, or item N of a list; "back"
// presses Back). After each step it prints the top screen and its texts and writes
// <build.dir>/launch/step-N.png.
//   mvn test -Dtest=Launch -Dmaven.test.redirectTestOutputToFile=false -Dclicks=eula_accept
package com.lantavia.clueful;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lantavia.clueful.sdk.CluefulSdk;
import com.lantavia.clueful.sdk.CluefulService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** Longest wait, in seconds, for the app to settle after a step. */
	private static final int TIMEOUT = 60;

	/** An activity on the back stack and, when it was started for a result, its caller. */
	private static final class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Screen caller;
		int requestCode = -1;
		boolean resumed;
		boolean stopped;
		/** Results waiting for this screen's next resume: {requestCode, resultCode, data}. */
		List<Object[]> results = new ArrayList<Object[]>();
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
	private final List<String> problems = Collections.synchronizedList(new ArrayList<String>());
	private Application app;
	private File shots;
	private int startId;
	private int step;
	private int toasts;

	@BeforeClass
	public static void startServer() throws Exception {
		ClueServer.start();
	}

	@AfterClass
	public static void stopServer() {
		ClueServer.stop();
	}

	@Test
	public void launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the app keeps these in static fields, which outlive a test in this JVM
		ReflectionHelpers.setStaticField(CluefulSdk.class, "instance", null);
		BDApplication.refreshPending = true;
		BDApplication.connectivityReceiver = null;
		Thread.UncaughtExceptionHandler crashes = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.out.println("crash in thread " + thread.getName() + ":");
			e.printStackTrace(System.out);
			problems.add("crash in thread " + thread.getName() + ": " + e);
		});
		shots = new File(System.getProperty("build.dir", "target"), "launch");
		shots.mkdirs();
		for (File old : shots.listFiles()) {
			if (old.getName().startsWith("step-")) old.delete();
		}
		System.out.println("clue server at " + System.getProperty("endpoint.server"));
		System.out.println("installed " + SampleApps.install(app) + " sample apps");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		open(launcher, null, -1);
		settle();
		show("launch");

		String clicks = System.getProperty("clicks", "");
		for (String click : clicks.split(",")) {
			click = click.trim();
			if (click.length() == 0) continue;
			if (stack.isEmpty()) {
				problems.add("the app is closed, so " + click + " and the clicks after it were not done");
				break;
			}
			click(click);
			settle();
			show("click " + click);
		}

		for (ServiceController<? extends Service> service : services.values()) service.destroy();
		services.clear();
		Thread.setDefaultUncaughtExceptionHandler(crashes);
		if (!problems.isEmpty()) throw new AssertionError(String.join("\n", problems));
	}

	private Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Starts an activity of the app on top of the stack, or plays the outside app it asks for. */
	private void open(Intent intent, Screen caller, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		// Android would also match an intent without a component against this app's own
		// activities; here any such intent goes to outside.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			outside(intent, caller, requestCode);
			return;
		}
		Class<? extends Activity> cls = Class.forName(component.getClassName(), true, getClass().getClassLoader()).asSubclass(Activity.class);
		Screen top = top();
		if (top != null && top.activity.getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			top.controller.pause().newIntent(intent).resume();
			return;
		}
		if (top != null && top.resumed) {
			top.controller.pause();
			top.resumed = false;
		}
		Screen screen = new Screen();
		screen.caller = caller;
		screen.requestCode = requestCode;
		screen.controller = Robolectric.buildActivity(cls, intent);
		screen.activity = screen.controller.get();
		stack.add(screen);
		screen.controller.setup();
		screen.resumed = true;
		System.out.println("started " + cls.getSimpleName());
		if (top != null && !top.stopped && !screen.activity.getWindow().isFloating()) {
			top.controller.stop();
			top.stopped = true;
		}
	}

	/** Intents for other apps: the uninstaller is played, anything else is printed. */
	private void outside(Intent intent, Screen caller, int requestCode) throws Exception {
		// Android would show the other app or a chooser and deliver whatever result that app sets.
		// Here nothing is shown, an uninstall is carried out at once, and any other request
		// returns RESULT_CANCELED to a caller that asked for a result.
		Uri data = intent.getData();
		Screen top = top();
		if (top != null && top.resumed) {
			top.controller.pause();
			top.resumed = false;
		}
		if (Intent.ACTION_DELETE.equals(intent.getAction()) && data != null && "package".equals(data.getScheme())) {
			String pkg = data.getSchemeSpecificPart();
			System.out.println("uninstall " + pkg);
			SampleApps.remove(app, pkg);
			Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null));
			// Android's package-removed broadcast also carries the uid and whether the data was
			// removed; this one carries only EXTRA_REPLACING set to false.
			removed.putExtra(Intent.EXTRA_REPLACING, false);
			broadcast(removed);
			if (caller != null && requestCode >= 0) caller.results.add(new Object[] {requestCode, Activity.RESULT_OK, null});
		} else {
			if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
				System.out.println("outside intent: chooser for " + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)));
			} else {
				System.out.println("outside intent: " + describe(intent));
			}
			if (caller != null && requestCode >= 0) caller.results.add(new Object[] {requestCode, Activity.RESULT_CANCELED, null});
			// the other app covered the screen; the user comes back from it
			if (top != null && !top.stopped) {
				top.controller.stop();
				top.stopped = true;
			}
		}
		resumeTop();
	}

	/**
	 * Delivers a system broadcast, as the system does, to the receivers registered for it and to
	 * the manifest's (Robolectric's sendBroadcast does not deliver protected broadcasts).
	 */
	private void broadcast(Intent intent) throws Exception {
		List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>(shadowOf(app).getReceiversForIntent(intent));
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			boolean registered = false;
			for (BroadcastReceiver receiver : receivers) registered |= receiver.getClass().getName().equals(info.activityInfo.name);
			if (!registered) receivers.add(Class.forName(info.activityInfo.name, true, getClass().getClassLoader())
					.asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance());
		}
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Receivers run at once in list order, registered ones first, without the priority order
		// or permission checks Android applies.
		for (BroadcastReceiver receiver : receivers) receiver.onReceive(app, intent);
		// threads the receivers started get done while the user is still in the other app
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Android does not wait for threads a receiver starts; here each new thread gets up to
			// five seconds before the step goes on.
			if (!before.contains(thread)) thread.join(5000);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String describe(Intent intent) {
		if (intent == null) return "null";
		StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) b.append(' ').append(intent.getData());
		if (intent.getType() != null) b.append(" type=").append(intent.getType());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof String[]) value = Arrays.toString((String[]) value);
				b.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(value);
			}
		}
		return b.toString();
	}

	/** Brings the top of the stack back: restart if stopped, hand it its results, resume. */
	private void resumeTop() {
		Screen top = top();
		if (top == null || top.resumed) return;
		if (top.stopped) {
			top.controller.restart();
			top.stopped = false;
		}
		ShadowActivity shadow = shadowOf(top.activity);
		for (Object[] r : top.results) shadow.internalCallDispatchActivityResult(null, (Integer) r[0], (Integer) r[1], (Intent) r[2]);
		top.results.clear();
		top.controller.resume();
		top.resumed = true;
	}

	/** Destroys finished activities, handing results to their callers. */
	private boolean finishActivities() {
		boolean acted = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			if (!screen.activity.isFinishing()) continue;
			acted = true;
			boolean wasTop = i == stack.size() - 1;
			if (screen.resumed) {
				screen.controller.pause();
				screen.resumed = false;
			}
			stack.remove(i);
			if (screen.caller != null && screen.requestCode >= 0 && stack.contains(screen.caller)) {
				ShadowActivity shadow = shadowOf(screen.activity);
				screen.caller.results.add(new Object[] {screen.requestCode, shadow.getResultCode(), shadow.getResultIntent()});
			}
			if (wasTop) resumeTop();
			if (!screen.stopped) screen.controller.stop();
			screen.controller.destroy();
			System.out.println("finished " + screen.activity.getClass().getSimpleName());
			i = stack.size();
		}
		if (acted && stack.isEmpty()) System.out.println("the app closed");
		return acted;
	}

	/** Runs what the app asked the system for: activities, results, services. */
	private boolean runRequests() throws Exception {
		boolean acted = false;
		ShadowApplication shadowApp = shadowOf(app);
		ShadowActivity.IntentForResult started;
		while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
			acted = true;
			open(started.intent, started.requestCode >= 0 ? top() : null, started.requestCode);
		}
		shadowApp.clearNextStartedActivities();
		for (String name : new ArrayList<String>(services.keySet())) {
			ServiceController<? extends Service> service = services.get(name);
			if (shadowOf(service.get()).isStoppedBySelf()) {
				services.remove(name);
				service.destroy();
			}
		}
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			acted = true;
			startService(intent);
		}
		return finishActivities() || acted;
	}

	private void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			Class<? extends Service> cls = Class.forName(name, true, getClass().getClassLoader()).asSubclass(Service.class);
			service = Robolectric.buildService(cls, intent).create();
			services.put(name, service);
		}
		// startId is one counter shared by all services, whereas Android numbers each service's
		// start requests separately. The flags are always 0.
		service.get().onStartCommand(intent, 0, ++startId);
	}

	/** True while the scan service's worker has work or a scan has not reported its end. */
	private boolean busy() {
		for (ServiceController<? extends Service> service : services.values()) {
			if (!(service.get() instanceof CluefulService)) continue;
			Thread worker = ReflectionHelpers.getField(service.get(), "scanner");
			if (worker == null || !worker.isAlive()) continue;
			List pending = ReflectionHelpers.getField(worker, "pendingPackages");
			Thread.State state = worker.getState();
			synchronized (worker) {
				if (!pending.isEmpty()) return true;
			}
			if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) return true;
			if (BDApplication.refreshPending) return true;
		}
		return false;
	}

	/** Idles the main looper and serves the app's requests until nothing moves, within TIMEOUT. */
	private void settle() throws Exception {
		int rounds = TIMEOUT * 1000 / 25;
		boolean moving = true;
		while (moving) {
			int quiet = 0;
			while (quiet < 5) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				if (runRequests() || busy()) quiet = 0;
				else quiet++;
				Thread.sleep(25);
				if (--rounds < 0) {
					problems.add("the app did not settle within " + TIMEOUT + " s");
					System.out.println("timed out: the app did not settle within " + TIMEOUT + " s");
					return;
				}
			}
			// let animations and delayed messages end
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			moving = runRequests() || busy();
		}
	}

	/** The windows on screen, bottom first: the last full-screen activity, what floats over it, dialogs. */
	private List<View> windows() {
		List<View> windows = new ArrayList<View>();
		int first = stack.size() - 1;
		while (first > 0 && stack.get(first).activity.getWindow().isFloating()) first--;
		for (int i = Math.max(first, 0); i < stack.size(); i++) windows.add(stack.get(i).activity.getWindow().getDecorView());
		// Every shown dialog is stacked above the activities, whichever activity owns it.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) windows.add(dialog.getWindow().getDecorView());
		}
		return windows;
	}

	private void click(String spec) throws Exception {
		String name = spec;
		int index = 1;
		int colon = spec.lastIndexOf(':');
		if (colon > 0) {
			name = spec.substring(0, colon);
			index = Integer.parseInt(spec.substring(colon + 1));
		}
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
		if (id == 0 && name.equals("back")) {
			System.out.println("press back");
			// Android sends the Back key to the focused window, so a shown dialog would get it
			// first; here the top activity's onBackPressed is called even while a dialog is
			// showing.
			top().activity.onBackPressed();
			return;
		}
		if (id == 0) throw new AssertionError("no view id named " + name);
		List<View> found = new ArrayList<View>();
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) find(windows.get(i), id, found);
		if (!found.isEmpty() && found.get(0) instanceof AdapterView) {
			AdapterView list = (AdapterView) found.get(0);
			int position = index - 1;
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			if (row == null) throw new AssertionError("no item " + index + " in " + name + " on " + top().activity.getClass().getSimpleName());
			System.out.println("click " + spec);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
			return;
		}
		if (found.size() < index) throw new AssertionError("no shown view " + spec + " on " + top().activity.getClass().getSimpleName());
		View view = found.get(index - 1);
		System.out.println("click " + spec);
		// as a tap does, the click goes to the view or the nearest clickable row around it
		for (View child = view; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null) {
			if (child.hasOnClickListeners() || child.isClickable()) {
				child.performClick();
				return;
			}
			ViewParent parent = child.getParent();
			if (parent instanceof AdapterView) {
				AdapterView list = (AdapterView) parent;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		System.out.println("(nothing listens to clicks on " + spec + ")");
	}

	private static void find(View view, int id, List<View> found) {
		if (!view.isShown()) return;
		if (view.getId() == id) found.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), id, found);
		}
	}

	/** Prints the top screen, its texts, new notifications and toasts, and saves a picture of it. */
	private void show(String what) throws Exception {
		Screen top = top();
		System.out.println("step " + step + " (" + what + "): " + (top == null ? "no activity, the app is closed" : top.activity.getClass().getName()));
		if (top != null) {
			if (top.activity instanceof DashboardActivity) System.out.println("  score " + BDApplication.instance.score);
			for (View window : windows()) texts(window, "  ");
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (!notified.add(n)) continue;
			CharSequence text = n.tickerText;
			if (text == null) text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
			System.out.println("  notification: " + text);
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (top != null) screenshot(new File(shots, "step-" + step + ".png"));
		step++;
	}

	private void texts(View view, String indent) {
		if (!view.isShown()) return;
		String id = "";
		if (view.getId() != View.NO_ID && (view.isClickable() || view instanceof TextView)) {
			try {
				id = " [" + view.getResources().getResourceEntryName(view.getId()) + "]";
			} catch (Exception e) {
			}
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) System.out.println(indent + text.toString().trim().replace("\n", " / ") + id);
			else if (id.length() > 0) System.out.println(indent + id.trim());
		} else if (id.length() > 0) {
			System.out.println(indent + id.trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent);
		}
	}

	private void screenshot(File file) throws Exception {
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xff000000);
		boolean first = true;
		for (View window : windows()) {
			if (first) {
				if (window.getWidth() != width || window.getHeight() != height) {
					window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
					window.layout(0, 0, width, height);
				}
				window.draw(canvas);
				first = false;
				continue;
			}
			// a dialog: dim what is behind and center it
			canvas.drawColor(0x99000000);
			window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
			canvas.save();
			canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("  screen: " + file.getPath());
	}
}
