/*
 * Opens SettingsActivity after accepting the EULA and starting the scan engine, then clicks rows
 * and checks the intent each one starts. These cover the about page, the EULA, the store and the
 * abuse mail chooser, plus the extra-security row, whose dialog leads to the store until that
 * package is installed. click() performs the click and returns the next intent the activity
 * started.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

	private SettingsActivity openSettings() {
		acceptEula();
		app.initScanEngine();
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private Intent click(SettingsActivity settings, int id) {
		settings.findViewById(id).performClick();
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void rowsOpenAboutEulaStoreAndAbuseMail() {
		SettingsActivity settings = openSettings();
		Intent about = click(settings, R.id.settings_about_layout);
		assertEquals(AboutEulaActivity.class.getName(), about.getComponent().getClassName());
		AboutEulaActivity page = Robolectric.buildActivity(AboutEulaActivity.class, about).setup().get();
		// The about page reuses AboutEulaActivity with the about title and the bundled about.html
		// asset.
		assertEquals(page.getString(R.string.about_clueful), ((TextView) page.findViewById(R.id.header_text)).getText().toString());
		assertEquals("file:///android_asset/about.html",
				shadowOf((WebView) page.findViewById(R.id.about_eula_webview)).getLastLoadedUrl());
		// The EULA row starts an intent whose action is just "eula".
		assertEquals("eula", click(settings, R.id.settings_eula_layout).getAction());

		Intent store = click(settings, R.id.settings_more_apps_layout);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://search?q=pub:Lantavia"));

		Intent chooser = click(settings, R.id.settings_raport_abuse_layout);
		// The abuse row starts a chooser, and the mail intent wrapped inside it carries the
		// message type.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
	}

	@Test
	public void extraSecurityOffersTheStoreUntilItIsInstalled() {
		SettingsActivity settings = openSettings();
		Intent store = click(settings, R.id.settings_extra_security_btn);
		// This row opens a dialog; the store intent is read after its OK button is pressed, which
		// also dismisses the dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.notif_dlg_btn_ok).performClick();
		store = shadowOf(settings).getNextStartedActivity();
		assertTrue(store.getDataString().startsWith("market://details?id=com.lantavia.security"));
		assertFalse(dialog.isShowing());

		PackageInfo extra = new PackageInfo();
		extra.packageName = "com.lantavia.security";
		extra.applicationInfo = new ApplicationInfo();
		extra.applicationInfo.packageName = extra.packageName;
		// Once the package is installed, a new settings screen shows the installed button in place
		// of the offer.
		shadowOf(app.getPackageManager()).installPackage(extra);
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_extra_installed_btn).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_extra_security_btn).getVisibility());
	}
}
