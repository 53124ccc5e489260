/*
 * Shows the license text in a WebView, choosing a localized asset by the device language, and
 * wires the accept and decline buttons to their listeners.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.bd.android.shared.DeviceUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class EulaActivity extends Activity {
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!DeviceUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.eulaactivity);
		WebView webView = (WebView) findViewById(R.id.eulawebView);
		webView.getSettings().setSupportZoom(false);
		Locale defaultLocale = Locale.getDefault();
		String lang = defaultLocale.getLanguage();
		AssetManager assets = null;
		try {
			assets = getResources().getAssets();
			if (assets != null) {
				// Arrays.toString joins the names in the asset root into one string, so the check
				// is a substring test: with language "de", any name containing eula_de selects
				// eula_de.html, and otherwise eula.html is loaded.
				String fileName = Arrays.toString(assets.list(""));
				if (fileName.contains("eula_" + lang)) {
					webView.loadUrl("file:///android_asset/eula_" + lang + ".html");
				} else {
					webView.loadUrl("file:///android_asset/eula.html");
				}
			}
		} catch (IOException e) {
		}
		// If listing the assets throws, the exception is swallowed and no page is loaded, but the
		// buttons are still wired.
		findViewById(R.id.eula_accept).setOnClickListener(new EulaAcceptListener(this));
		findViewById(R.id.eula_decline).setOnClickListener(new EulaDeclineListener(this));
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
