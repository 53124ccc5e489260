/*
 * Shows an end-of-life message with an offer, taking its texts from string resources and rendering
 * the offer text from HTML, with one button to open a store listing and one to close the screen.
 * When the screen is launched with the start_from_notification extra, each resume records in
 * CluefulPreferences that the notification was shown.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.bd.android.shared.DeviceUtils;

/**
 * End-of-life screen recommending a switch
 * to another product.
 */
public class EOLActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!DeviceUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        super.onCreate(savedInstanceState);
		setContentView(R.layout.eol_banner);
		findViewById(R.id.btnGetOffer).setOnClickListener(this);
		findViewById(R.id.imgButtonClose).setOnClickListener(this);

		String appName = this.getString(R.string.bitdefendere_clueful_app);
		// eol_message is formatted with the app name as its argument.
		String mainMessage = this.getString(R.string.eol_message, appName);
		String offerDescription = this.getString(R.string.eol_offer_description);
		// Html.fromHtml turns markup in the offer string into styled spans for the TextView.
		Spanned offerDescriptionHtml = Html.fromHtml(offerDescription);

		TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
		tvMessage.setText(mainMessage);

		TextView tvOffer = (TextView) findViewById(R.id.tvOffer);
		tvOffer.setText(offerDescriptionHtml);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent startIntent = getIntent();
		if (startIntent.hasExtra("start_from_notification")) {
			// open is called before the setter, and commit after it.
			CluefulPreferences pref = new CluefulPreferences();
			pref.open(this);
			pref.setEolNotificationShown();
			pref.commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnGetOffer:
				// ACTION_VIEW with a market: URI hands the link to whichever app handles store
				// links.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.example.security&referrer=utm_source%3Deol_standalone%26promo_campaign%3DYOUR_PROMO_CAMPAIGN_ID"));
				startActivity(intent);
				break;
			case R.id.imgButtonClose:
				finish();
				break;
		}
	}
}
