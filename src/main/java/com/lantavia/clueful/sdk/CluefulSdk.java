package com.lantavia.clueful.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;

import com.bd.android.shared.AppLogger;
import com.bd.android.shared.LicenseException;

import java.util.List;

/**
 * Process-wide entry point; initialize must run before any other instance call or those calls
 * throw LicenseException.
 */
public final class CluefulSdk 
{
	/**
	 * Singleton instance
	 */
	private static CluefulSdk instance=null;
	
	/**
	 * Callback to send notifications
	 */
	private CluefulListener listener = null;
	
	private Context context;
	
	private AppListManager appListManager;
	
	private long lastRefreshTime = 0;
	
	private boolean initialized=false;
	
	/**
	 * flag set when data is already available in app
	 */
	protected boolean dataCached = false;
	
	private int errorCode=0;
	
	/**
	 * Packages for which isExcludedPackage returns true. Matching is exact, so subpackages are not
	 * covered.
	 */
	protected static String[] excludedPackages = {
		"com.android.vending", //android market
		"com.google.android.gms", //google play services
		
		"com.android.chrome", //chrome
		
		"com.android.browser", //Browser
		"com.google.android.apps.currents", //Currents
		"com.google.android.email", //Email
		"com.google.android.gm", //Gmail
		"com.google.android.googlequicksearchbox", //Google Search
		"com.google.android.apps.maps", //Google Maps
		"com.google.android.gsf", //Google Services Framework
		"com.sec.android.app.camera", //Samsung native camera
		"com.google.android.street", //Google Street View
		"com.google.android.youtube", //YouTube
		"com.google.android.music", //Google Music
		"com.android.music", //Android Music
		"com.google.android.videos", //Google Play Movies & TV
		"com.google.android.talk" //Google Hangouts
	};
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized CluefulSdk getInstance()
	{
		if( instance==null )
			instance = new CluefulSdk();
		
		return instance;
	}
	
	/**
	 * Not public contructor.
	 * Must be used through {@link #getInstance()}.
	 */
	private CluefulSdk()
	{
	}
	
	/**
	 * Called to check if data was already downloaded
	 * @param context
	 * @return true if the data cached flag is set
	 */
	public static boolean isDataCached(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("CLUEFUL_SETTINGS", Context.MODE_PRIVATE);
		return prefs.getBoolean("DATA_CACHED", false);
	}
	
