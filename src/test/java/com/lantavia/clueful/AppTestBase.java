package com.lantavia.clueful;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lantavia.clueful.sdk.ClueDetails;
import com.lantavia.clueful.sdk.CluefulSdk;
import com.lantavia.clueful.sdk.CluefulService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the host device for the tests: the clue server stand-in on loopback, the sample apps in the
 * package manager, the services the app starts, and a wait for the scans they run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected BDApplication app;
	private ServiceController<CluefulService> service;
	private int startId;
	/**
	 * The counter is atomic because the scan-finished callback can run on another thread while
	 * awaitScan polls it.
	 */
	private final AtomicInteger scansFinished = new AtomicInteger();

	@Before
	public void setUpDevice() throws Exception {
		// The server is started before the app is set up, so the first scan can reach it.
		ClueServer.start();
		app = (BDApplication) RuntimeEnvironment.getApplication();
		newProcess();
		SampleApps.install(app);
		// Finished scans are counted so that awaitScan can wait for the next one.
		app.addListener(new ScanListener() {
			@Override
			public void onScanStarted() {
			}

			@Override
			public void onScanFinished() {
				scansFinished.incrementAndGet();
			}
		});
	}

	@After
	public void stopServices() {
		// The service is still null if pump never started one.
		if (service != null) service.destroy();
	}

	/** Starts the app's process again: its static and engine state go, its files stay. */
	protected final void newProcess() throws Exception {
		stopServices();
		service = null;
		// Clearing these singleton fields keeps any cached object from carrying over into the
		// restarted process.
		for (Class<?> holder : new Class<?>[] { CluefulSdk.class, Class.forName("com.bd.android.shared.LicensePreferences") }) {
			Field instance = holder.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app.scanEngine = null;
		// These fields are static, so they would outlive the simulated restart unless reset here.
		BDApplication.refreshPending = true;
		BDApplication.connectivityReceiver = null;
	}

	/** Records the EULA as accepted, as EulaAcceptListener does. */
	protected final void acceptEula() {
		CluefulPreferences prefs = new CluefulPreferences();
		prefs.open(app);
		prefs.setEulaAccepted();
		prefs.commit();
		BDApplication.updatesEnabled = true;
	}

	/** Runs the main looper's tasks and the services the app started, until neither has work. */
	protected final void pump() {
		Intent intent;
		do {
			// Idling first runs posted tasks, which may start the services handled next.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				// A service that stopped itself is destroyed and a new one is created, as the
				// system would do on the next start. Otherwise the running instance receives the
				// command.
				if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
					if (service != null) service.destroy();
					service = Robolectric.buildService(CluefulService.class, intent).create();
				}
				// Each start gets a new, increasing startId, as the system would give.
				service.withIntent(intent).startCommand(0, ++startId);
			}
		} while (intent != null);
	}

	/** Runs what was started and waits until one more scan has ended. */
	protected final void awaitScan() throws InterruptedException {
		// The count is read before pumping, so a scan that ends during the pump still counts.
		awaitScan(scansFinished.get());
	}

	/** Runs what was started and waits until more scans than the given count have ended. */
	private void awaitScan(int before) throws InterruptedException {
		// The wait gives up after 20 seconds and polls every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		pump();
		// Any rise in the count ends the wait, including two scans that end together.
		while (scansFinished.get() == before) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the scan did not end");
			Thread.sleep(20);
			pump();
		}
		// A final pump runs whatever the finished scan posted or started.
		pump();
	}

	/** Uninstalls a package as the system does: gone from the package manager, PACKAGE_REMOVED sent. */
	protected final void uninstall(String packageName) throws InterruptedException {
		int before = scansFinished.get(); // the receiver's thread may be done before deliver returns
		SampleApps.remove(app, packageName);
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
		awaitScan(before);
	}

	/**
	 * Sends a system broadcast to the manifest's receivers for its action (Robolectric drops the
	 * receivers' data schemes, so a package broadcast would match none of them).
	 */
	protected final void deliver(Intent intent) {
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			// Each matching receiver's onReceive is called directly on this thread, one after
			// another.
			if (receiver.intentFilter.hasAction(intent.getAction())) receiver.broadcastReceiver.onReceive(app, intent);
		}
	}

	protected final ClueDetails item(String packageName) {
		for (ClueDetails item : app.scanItems) {
			if (item.packageName.equals(packageName)) return item;
		}
		// Returns null when the package is not among the scanned items.
		return null;
	}

	/** Checks that a package is in neither the scanned items nor any level or category list. */
	protected final void assertInNoList(String packageName) {
		assertNull(item(packageName));
		for (Object level : app.itemsByLevel.values()) {
			for (Object entry : (List) level) {
				assertFalse(packageName.equals(((ClueDetails) entry).packageName));
			}
		}
	}

	/** Accepts the EULA and runs a first scan against the clue server. */
	protected final void scanOnce() throws InterruptedException {
		acceptEula();
		app.initScanEngine();
		awaitScan();
	}
}
