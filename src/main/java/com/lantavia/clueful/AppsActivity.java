/*
 * Shows the app list, with a side details pane in layouts that include one, filtered by the
 * APPS_FILTER value in the launching intent. AppsFragment reads that value through getFilter,
 * builds its list and hands it back through setApps. When an app is picked, the details pane and
 * header are bound if the pane exists; otherwise AppDetailsActivity is started for a result. Scan
 * start and finish, which the activity receives while registered with BDApplication between
 * onCreate and onDestroy, are passed to handler as messages. Uninstall and filter changes come
 * back through onActivityResult.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bd.android.shared.DeviceUtils;
import com.bd.android.shared.LicenseException;
import com.lantavia.clueful.sdk.CluefulSdk;
import com.lantavia.clueful.sdk.ClueDetails;

import java.util.List;

public class AppsActivity extends FragmentActivity implements DetailsController, AppListListener, ScanListener {	
	/**
	 * Receives message 2 on scan start, 1 on scan finish and 3 from updateHeader; their handling
	 * is in AppsActivityHandler.
	 */
	Handler handler = new AppsActivityHandler(this);
	AppsFragment appsFragment;
	AppDetailsFragment detailsFragment;
	View headerView;
	private ClueDetails selectedApp;
	/**
	 * Integer.MAX_VALUE when the intent carries no APPS_FILTER; AppsFragment compares against that
	 * value to decide whether to filter.
	 */
	private int appsFilter;
	/**
	 * A package name taken from the intent action when MODE is 2; setApps uses it for one
	 * selection and then clears it.
	 */
	private String intentAction;
	
	/**
	 * Set by setApps when the list is empty, so the activity finishes on its next onResume rather
	 * than at once.
	 */
	private boolean finishOnResume;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Phones are locked to portrait; tablets keep free rotation.
		if (!DeviceUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Intent intent = getIntent();
		appsFilter = intent.getIntExtra("APPS_FILTER", Integer.MAX_VALUE);
		
		int intentMode = intent.getIntExtra("MODE", 1); 
		if (intentMode == 2) {	// opened for a specific app, named by the action
			intentAction = intent.getAction();
		} else {
			intentAction = null;
		}
		
		// The intent fields are read before setContentView creates the fragments that call back
		// into getFilter and setApps.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.apps_activity);

		appsFragment = (AppsFragment) getSupportFragmentManager().findFragmentById(R.id.apps_activity_fragment);
		// Null in layouts without a details pane; that null is what makes selectApp start
		// AppDetailsActivity instead.
		detailsFragment = (AppDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.apps_details_fragment);
		headerView = findViewById(R.id.apps_activity_header);
		
		((Button)headerView.findViewById(R.id.header_filter)).setOnClickListener(new AppsFilterClickListener(this));
		((Button)headerView.findViewById(R.id.header_menu)).setOnClickListener(new AppsSettingsClickListener(this));
		
		BDApplication.instance.updateRiskLevelLabels();
		
		// Paired with removeListener in onDestroy, so scan callbacks stop once the activity is
		// destroyed.
		BDApplication.instance.addListener(this);
	}
	
	@Override
	protected void onDestroy() {
		BDApplication.instance.removeListener(this);
		appsFragment = null;
		detailsFragment = null;
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onStart() {
		super.onStart();
		com.google.analytics.tracking.android.EasyTracker.getInstance().activityStart(this);
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		com.google.analytics.tracking.android.EasyTracker.getInstance().activityStop(this);
	}	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:
			// Short press opens settings; true is returned for long presses too, so the default
			// menu handling never runs for this key.
			if (!event.isLongPress()) {
				Intent intent = new Intent(BDApplication.instance, SettingsActivity.class);
				startActivity(intent);
			}
			return true;	
		}
		
		return super.onKeyUp(keyCode, event);
	}
		
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// No header update or refresh when the list emptied earlier.
		if (finishOnResume) {
			finish();			
		} else {
			updateHeader();
			BDApplication.instance.scanEngine.refreshIfStale();
		}

	}

	/**
	 * The header background follows the filter: the three values 2147483644 to 2147483646 give
	 * green, orange and red, and any other value gives the unknown background. The update bar then
	 * shows one of three states: a waiting message while a refresh is pending, a connect message
	 * for networkState -2, or a server message for any other non-zero state.
	 */
	final void updateHeader() {
		
		// if filter-based details
		switch (appsFilter) {
		case 2147483644:
			headerView.setBackgroundResource(R.drawable.bg_green_header);
			break;
		case 2147483645:
			headerView.setBackgroundResource(R.drawable.bg_orange_header);
			break;
		case 2147483646:
			headerView.setBackgroundResource(R.drawable.bg_red_header);
			break;	
		default:
		 	headerView.setBackgroundResource(R.drawable.bg_unknown_header);
		 	break;
		}

		// update network problems if any
		BDApplication application = BDApplication.instance;
		
		View updateLayout = findViewById(R.id.apps_activity_update_layout);
		TextView updateView = (TextView) updateLayout.findViewById(R.id.update_message);
		if (BDApplication.refreshPending) {
			updateLayout.setVisibility(View.VISIBLE);
			updateView.setText(R.string.cloud_wait);
			// The view background must be an AnimationDrawable; frame animations do not run until
			// started.
			AnimationDrawable frameAnimation = (AnimationDrawable) updateLayout.findViewById(R.id.update_loading).getBackground();
			frameAnimation.start();
		} else {
			if (application.networkState == -2) {
				updateLayout.setVisibility(View.VISIBLE);
				updateView.setText(R.string.connect_internet);
				// Message 3 is posted 3000 ms later for the handler to act on the bar.
				handler.sendEmptyMessageDelayed(3, 3000);
			} else if (application.networkState != 0) {
				updateLayout.setVisibility(View.VISIBLE);
				updateView.setText(R.string.server_down);
				handler.sendEmptyMessageDelayed(3, 3000);
			} else {
				// On API 14 and 15 the bar is not hidden here; message 3 is posted after 100 ms
				// instead.
				if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ) {
					handler.sendEmptyMessageDelayed(3,100);
				}	else {
					updateLayout.setVisibility(View.GONE);
				}
				
			}
			// Resetting means a network problem is shown once; the next call without a new problem
			// takes the hide path. This is skipped while a refresh is pending.
			application.networkState = 0;	
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// onNewIntent does not replace getIntent, so the mode and filter are read from the new
		// intent here.
		int intentMode = intent.getIntExtra("MODE", 1); 
		if (intentMode == 2) {	// opened for a specific app, named by the action
			intentAction = intent.getAction();
		} else {
			intentAction = null;
		}
		// setFilter refreshes the list, which reaches setApps, where the new intentAction picks
		// the selection.
		setFilter(intent.getIntExtra("APPS_FILTER", Integer.MAX_VALUE));		
	}
	
	@Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
  
  	if(resultCode == Activity.RESULT_OK){
  		// Request code 1 comes both from AppDetailsActivity (selectApp) and from the uninstall
  		// screen; 2 is a filter change.
  		switch (requestCode) {
  		case 1: 
				com.google.analytics.tracking.android.GoogleAnalytics.getInstance(BDApplication.instance).getDefaultTracker().sendEvent("UserActions", "Uninstall", "AppsActivity", 0l);
			
				// Only in the two-pane layout, the neighbour of the old selection in the same list
				// is chosen. For example, with 5 apps and index 4 selected, 4+1<5 fails and index
				// 3 is taken. With a single app at index 0, both tests fail and the activity
				// finishes. When the app is not in the list, indexOf gives -1, so index 0 is
				// taken.
				if (detailsFragment != null) {
					// uninstalled app
					List apps = appsFragment.getApps();
					int selectedAppPosition = apps.indexOf(selectedApp);
					selectedApp = null;
					if (selectedAppPosition + 1 < apps.size()) { // select next app down
						selectedAppPosition++;
						selectedApp = (ClueDetails) apps.get(selectedAppPosition);
					} else if (selectedAppPosition > 0) { // select next app above
						selectedAppPosition--;
						selectedApp = (ClueDetails) apps.get(selectedAppPosition);
					}   					
						
					if (selectedApp != null) {
						appsFragment.setSelectedApp(selectedApp);
						detailsFragment.bindAppInfo(false);
						updateDetailsHeader();
					} else {
						finish();
					}
				}
				break;
			case 2: 	
				// change filter
				setFilter(intent.getIntExtra("FILTER", Integer.MAX_VALUE));

				break;
			}
  	} else {
			// Any result other than OK clears the pending flag that uninstall() set before launching
			// the uninstall.
			BDApplication.instance.scoreUpdatePending = false;
  	}


  }

	@Override
	public final int getFilter() {
		return appsFilter;
	}

	@Override
	public final void selectApp(ClueDetails app) {
		
		selectedApp = app;
		if (detailsFragment == null) {
			Intent intent = new Intent(BDApplication.instance, AppDetailsActivity.class);
			BDApplication.instance.selectedApp = app;
			startActivityForResult(intent, 1);
		} else {
			appsFragment.setSelectedApp(app);
			detailsFragment.bindAppInfo(false);
			updateDetailsHeader();
		}
	}	
	
	/*
	 * ScanListener implementation
	 */	
	@Override
	public final void onScanStarted() {
		// Scan callbacks are forwarded as handler messages: 2 for start, 1 for finish.
		handler.sendEmptyMessage(2);
	}

	@Override
	public final void onScanFinished() {
		handler.sendEmptyMessage(1);
	}

	/**
	 * refreshList reads appsFilter back through getFilter, so it must be assigned first.
	 */
	private void setFilter(int filter) {
		appsFilter = filter;
		if (appsFragment != null) {
			appsFragment.refreshList();  
		}
	}

	@Override
	public final ClueDetails getAppInfo() {
		return selectedApp;
	}	
	
	@Override
	public final void uninstall() {
		// Set before launch; onActivityResult clears it on any non-OK result.
		BDApplication.instance.scoreUpdatePending = true;
		// selectedApp must not be null here, because its package is the one uninstalled.
		Uri packageURI = Uri.fromParts("package", selectedApp.packageName, null);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
		try {
			// Any exception from launching the uninstall screen is caught and dropped.
			startActivityForResult(intent, 1);				
		} catch (Exception e) {
			// ignored
		}

	}

	@Override
	public final void share() {
		ShareHelper.share(0, selectedApp, this);
	}		
	
	@Override
	public final void setApps(List apps) {
		
		if (apps.size() > 0) {
			if (detailsFragment != null) {
				int selectedAppPosition = 0;
				// select the app named by the intent action, if any
				if (intentAction != null) {
			    for (int i = 0; i < apps.size(); i++) {
			    	// For example, with apps [a, b, c] and intentAction equal to b's package name,
			    	// position 1 is selected; with no match it stays 0.
			    	if (((ClueDetails) apps.get(i)).packageName.equals(intentAction)) {
	  	    		selectedAppPosition = i;
	  	    		break;
			    	}
			    }
				}
				if (selectedAppPosition == apps.size()) {
					selectedAppPosition = 0;
				}
				
				selectedApp = (ClueDetails) apps.get(selectedAppPosition);
				appsFragment.setSelectedApp(selectedApp);
				detailsFragment.bindAppInfo(false);
				updateDetailsHeader();	
				// Later refreshes fall back to the first app.
				intentAction = null; // the intent action is used for one selection only
			}

		} else {	// no apps left, exit
			finishOnResume = true;
		}
	}

	@Override
	public final boolean showsAppName() {
		return false;
	}

	@Override
	public final void showHeaderLevel(final int level) {
		// ignore
	}
	
	/**
	 * Does nothing unless the header layout holds header_details. Levels 0 to 3 set a dot image
	 * and title colour and return early.
	 */
	private void updateDetailsHeader() {
		View detailsHeader = headerView.findViewById(R.id.header_details);
		
		if (detailsHeader != null) {
			ImageView imageView = (ImageView)detailsHeader.findViewById(R.id.header_app_icon);
			ImageView dotView = (ImageView)detailsHeader.findViewById(R.id.header_dot);
			TextView appTitleView = (TextView)detailsHeader.findViewById(R.id.header_app_name);
			Resources r = getResources();
			
			CluefulSdk instance = CluefulSdk.getInstance();
				
			detailsHeader.setVisibility(View.VISIBLE);
			
			// set icon if found
			Drawable icon = null;
			try {
				// A LicenseException leaves icon null, so the previous image stays in place.
				icon = instance.getIcon(selectedApp); 
			} catch (LicenseException e) {
				icon = null;
			}
			
			if (icon != null) {
				imageView.setImageDrawable(icon);
			}					

			// set title
			appTitleView.setText(selectedApp.title);
			

			// show the level dot
			dotView.setVisibility(View.VISIBLE);
			
			int detailsLevel = detailsFragment.getHeaderLevel(); 
			switch (detailsLevel ) {
			
			case 0:
				 dotView.setImageResource(R.drawable.dot_green);
				 appTitleView.setTextColor(r.getColor(R.color.green_dot));
				 return;
				
			case 1:
				dotView.setImageResource(R.drawable.dot_orange);
				appTitleView.setTextColor(r.getColor(R.color.orange_dot));
				return;

			case 2:
				dotView.setImageResource(R.drawable.dot_half_orange);
				appTitleView.setTextColor(r.getColor(R.color.orange_dot));
				return;

			case 3:
				dotView.setImageResource(R.drawable.dot_red);
				appTitleView.setTextColor(r.getColor(R.color.red_dot));
				return;

			case -1:
				// Opaque light grey title colour; level -1 shows no dot.
				appTitleView.setTextColor(0xFFF2F2F2);
				break;
			}							
			
			// Reached only for level -1 or a level outside 0 to 3; for the latter the title colour
			// is left unchanged.
			dotView.setVisibility(View.GONE);
			
		}		
			
	}
	
}
