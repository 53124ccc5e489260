/*
 * Shows either the about page or the licence agreement in a web view, chosen by the launching
 * intent's action. An action of "about" gets the about title and any other action gets the EULA
 * title. The action also names the HTML asset to load, preferring a language-specific one. The
 * activity finishes when there is no intent, no action or no header text view, or when the asset
 * list can't be read.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class AboutEulaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			finish();
			return;
		}

		setContentView(R.layout.about_eula);

		View hdr = findViewById(R.id.about_header);
		hdr.findViewById(R.id.header_filter).setVisibility(View.GONE);
		hdr.findViewById(R.id.header_menu).setVisibility(View.GONE);

		TextView txt = (TextView) findViewById(R.id.header_text);

		if (txt == null) {
			finish();
			return;
		}

		if (action.equals("about"))
			txt.setText(R.string.about_clueful);
		else
			txt.setText(R.string.eula);

		WebView webView = (WebView) findViewById(R.id.about_eula_webview);
		webView.getSettings().setSupportZoom(false);

		String lang = Locale.getDefault().getLanguage();

		try {
			AssetManager assetManager = getResources().getAssets();
			if (assetManager != null) {

				// This is a substring test on the joined asset listing. For example, action
				// "about" with language "en" loads about_en.html whenever any asset name contains
				// "about_en"; otherwise about.html is loaded.
				String assetList = Arrays.toString(assetManager.list(""));
				if (assetList.contains(action + "_" + lang)) {
					// there is a document for this particular language
					webView.loadUrl("file:///android_asset/" + action + "_" + lang + ".html");
				} else {
					webView.loadUrl("file:///android_asset/" + action + ".html");
				}
			}
		} catch (IOException e) {
			finish();
		}
	}
}
