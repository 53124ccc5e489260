/*
 * Application singleton that starts the CluefulSdk scan engine once the EULA has been accepted,
 * acts as its listener and keeps the scan results ready for the screens. Each onAppUpdated call
 * stores the app in scanItems, fills the placeholders in its clue titles and files it into
 * per-category and per-risk-level lists in itemsByLevel. onStatus then sorts every list,
 * recomputes the privacy score and tells each registered ScanListener the scan finished. The class
 * also posts a version check whose reply arrives in onResponse, and re-arms a broadcast alarm for
 * 12 hours later on each such check.
 */
package com.lantavia.clueful;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.bd.android.shared.DeviceUtils;
import com.bd.android.shared.Endpoint;
import com.bd.android.shared.HttpManager;
import com.bd.android.shared.HttpManagerBuilder;
import com.bd.android.shared.HttpResult;
import com.bd.android.shared.LicenseException;
import com.bd.android.shared.AppLogger;
import com.bd.android.shared.ResponseListener;
import com.lantavia.clueful.sdk.AppClueInfo;
import com.lantavia.clueful.sdk.CategoryInfo;
import com.lantavia.clueful.sdk.ClueDetails;
import com.lantavia.clueful.sdk.CluefulListener;
import com.lantavia.clueful.sdk.CluefulSdk;

/**
 * ACRA reports crashes silently, with no prompt to the user, and sends only the report fields
 * listed here.
 */
@ReportsCrashes(
		formUri = "https://crash-reports.example/jose/errors",
		mode = ReportingInteractionMode.SILENT,
		customReportContent = {
			ReportField.REPORT_ID,
			ReportField.APP_VERSION_CODE,
			ReportField.APP_VERSION_NAME,
			ReportField.PACKAGE_NAME,
			ReportField.FILE_PATH,
			ReportField.PHONE_MODEL,
			ReportField.BRAND,
			ReportField.PRODUCT,
			ReportField.ANDROID_VERSION,
			ReportField.BUILD,
			ReportField.TOTAL_MEM_SIZE,
			ReportField.AVAILABLE_MEM_SIZE,
			ReportField.CUSTOM_DATA,
			ReportField.IS_SILENT,
			ReportField.STACK_TRACE,
			ReportField.INITIAL_CONFIGURATION,
			ReportField.CRASH_CONFIGURATION,
			ReportField.DISPLAY,
			ReportField.USER_APP_START_DATE,
			ReportField.USER_CRASH_DATE,
			ReportField.DUMPSYS_MEMINFO,
			ReportField.DEVICE_ID,
			ReportField.INSTALLATION_ID,
			ReportField.DEVICE_FEATURES,
			ReportField.ENVIRONMENT,			
			ReportField.SHARED_PREFERENCES,
			ReportField.SETTINGS_SYSTEM,
			ReportField.SETTINGS_SECURE,
		},
		formKey = ""
	)
public class BDApplication extends Application implements ResponseListener, CluefulListener {
	// Set at the very start of onCreate, so other classes and the alarm code in sendVersionCheck
	// can reach the application through this static field.
	public static BDApplication instance = null;
	// Mirrors the EULA acceptance read in onCreate; while false, initScanEngine does nothing and
	// no EOL notification is posted.
	public static boolean updatesEnabled = false;
	// True from onUpdateStarted until onStatus or onAppRemoved reports the end of a scan.
	protected static boolean refreshPending = true;
	
	CluefulSdk scanEngine;
	protected List categories;
	protected List<ClueDetails> scanItems = new LinkedList<ClueDetails>();
	// Keyed by server category id or by one of the three built-in risk level ids; each value is a
	// LinkedList of ClueDetails, and one app can sit in several lists at once.
	protected HashMap itemsByLevel = new LinkedHashMap();
	// Filled only by onCategoriesUpdated; fillPlaceholders tests each clue's categoryMask against
	// these ids as bit flags.
	protected HashMap categoriesById = new LinkedHashMap(8);
	
	// Holds the three built-in risk levels made in onCreate, which findRiskLevel uses when an id
	// is not a server category.
	protected List riskLevels = new ArrayList(3);
	
	// Queue of newly installed package names filled by onPackageAdded; onAppUpdated posts one
	// notification per queued package and then drops it, setting the field back to null once the
	// queue is empty.
	protected List notifyPackages;
	