	/**
	 * Set the flag for data cached
	 * @param context
	 */
	protected static void markDataCached(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("CLUEFUL_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		// commit writes synchronously, so the flag is on disk once this returns.
		edit.putBoolean("DATA_CACHED", true).commit();
	}

	/**
	 * Only the first call takes effect; later calls with another context or listener are ignored.
	 */
	public synchronized void initialize(Context ctx, CluefulListener listener) {
		if(!initialized)
		{
			this.context = ctx;
			this.listener = listener;
			
			appListManager = new AppListManager();
			appListManager.initialize(context);
			appListManager.setListener(listener);
			
			initialized = true;
		}
	}
	
	public void refresh() throws LicenseException {
		if( !initialized )
		{
			errorCode = -1;
			throw new LicenseException("SDK not initialized: call initialize()");
		}
		
		errorCode = 0;
		
		Intent i = new Intent(context, CluefulService.class);
		// TRIGGER_APP_BOOT marks a normal refresh; forceRefresh sends TRIGGER_FORCE_REFRESH to the
		// same service.
		i.putExtra("TRIGGER", CluefulService.TRIGGER_APP_BOOT);
		context.startService(i);
		
		// Recorded when the service is started, not when the refresh finishes.
		lastRefreshTime = System.currentTimeMillis();
	}
	
	/**
	 * Forces a refresh when more than an hour has passed since the last refresh.
	 * @see {@link #forceRefresh()}
	 */
	public void refreshIfStale()
	{
		// Does nothing until a refresh has been requested once, since lastRefreshTime starts at 0.
		if(lastRefreshTime!=0)
		{
			// One hour: 60 * 60 * 1000 = 3,600,000 ms.
			long refreshInterval = 60l * 60l * 1000l;
			
			long now = System.currentTimeMillis();
			long diff = now-lastRefreshTime;
			
			if(diff>refreshInterval)
			{
				try {
					// Cannot throw here: lastRefreshTime is only set after an initialized refresh.
					forceRefresh();
				} catch (LicenseException le) {
					// Ignore as it can't happen
				}
			}
		}
	}
	
	/**
	 * Called to refresh data from server. 
	 * Refresh is done in the background by {@link CluefulService}.
	 * @throws LicenseException Thrown when SDK not initialized
	 */
	public void forceRefresh() throws LicenseException
	{
		if( !initialized )
		{
			errorCode = -1;
			throw new LicenseException("SDK not initialized: call initialize()");
		}
		
		errorCode = 0;
		
		Intent i = new Intent(context, CluefulService.class);
		i.putExtra("TRIGGER", CluefulService.TRIGGER_FORCE_REFRESH);
		context.startService(i);
		
		lastRefreshTime = System.currentTimeMillis();
	}
	
	/*
	 * @return True if you are initialized. Does not check if licensed.
	 */
	public boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Can be called separately from {@link #refresh()} to get data locally.
	 * @return List of cached apps, or null on error
	 * @throws LicenseException Thrown when SDK not initialized
	 */
	public List getCachedApps() throws LicenseException {
		if( !initialized )
		{
			errorCode = -1;
			throw new LicenseException("SDK not initialized: call initialize()");
		}
		
		errorCode = 0;
		
		List ret = null;
		try
		{
			ret = appListManager.packageHelper.getUserInstalledApps();
		}
		catch(Exception e)
		{
			errorCode = -6;
			AppLogger.logError(e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Called to tell the SDK which installed apps the application would receive information.
	 * @param packages
	 * @throws LicenseException Thrown when SDK not initialized
	 */
	public void saveApps(List packages) throws LicenseException {
		if( !initialized )
		{
			errorCode = -1;
			throw new LicenseException("SDK not initialized: call initialize()");
		}
		
		errorCode = 0;
		
		try
		{
			appListManager.updateInstalledPackages(packages);
		}
		catch(Exception e)
		{
			AppLogger.logError(e.toString());
		}
	}

	/**
	 * Checks whether the given package is known
	 * @param packageName
	 * @return
	 * @throws LicenseException Thrown when SDK not initialized
	 */
	public boolean hasApp(String packageName) throws LicenseException {
		if( !initialized )
		{
			errorCode = -1;
			throw new LicenseException("SDK not initialized: call initialize()");
		}
		
		errorCode = 0;
		// Not wrapped like the other lookups, so errors from the store reach the caller.
		return appListManager.packageHelper.isPackageInstalled(packageName);
	}
	
	/**
	 * Gets the package info of the given package
	 * @param packageName
	 * @return the package info, or null on error
	 * @throws LicenseException Thrown when SDK not initialized
	 */
	public android.content.pm.PackageInfo getPackageInfo(String packageName) throws LicenseException {
		if( !initialized )
		{
			errorCode = -1;
			throw new LicenseException("SDK not initialized: call initialize()");
		}
		
		errorCode = 0;
		
		android.content.pm.PackageInfo ret = null;
		try
		{
			ret = appListManager.packageHelper.getPackageInfo(packageName);
		}
		catch(Exception e)
		{
			errorCode = -6;
			AppLogger.logError(e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Helper routine to unify getting icons
	 * @param target
	 * @return Null, if not found.
	 * @throws LicenseException Thrown when SDK not initialized
	 */
	public Drawable getIcon(ClueDetails target) throws LicenseException 
	{
		if( !initialized )
		{
			errorCode = -1;
			throw new LicenseException("SDK not initialized: call initialize()");
		}
		
		// Unlike the other calls, errorCode is not reset here and failures return null without
		// setting it.
		Drawable ret = null;
		try
		{
			ret = appListManager.loadIcon(target);
		}
		catch(Exception e)
		{
			AppLogger.logError(e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Notifies the listener about a removed package
	 */
	protected final void notifyPackageRemoved(final String packageName) {
		
		try{
			if( !initialized )
				return;
			
			// The entry is removed from the store before notifying, so each pending clue is
			// reported once.
			ClueDetails app = appListManager.removeEntryByPackage(packageName);
			if( listener!=null )
			{			
				if( app!=null )
					listener.onAppRemoved(app);
			}
		}
		catch(Exception e)
		{
			AppLogger.logError(e.toString());
		}
	}
	
	/**
	 * Notifies the listener about a newly added package
	 */
	protected final void notifyPackageAdded(final String packageName) {
		
		try{
			if( !initialized )
				return;
			
			if( listener!=null )
			{			
				listener.onPackageAdded(packageName);
			}
		}
		catch(Exception e)
		{
			AppLogger.logError(e.toString());
		}
	}

	protected static boolean isExcludedPackage(String pkg)
	{
		// A null package is never excluded.
		boolean ret=false;
		
		if( pkg!=null )
		{
			for(String ep : excludedPackages)
			{
				if( pkg.equals(ep) )
					return true;
			}
		}
		
		return ret;
	}
}