	public ClueDetails selectedApp;

	protected int networkState;
	protected int score;
	protected int previousScore;
	// When true, the next recalculateScore clears it and posts handler message 2, but only if the
	// new score is higher than the previous one.
	protected boolean scoreUpdatePending;
	
	// Resolved once in onCreate from the color resources so they can be read without a Context.
	protected static int redDotColor;
	protected static int orangeDotColor;
	protected static int greenDotColor;
	protected static int redBgColor;
	protected static int orangeBgColor;
	protected static int greenBgColor;
	
	// Every access, both adding and iterating, synchronizes on this list, so registration from one
	// thread cannot clash with notification on another.
	protected LinkedList listeners = new LinkedList();
	private boolean initialized = false;
	
	protected Handler handler = new BDApplicationHandler(this);
	
	@Override
	public void onCreate() {
		// Assigned before super.onCreate so the static instance already exists during the rest of
		// startup.
		instance = this;
		super.onCreate();
		
		ACRA.init(this);
		
		Resources res = getResources();
		BDApplication.redDotColor = res.getColor(R.color.red_dot);
		BDApplication.orangeDotColor = res.getColor(R.color.orange_dot);
		BDApplication.greenDotColor = res.getColor(R.color.green_dot);
		BDApplication.redBgColor = res.getColor(R.color.red_bg);
		BDApplication.orangeBgColor = res.getColor(R.color.orange_bg);
		BDApplication.greenBgColor = res.getColor(R.color.green_bg);
		
		// high risk level
		CategoryInfo catInfo = new CategoryInfo();
		// Built-in level ids that onAppUpdated also uses as itemsByLevel keys;
		// updateRiskLevelLabels matches on the same three values.
		catInfo.id = 2147483646;
		catInfo.rank = 1;
		riskLevels.add(catInfo);
		
		// mildly risky level
		catInfo = new CategoryInfo();
		catInfo.id = 2147483645;
		catInfo.rank = 5;
		riskLevels.add(catInfo);
		
		// low risk level
		catInfo = new CategoryInfo();
		catInfo.id = 2147483644;
		// Ranks go 1, 5 and Integer.MAX_VALUE, so the low-risk level ranks after any smaller rank.
		catInfo.rank = Integer.MAX_VALUE;
		riskLevels.add(catInfo);
		
		updateRiskLevelLabels();
		
		CluefulPreferences prefs = new CluefulPreferences();
		prefs.open(this);
		// Has to be read before initScanEngine, which returns at once while this flag is false.
		updatesEnabled = prefs.isEulaAccepted();
		
		initScanEngine();
		
		// The notification opens EOLActivity with start_from_notification set, and it clears
		// itself when tapped.
		if ((!prefs.isEolNotificationShown()) && (updatesEnabled)) {
			NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.bitdefendere_clueful_app))
				.setContentText(getString(R.string.eol_notification_message))
				.setWhen(System.currentTimeMillis());
				
			Intent noti = new Intent(this, EOLActivity.class);
			noti.putExtra("start_from_notification", true);
	        
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	        stackBuilder.addNextIntent(noti);
	        
	        // FLAG_UPDATE_CURRENT with request code 0 reuses the existing PendingIntent and swaps
	        // in the new extras.
	        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	        
			nb.setContentIntent(pendingIntent);
			nb.setAutoCancel(true);
	        
			NotificationManager mng = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is the hash of a fixed string, so posting again replaces the
			// earlier one instead of stacking a second.
			mng.notify("privacy_advisor_eol".hashCode(), nb.build());
		}
	}
	
	// Fills the localized singular and plural names and descriptions of the built-in levels by id;
	// an entry whose id is not one of the three is left unchanged.
	protected final void updateRiskLevelLabels() {
		Resources res = getResources();
		for (Iterator iter = riskLevels.iterator();iter.hasNext();) {
			CategoryInfo catInfo = (CategoryInfo)iter.next();
			switch (catInfo.id) {
				case 2147483646: {
					catInfo.singularName = res.getString(R.string.high_risk_one);
					catInfo.pluralName = res.getString(R.string.high_risk_many);
					catInfo.singularDescription = res.getString(R.string.high_risk_one_desc);
					catInfo.pluralDescription = res.getString(R.string.high_risk_many_desc);
					break;
				}
				case 2147483645: {
					catInfo.singularName = res.getString(R.string.midly_risk_one);
					catInfo.pluralName = res.getString(R.string.midly_risk_many);
					catInfo.singularDescription = res.getString(R.string.midly_risk_one_desc);
					catInfo.pluralDescription = res.getString(R.string.midly_risk_many_desc);
					break;
				}
				case 2147483644: {
					catInfo.singularName = res.getString(R.string.low_risk_one);
					catInfo.pluralName = res.getString(R.string.low_risk_many);
					catInfo.singularDescription = res.getString(R.string.low_risk_one_desc);
					catInfo.pluralDescription = res.getString(R.string.low_risk_many_desc);
					break;
				}
			}
		}
	}
	
	// Runs only when no engine exists yet and the EULA is accepted, so it may be called again
	// later, for example after acceptance, and still start the engine exactly once.
	public final void initScanEngine() {
		if ((scanEngine == null) && (updatesEnabled)) {
			// Drops results cached by any earlier run, because the engine refills them through
			// onAppUpdated.
			scanItems.clear();
			itemsByLevel.clear();
			
			scanEngine = CluefulSdk.getInstance();
			// This application is passed as both arguments; afterwards the engine reports back
			// through the CluefulListener methods.
			scanEngine.initialize(this, this);
			try {
				scanEngine.refresh();
			}
			catch (LicenseException e) {
				
			}
			
			sendVersionCheck();
		}
	}
	
	// Needs scanEngine to be set, which happens only after initScanEngine ran with updatesEnabled
	// true.
	public final void refreshScan() {
		try {
			scanEngine.forceRefresh();
		}
		catch (LicenseException e) {
			
		}
	}

	public final void addListener(ScanListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public final void removeListener(ScanListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	// Posts a JSON body with the package, versionCode and device id to the endpoint
	// asynchronously; the reply comes back to onResponse because this object is the HttpManager
	// listener.
	final public void sendVersionCheck() {
		String action = "MOBILE_CHECK_VERSION";
		
		String packName = getPackageName();
        
		int version = 0;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(packName, 0);
			version = pi.versionCode;
		}
		catch (NameNotFoundException e) {
		}
		
		String deviceMd5 = null;
		try {
			deviceMd5 = DeviceUtils.getDeviceId2(this);
		}
		catch (Exception e) {
		}
			
		// Falls back to "unknown" when the id lookup throws or returns null, so the request is
		// still sent.
		if (deviceMd5 == null) deviceMd5 = "unknown";
		
		HttpManager hm = new HttpManagerBuilder().setListener(this).build();
		
		JSONObject jsonObject = new JSONObject();		
		String body;
		try {
			jsonObject.put("action", action);
			jsonObject.put("PACKAGE",packName);
			jsonObject.put("VERSION_CODE", version);
			jsonObject.put("DEVICE_ID_MD5", deviceMd5);
		}		
		catch (JSONException e) {
			AppLogger.logError(e.toString());
		}
		catch (Exception e) {
			AppLogger.logError(e.toString());
		}
		finally {
			// Built in finally, so even when a put throws, whatever fields were already added are
			// still sent.
			body = jsonObject.toString();
		}	
		
	    try {
	    	Endpoint endpoint = new Endpoint("jose", "lithium");
	    	hm.postAsync(endpoint, body);
	    }
		catch (Exception e) {
			AppLogger.logError(e.toString());
		}
		
	    //schedule refresh in 12 hours
		Intent update = new Intent(instance, RefreshReceiver.class);
		// Request code -1 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
		// AlarmManager.set replaces the pending alarm instead of adding another.
		PendingIntent pending = PendingIntent.getBroadcast(instance, -1, update, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)instance.getSystemService(Context.ALARM_SERVICE);
		// 43200000 ms is 12 hours; RTC does not wake the device, so the broadcast may arrive late
		// while it sleeps.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+43200000L, pending);
	}
	
	// Looks in the server categories first and then in the three built-in levels; returns null
	// when the id is in neither.
	final protected CategoryInfo findRiskLevel(int levelId) {
		CategoryInfo res = (CategoryInfo)categoriesById.get(levelId);
		if (res == null) {
			for (Iterator iter = riskLevels.iterator();iter.hasNext();) {
				CategoryInfo level = (CategoryInfo)iter.next();
				if (level.id == levelId) {
					return level;
				}
			}
		}
		
		return res;
	}
	
	final protected List getCategories() {
		return categories;
	}
	
	// Returns the ids of every server category whose bit is set in any clue's categoryMask, adding
	// the app to that category's list; the same id can appear more than once. It also rewrites
	// each clue's longTitle by swapping %key markers for text built from the clue's JSON params.
	// Returns null when the app has no clues.
	private List fillPlaceholders(ClueDetails app) {
		List res = null;
		
		if (app.clues != null) {
			res = new ArrayList(16);
			for (int i = 0;i < app.clues.length;i++) {
				AppClueInfo clue = app.clues[i];
				if (clue == null) {
					//it seems we have a problem here
					continue;
				}
				
				// A category matches when its id shares at least one bit with the mask; for
				// example, a mask of 6 matches ids 2 and 4 but not 1.
				if ((categoriesById != null) && (clue.categoryMask != 0)) {
					for (Iterator riter = categoriesById.values().iterator();riter.hasNext();) {
						CategoryInfo catInfo = (CategoryInfo)riter.next();
						if ((clue.categoryMask & catInfo.id) != 0) {
							List level = (List)itemsByLevel.get(catInfo.id);
							if (level == null) {
								level = new LinkedList();
								itemsByLevel.put(catInfo.id, level);
							}
							
							// The indexOf check keeps an app from being listed twice when several
							// of its clues hit the same category.
							if (level.indexOf(app) < 0) level.add(app);
							// The id goes into the affected list so that onAppUpdated does not
							// remove the app from this category afterwards.
							res.add(catInfo.id);
						}
					}
				}
				
				if (clue.params != null) {
					JSONObject rplst = null;
					try {
						rplst = (JSONObject)new JSONTokener(clue.params).nextValue();
					}
					catch (Exception e) {
						
					}
					
					if (rplst != null) {
						for (Iterator it = rplst.keys();it.hasNext();) {
							String rpjkey = (String)it.next();
							JSONArray rplist = null;
							try {
								rplist = rplst.getJSONArray(rpjkey);
							}
							catch (Exception e) {
								
							}
							
							String rpname = "%"+rpjkey;
							int kidx = clue.longTitle.indexOf(rpname);
							if (kidx >= 0) {
								//replace rpname
								boolean isBlock = (kidx+rpname.length()<clue.longTitle.length()) && (clue.longTitle.charAt(kidx+rpname.length()) == '#');
								
								// A missing or non-array value gives a null rplist and so a null
								// desc, which then becomes the localized unknown text.
								String desc = buildDescription(rplist, isBlock);
								if (isBlock) {
									if ((desc == null) || (desc.length() <= 0)) {
										clue.longTitle = clue.longTitle.replace(rpname+"#", getString(R.string.unknown));
									}
									else clue.longTitle = clue.longTitle.replace(rpname+"#", desc);
								}
								else {
									if ((desc == null) || (desc.length() <= 0)) {
										clue.longTitle = clue.longTitle.replace(rpname, getString(R.string.unknown));
									}
									else clue.longTitle = clue.longTitle.replace(rpname, desc);
								}
							}
						}
					}
				}
				else {
					//replace %1 with unknown
					if (clue.longTitle.indexOf('%') >= 0) {
						clue = new AppClueInfo(clue);
						clue.longTitle = clue.longTitle.replace("%1#", "unknown");
						clue.longTitle = clue.longTitle.replace("%1", "unknown");
					}
					
					if (clue.longTitle.indexOf('%') >= 0) {
						clue = new AppClueInfo(clue);
						clue.longTitle = clue.longTitle.replace("%2", "unknown");
					}
					
					app.clues[i] = clue;
				}
			}
		}
		
		return res;
	}
	
	// Returns true when item1 should come before item2: items in state 4 go last, items with clues
	// go before items without, and then clue weights are compared position by position, higher
	// first. When all shared positions tie, the item with more clues comes first.
	private static boolean compareItems(ClueDetails item1, ClueDetails item2) {
		if (item1.state == 4) return false;
		
		if (item2.state == 4) return true;
		
		if (item1.clues != null) {
			if (item2.clues == null) return true;
			
			for (int i=0;(i<item1.clues.length)&&(i<item2.clues.length);i++) {
				AppClueInfo clue1 = item1.clues[i];
				AppClueInfo clue2 = item2.clues[i];
				if (clue1 == null) {
					return false;
				}
				if (clue2 == null) return true;
				
				// For example, first-clue weights of 8000 and 3000 decide the order at once, and
				// the later clues are never read.
				if (clue1.weight > clue2.weight) return true;
				else if (clue1.weight < clue2.weight) return false;
			}
			
			if (item1.clues.length > item2.clues.length) return true;
		}
		else return false;
		
		return false;
	}
	
	// In-place quicksort that partitions around the middle element, with compareItems as the
	// ordering test, so each list ends up riskiest first.
	private void quickSort(List elements, int left, int right) {
		int i = left, j = right;
		
		// For left 3 and right 8, the shift gives (11 >> 1) = 5 as the pivot index.
		int mid = (left+right) >> 1;
		ClueDetails tmid = (ClueDetails)elements.get(mid);
		
		// The i <= right and left <= j bounds stop the scans at the ends of the range even if
		// compareItems returns true for every element.
		while (i <= j) {
			while (i <= right && compareItems((ClueDetails)elements.get(i), tmid)) i++;
			
			while (left <= j && compareItems(tmid, (ClueDetails)elements.get(j))) j--;
			
			if (i <= j) {
				if (i != j) {
					ClueDetails tmp = (ClueDetails)elements.get(i);
					elements.set(i, elements.get(j));
					elements.set(j, tmp);
				}
				
				i++; j--;
			}
		}
		
		// Each half is sorted again only while it still has at least two elements.
		if (left < j) quickSort(elements, left, j);
		if (i < right) quickSort(elements, i, right);
	}
	
	// Records an app result from the engine, posts a notification for packages queued by
	// onPackageAdded, and moves the app into the matching category and risk level lists. Any list
	// it no longer belongs to loses it.
	@Override
	public final int onAppUpdated(ClueDetails updated) {
		int score = 0;
		
		// The engine may report the same app more than once, so it is added only the first time.
		if (scanItems.indexOf(updated) < 0) {
			scanItems.add(updated);
		}
		
		if ((notifyPackages != null) && (notifyPackages.size()>0)) {
			pkloop:
			for (Iterator pkiter = notifyPackages.iterator();pkiter.hasNext();) {
				String pkname = (String)pkiter.next();
				if (pkname.equals(updated.packageName)) {
					// States 2 and 3 notify and then leave the queue, state 4 leaves the queue
					// without a notification, and any other state breaks out of pkloop with the
					// package still queued for a later update.
					switch (updated.state) {
						case 2:
						case 3: {
							int riskLevel = 0;
							if (updated.clues != null) {
								AppClueInfo clue = updated.clues[0];
								if (clue != null) {
									// Only the first clue is read; for example, a weight of 7500
									// opens PrivacyDialog and gives riskLevel 3, 3000 gives 1, and
									// 2000 or less keeps 0.
									if (clue.weight>7000) {
										//show dialog
										
										Intent i = new Intent(getApplicationContext(), PrivacyDialog.class);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.putExtra("PACKAGE", pkname);
										startActivity(i);
									}
									
									if (clue.weight>7000) riskLevel = 3;
									else if (clue.weight>2000) riskLevel = 1;
								}
							}
							
							String categoryDesc = null;
							String notificationTitle = null;
							Context ctx = getApplicationContext();
							
							Intent actions;
							// On tablets the notification opens the app list instead of the
							// details screen; the package name is set as the intent action and
							// MODE is 2.
							if(DeviceUtils.isTablet(ctx)){
							    //if device is tablet, we comeback at apps list
							    actions = new Intent(ctx, AppsActivity.class);
							}
							else{
							    actions = new Intent(ctx, AppDetailsActivity.class);
							}
							actions.setAction(pkname);
							actions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							actions.putExtra("MODE", 2);
							
							PendingIntent details = PendingIntent.getActivity(getApplicationContext(), 0, actions, PendingIntent.FLAG_UPDATE_CURRENT); 
							String appName = updated.title;
							
							NotificationManager nmng = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							RemoteViews customNotificationView = new RemoteViews(getPackageName(), R.layout.custom_notification);
							
							switch (riskLevel) {
							case 0: {
								categoryDesc = getString(R.string.notification_low);
								notificationTitle = String.format(getString(R.string.notification_ticker_low), appName);
								break;
							}
							case 1: {
								categoryDesc = getString(R.string.notification_medium);
								notificationTitle = String.format(getString(R.string.notification_ticker_medium), appName);
								break;
							}
							case 3: {
								categoryDesc = getString(R.string.notification_high);
								notificationTitle = String.format(getString(R.string.notification_ticker_high), appName);
								break;
							}
							}
							
							customNotificationView.setTextViewText(R.id.notification_app_name, appName);
							customNotificationView.setTextViewText(R.id.notification_app_desc, categoryDesc);
								
							Notification noti = new Notification(R.drawable.notification_icon, notificationTitle,
									System.currentTimeMillis());
							noti.contentView = customNotificationView;	
							noti.contentIntent = details;
							noti.flags |= Notification.FLAG_AUTO_CANCEL;
							// The id is the package name's hash, which lets onAppRemoved cancel
							// this notification later.
							nmng.notify(pkname.hashCode(), noti);
							
							break;
						}
						case 4: break;
						default: break pkloop;
					}
					
					//remove pkname from queue
					notifyPackages.remove(pkname);
					
					// The loop breaks right after the removal, so the iterator is never advanced
					// past a changed list.
					if (notifyPackages.size() == 0) {
						notifyPackages = null;
					}
					break;
				}
			}
		}
		
		// Has to run before the level code below, because its returned category ids keep the app
		// in those category lists.
		List affected = fillPlaceholders(updated);
		
		if (updated.state != 1) {
			// 0 = special category, low risk otherwise
			int riskLevelId = (updated.state == 4) ? 0 : 2147483644;
			if (updated.clues != null) {
				AppClueInfo clue = updated.clues[0];
				if (clue != null) {
					if (clue.weight>7000) {
						riskLevelId = 2147483646;
					}
					else if (clue.weight>2000) {
						riskLevelId = 2147483645;
					}
				}
			}
			
			// State 4 apps skip this step, so the loop below takes them out of every risk level
			// list.
			if (riskLevelId != 0) {
				List level = (List)itemsByLevel.get(riskLevelId);
				if (level == null) {
					level = new LinkedList();
					itemsByLevel.put(riskLevelId, level);
				}
				
				if (level.indexOf(updated) < 0) level.add(updated);
				
				//add riskLevelId to affected
				if (affected == null) affected = new ArrayList(8);
				affected.add(riskLevelId);
			}
			
			//remove updated from all others not affected lists
			for (Iterator iter = itemsByLevel.keySet().iterator();iter.hasNext();) {
				// Keys are boxed Integers, and indexOf on affected compares them by equals, so
				// matching ids keep the app in that list.
				int level = (Integer)iter.next();
				if ((affected != null) && (affected.indexOf(level) != -1)) continue;
				
				List cLvl = (List)itemsByLevel.get(level);
				if (cLvl != null) {
					cLvl.remove(updated);
				}
			}
		}
		
		return score;
	}
	
	// Sorts every itemsByLevel list that has at least two entries, then scanItems, all with
	// compareItems ordering.
	private void sortAllLists() {
		for (Iterator iter = itemsByLevel.values().iterator();iter.hasNext();) {
			List level = (List)iter.next();
			if (level.size() > 1) {
				quickSort(level, 0, level.size()-1);
			}
		}
		
		// recalculateScore depends on this order, because it weights apps by their position.
		if (scanItems.size()>0) quickSort(scanItems, 0, scanItems.size()-1);
	}

	// A null or empty list is ignored, so the previous categories stay in use; otherwise
	// categoriesById is rebuilt from scratch.
	@Override
	public final void onCategoriesUpdated(List categories) {
		if ((categories == null) || (categories.size() == 0)) return;
		
		this.categories = categories;
		categoriesById.clear();
		for (Iterator iter = categories.iterator();iter.hasNext();) {
			CategoryInfo catInfo = (CategoryInfo)iter.next();
			categoriesById.put(catInfo.id, catInfo);
		}
	}
	
	// Produces a score from 0 to 100, where 100 means no app in state 2 or 3 has a first clue.
	// Each counted clue's weight is scaled down by the square of its position, so the riskiest app
	// dominates. For example, first clues of 8000 and 4000 give weights of 0.8 and 0.1 and an
	// explanation of 6800, so 6800/0.9 is about 7556, and 100 - 75.56 rounds to 24.
	private void recalculateScore() {
		int gcount = 0;
		double explanation = 0;
		double total = 0;
		
		int lastClueId = -1;
		
		for (Iterator iter = scanItems.iterator();iter.hasNext();) {
			ClueDetails app = (ClueDetails)iter.next();
			if (((app.state == 2)||(app.state==3)) && (app.clues != null)) {
				AppClueInfo clue = app.clues[0];
				// Only a clue id equal to the one counted just before is skipped; after sorting,
				// this drops adjacent apps that share the same top clue.
				if ((clue != null) && (clue.id != lastClueId)) {
					gcount++;
					lastClueId = clue.id;
					double weight = (double)clue.weight / 10000 / (gcount*gcount);
					explanation += weight * (double)clue.weight;
					total += weight;
				}
			}
		}
		
		previousScore = score;
		
		if (gcount > 0) {
			// The multiplication by 0.01 maps a weighted average on the 0 to 10000 weight scale
			// onto 0 to 100, and the result is then subtracted from 100.
			double temp = (explanation/total)*0.01;
			temp = 100-temp;
			score = (int)Math.round(temp);
			if (score>100) score = 100;
			else if (score < 0) score = 0;
		}
		else score = 100;
		
		// previousScore holds the score from before this call, so message 2 goes out only when
		// this run raised the score.
		if (scoreUpdatePending) {
			scoreUpdatePending = false;
			if (score>previousScore)
				handler.sendEmptyMessage(2);
		}
	}
	
	// Inline mode joins the values as "a, b and c", using the localized "and"; a list with two
	// values becomes "a and b" and a list with one value is just "a". Block mode puts each value
	// on its own tab-indented "- " line and ends with a newline. A null array gives null.
	private String buildDescription(JSONArray rplist, boolean isBlock) {
		String res = null;
		if (rplist != null) {
			int size = rplist.length();	
			StringBuilder b = new StringBuilder(64);
			
			boolean hasStars = false;
			// Each element may be an object whose "v" string is used, or a plain value read with
			// getString; an element that yields neither is skipped.
			for (int i=0;i<size;i++) {
				JSONObject jso = null;
				try {
					Object item = rplist.get(i);
					if (item instanceof JSONObject) {
						jso = (JSONObject)item;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
				String value = null;
				if (jso != null) {
					try {
						value = jso.getString("v");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else try {
					value = rplist.getString(i);
				} catch (Exception e) {}
				
				if (value != null) {
					if (!isBlock) {
						if (i == 0) {
							//if start of list
							b.append(value);
						}
						else if (i==(size-1)) {
							//end
							b.append(" "+getString(R.string.and)+" "+value);
						}
						else {
							b.append(", "+value);
						}
					}
					else if ((value.length() == 0) || (value.equals("*"))) {
						// In block mode, empty or "*" values are not printed one by one; together
						// they add a single remote server line after the other items.
						hasStars = true;
					}
					else {
						b.append("\n\t- "+value);
					}
				}
			}
			
			if (isBlock) {
				if (hasStars) {
					//means server
					b.append("\n\t- "+((size>1)?getString(R.string.another_remote_server):getString(R.string.a_remote_server)));
				}
				
				// For example, ["a.com","*"] in block mode gives "\n\t- a.com\n\t- " followed by
				// the another_remote_server text and "\n", because the array has more than one
				// element.
				b.append('\n');
			}
			
			res = b.toString();
			b = null;
		}
		
		return res;
	}

	// Marks a scan as running and calls onScanStarted on each listener; an exception in one
	// listener does not stop the others.
	@Override
	public final void onUpdateStarted() {
		refreshPending = true;
		
		synchronized (listeners) {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				ScanListener listener = (ScanListener) iter.next();
				try {
					listener.onScanStarted();
				} 
				catch (Exception e) {
				}
			}
		}
	}
	
	// Stores the engine status and ends the pending refresh. It then sorts the lists, recomputes
	// the score and calls onScanFinished on each listener, in that order, so listeners see sorted
	// data and the new score.
	@Override
	public final void onStatus(int status) {
		networkState = status;
		refreshPending = false;
		
		// On status -2 with no network connection, a ConnectivityReceiver is registered, but only
		// when none exists yet, so repeated -2 statuses do not register it twice.
		if ((status == -2) && (connectivityReceiver == null)) {
			if (!DeviceUtils.isNetworkConnected(instance)) {
				connectivityReceiver = new ConnectivityReceiver();
				registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}
		
		sortAllLists();
		recalculateScore();
		
		synchronized (listeners) {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				ScanListener listener = (ScanListener) iter.next();
				try {
					listener.onScanFinished();
				} catch (Exception e) {
				}
			}
		}
		
		System.gc();
	}
	
	// Queues the package so that its first result in state 2, 3 or 4 is handled by the
	// notification code in onAppUpdated.
	@Override
	public final void onPackageAdded(String packageName) {
		if (notifyPackages == null) notifyPackages = new LinkedList();
		notifyPackages.add(packageName);
	}

	// Mimics a short scan: listeners get onScanStarted, the app leaves scanItems and every level
	// list, the score is recomputed and listeners get onScanFinished. No sort is needed, because
	// taking an item out leaves the lists in order.
	@Override
	public final void onAppRemoved(ClueDetails app) {
		onUpdateStarted();
		
		//cancel notification
		String pkname = app.packageName;
		NotificationManager nmng = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same package name hash id that onAppUpdated posted under.
		nmng.cancel(pkname.hashCode());
		
		scanItems.remove(app);
		for (Iterator iter = itemsByLevel.values().iterator();iter.hasNext();) {
			List list = (List)iter.next();
			list.remove(app);
		}
		
		recalculateScore();
		
		//simulate onStatus
		refreshPending = false;
		
		synchronized (listeners) {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				ScanListener listener = (ScanListener) iter.next();
				listener.onScanFinished();
			}
		}
	}

	// Treats errorType 200 as success and reads the integer "v" from the "response" object; a
	// newer version posts an update notification that opens the package's store page. Any parse or
	// lookup failure is only logged.
	@Override
	public final void onResponse(HttpResult result) {
		if (result.errorType == 200) {
			try {
				JSONObject rpObj = (JSONObject)new JSONTokener(result.data).nextValue();
				if (rpObj != null) {
					String hiddenField = "response";
					JSONObject response = rpObj.getJSONObject(hiddenField);
					
					if (response.has("v")) {
						int serverVer = response.getInt("v");
						// Kept at 1 when the package lookup fails, so any server version above 1
						// counts as newer.
						int myVer = 1;

						try {
							PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
							myVer = pi.versionCode;
						}
						catch (NameNotFoundException e) {}
						
						if (serverVer > myVer) {
							//show update notification if not shown already for this version
							CluefulPreferences prefs = new CluefulPreferences();
							prefs.open(this);
							
							// The version that was last notified is saved in the preferences, so
							// each newer server version shows the notification only once.
							if (prefs.getUpdateVersion() < serverVer) {
								NotificationManager nmng = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
								RemoteViews customNotificationView = new RemoteViews(getPackageName(), R.layout.custom_notification);
								
								String updateNoti = getString(R.string.new_version_available);
								
								customNotificationView.setTextViewText(R.id.notification_app_name, updateNoti);
									
								String appPackageName = this.getPackageName();
								Notification noti = new Notification(R.drawable.notification_icon, updateNoti,
										System.currentTimeMillis());
								PendingIntent details = PendingIntent.getActivity(this,
										0,
										new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)), 
										0);
								noti.contentView = customNotificationView;	
								noti.contentIntent = details;
								noti.flags |= Notification.FLAG_AUTO_CANCEL;
								// Id 0 means a later update notification replaces this one.
								nmng.notify(0, noti);
								
								prefs.setUpdateVersion(serverVer);
								prefs.commit();
							}
						}
					}
				}
			}
			catch (Exception e) {
				AppLogger.logError(e.toString());
			}
		}
	}

	// Static so that the check in onStatus sees an existing receiver and never registers a second
	// one.
	static ConnectivityReceiver connectivityReceiver;
}
