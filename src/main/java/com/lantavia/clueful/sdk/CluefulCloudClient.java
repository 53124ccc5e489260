package com.lantavia.clueful.sdk;

import android.content.Context;

import com.bd.android.shared.AppLogger;
import com.bd.android.shared.DeviceUtils;
import com.bd.android.shared.Endpoint;
import com.bd.android.shared.HttpManagerBuilder;
import com.bd.android.shared.HttpResult;
import com.bd.android.shared.HttpManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client for the clue server. Calls are synchronous and not synchronized, so it must not be used
 * from a blocking UI thread or shared across threads without outside locking.
 */
public final class CluefulCloudClient {

	/**
	 * Clues callback. Set by initialize.
	 */
	private CluesCallback callback;
	
	/**
	 * Context. Set by initialize.
	 */
	private Context context;
	
	/**
	 * Http client used to communicate with server
	 */
	private HttpManager httpClient=null;
	
	/**
	 * Reference to Http Query Endpoint
	 */
	private Endpoint cloudEndpoint;
	
	/**
	 * Flag set to true after client was initialized
	 */
	private boolean initialized;
	
	/**
	 * The current version of the local database, sent with each request. Stored by the fetch methods.
	 */
	private int version;
	
	/**
	 * The revision of the clues fetched by latest successful server call ( {@link #fetchClues(int)} or {@link #fetchAppClues(List, int)} ).
	 * {@link #getRev()}
	 */
	private int rev;
	
	/**
	 * Current status of the client.
	 */
	private int status;
	
	/**
	 * The search query sent with a search request.
	 */
	private String searchQuery;
	
	/**
	 * The index of the page requested from server when a search is done.
	 */
	private int searchIndex;

	/**
	 * The list of categories available for this locale.
	 * {@link #takeCategories()}
	 */
	private List categories;
	
	/**
	 * Device ID to send in request
	 */
	private String deviceId;

	/**
	 * Constructor
	 */
	public CluefulCloudClient()
	{
		initialized = false;
		
		version = 0;
		rev = 0;
		
		// The endpoint is fixed at construction, so initialize and release can be repeated without
		// rebuilding it.
		cloudEndpoint = new Endpoint("jose", "clueful");
		
		status = 0;
		searchQuery=null;
	}
	
	/**
	 * Allocates and initializes internal structures.
	 * @param ctx the context
	 * @param callbackListener receives the clues info parsed from server responses
	 * @return 0
	 */
	public int initialize(Context ctx, CluesCallback callbackListener)
	{
		//create internal http client
		httpClient = (new HttpManagerBuilder()).build();

		callback = callbackListener;
		context = ctx;
		
		// A failed device id lookup does not fail initialization; requests then carry the literal
		// "unknown".
		try {
			deviceId = DeviceUtils.getDeviceId2(context);
		} catch (Exception e) {
			deviceId="unknown";
		}
		
		initialized = true;

		return 0;
	}
	
	/**
	 * Must follow initialize: httpClient is null before it, so calling release first throws
	 * NullPointerException. After release, fetch calls return null with status -1.
	 */
	public void release()
	{
		//cleanup
		httpClient.cancelAll();
		httpClient = null;

		initialized = false;
	}
	
	//performs query to server to fetch clues for the scanned apps
	//in case of error, returns null and sets error code (see getStatus)
	public List fetchAppClues(List scannedApps, int version)
	{
		// Stays null on every failure path and when the server sends no uids, so callers must
		// check getStatus to tell an error from an empty answer.
		List results = null;
		
		if( !initialized )
		{
			status = -1;
			return results;
		}
		
		//store version
		this.version = version;
		
		// Status is reset per call; later steps may overwrite it with -4 while still returning
		// partial results.
		status = 0;
		String request = buildRequest(1, scannedApps);

		//send request to server
		HttpResult res = httpClient.postSync(cloudEndpoint, request);
		// errorType carries the HTTP status on success, and -109 marks a network failure.
		if(res.errorType == 200)
		{
			//parse response
	    	JSONObject jsonObj;
	    	try 
	    	{
				JSONTokener jst = new JSONTokener(res.data);
				jsonObj = (JSONObject) jst.nextValue();
			} 
	    	catch (Exception e)
	    	{
	    		AppLogger.logError(e.toString());
	    		status = -4;
	    		return results;
			}
	    	
	    	//get latest rev
	    	try
	    	{
	    		// A missing top-level rev keeps the previous value, so getRev can report a
	    		// revision from an earlier call.
	    		rev = jsonObj.getInt("rev");
	    	}
	    	catch(JSONException jse)
	    	{
	    	}
	    	
	    	//check for errors
	    	if( jsonObj.has("serverError") ) //sent back error instead of a record
	    	{
	    		AppLogger.logError("Cloud error response:"+ jsonObj.toString());
	    		status = -7;
	    		return results;
	    	}
	    	
	    	JSONArray arr = null;
	    	
	    	//check for app's categories
	    	try
	    	{
	    		arr = jsonObj.getJSONArray("categories");
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    	
	    	if(arr!=null)
	    	{
		    	//process them
		    	parseCategories(arr);
	    	}
	    	
	    	//check for clues
	    	//parse clues info
	    	arr = null;
	    	try
	    	{
	    		arr = jsonObj.getJSONArray("cluesInfo");
	    	}
	    	catch(Exception e) {}
	    	
	    	// Clues are delivered only through the callback here, and skipped when no callback was
	    	// registered.
	    	if(arr!=null && callback!=null)
	    	{
	    		List cluesInfo = parseClues(arr);
	    		
	    		//call the callback
	    		callback.onCluesInfo(cluesInfo);
	    	}
	    	
	    	//check for uids
	    	//parse json object and extract records
	    	//each record has PACKAGE, VERSION, CLUES and optionally PARAMS and REV
	    	arr = null;
	    	// Unlike categories and cluesInfo, a missing uids array counts as a parse error (-4).
	    	try
	    	{
	    		arr = jsonObj.getJSONArray("uids");
	    	}
	    	catch(JSONException jse)
	    	{
		    	AppLogger.logError(jse.toString());
		    	status = -4;
	    	}
	    	
	    	if(arr!=null)
	    	{
	    		int max = arr.length();
	    		
		    	if(max>0)
		    	{
		    		results = new ArrayList(max);
		    		for(int i=0;i<max;i++)
		    		{
		    			JSONObject rowObj;
						try
						{
							// A bad row is logged and skipped, so the returned list can be shorter
							// than the uids array.
							rowObj = arr.getJSONObject(i);
						}
						catch(JSONException jse)
						{
				    		AppLogger.logError(jse.toString());
				    		status = -4;
						
				    		continue;
						}
			    		
		    			try
		    			{
			    			AppClues appClues = new AppClues();
			    			
			    			appClues.packageName = rowObj.getString("PACKAGE");
			    			appClues.version = rowObj.getString("VERSION");
			    			appClues.clues = rowObj.getString("CLUES");
			    			
			    			//try to read additional params
							try
			    			{
			    				appClues.params = rowObj.getString("PARAMS");
			    			}
			    			catch(Exception e)
			    			{
			    				//do nothing
			    			}
			    			
							//use app's rev when present
			    			try
			    			{
			    				// Rows carrying REV raise the client rev to the highest seen, e.g.
			    				// top-level rev 5 with rows 7 and 6 gives getRev() 7.
			    				appClues.rev = rowObj.getInt("REV");
			    				
			    				//keep the highest rev
			    				if(appClues.rev>rev)
			    					rev = appClues.rev;
			    			}
			    			catch(Exception e)
			    			{
			    				//default: latest possible value
			    				appClues.rev = Integer.MAX_VALUE;
			    			}
			    			
			    			results.add(appClues);
		    			}
		    			catch(Exception e)
		    			{
		    				AppLogger.logError(e.toString());
		    				status = -4;
		    			}
		    		}
		    	}
	    	}
		}
		else if(res.errorType == -109) //network error
		{
			status = -2;
		}
		else
		{
			status = -3;
		}
		
		return results;
	}
	
	/**
	 * Fetches all clues for the given local version; returns null on error or when cluesInfo is
	 * empty or absent, with the reason in getStatus.
	 */
	public List fetchClues(int version)
	{
		List cluesInfo = null;
		
		//check if we are initialized
		if( !initialized )
		{
			status = -1;
			return cluesInfo;
		}	
		
		//store version
		this.version = version;
		
		//no error
		status = 0;
		
		//get clues from server and process them
		String request = buildRequest(3, null);
		
		//send request to server
		HttpResult res = httpClient.postSync(cloudEndpoint, request);
		if(res.errorType == 200)
		{
			//parse json response
	    	JSONObject jsonObj;
	    	try 
	    	{
				JSONTokener jst = new JSONTokener(res.data);
				jsonObj = (JSONObject) jst.nextValue();
			} 
	    	catch (Exception e)
	    	{
	    		AppLogger.logError(e.toString());
	    		status = -4;
	    		return cluesInfo;
			}
	    	
	    	//check for errors
	    	if( jsonObj.has("serverError") ) //sent back error instead of a record
	    	{
	    		AppLogger.logError("Cloud error response:"+ jsonObj.toString());
	    		status = -7;
	    		return cluesInfo;
	    	}
	    	
	    	//get latest rev
	    	try
	    	{
	    		rev = jsonObj.getInt("rev");
	    	}
	    	catch(JSONException jse)
	    	{
	    	}
	    	
	    	JSONArray arr=null;
	    	//look for categories and process them
	    	try
	    	{
	    		arr = jsonObj.getJSONArray("categories");
	    	}
	    	catch(Exception e) {}
	    	
	    	if(arr!=null)
	    		parseCategories(arr);
	    	
	    	//parse clues info
	    	JSONArray cluesArr = null;
	    	try
	    	{
	    		cluesArr = jsonObj.getJSONArray("cluesInfo");
	    	}
	    	catch(JSONException jse)
	    	{
		    	AppLogger.logError(jse.toString());
		    	status = -4;
	    	}
	    	
	    	// cluesArr may be null here; parseClues then returns null.
	    	cluesInfo = parseClues(cluesArr);
		}
		else if(res.errorType == -109) //network error
		{
			status = -2;
		}
		else
		{
			status = -3;
		}
		
		return cluesInfo;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * Use this method to get the latest revision of the data. It can be called after a successful call to 
	 * {@linkplain #fetchClues(int)} or given a batch of apps in {@link #fetchAppClues(List, int)}
	 * @return the latest revision seen
	 */
	public int getRev()
	{
		return rev;
	}
	
	/**
	 * Returns null, not an empty list, for a null or empty array. Rows missing any required field
	 * are dropped with status -4.
	 */
	private List parseClues(JSONArray cluesArr) {
		List cluesInfo=null;
		
    	int max=0;
    	if( cluesArr!=null ) max=cluesArr.length();
    	
    	if(max!=0)
    	{
    		cluesInfo = new ArrayList(max);
    		for(int i=0;i<max;i++)
    		{
    			JSONObject rowObj;
				try
				{
					rowObj = cluesArr.getJSONObject(i);
				}
				catch(JSONException jse)
				{
		    		AppLogger.logError(jse.toString());
		    		status = -4;
		    		continue;
				}
				
				ServerAppRecord va;
				try
				{
		    		va = new ServerAppRecord();
		    		va.id = rowObj.getInt("_id");
		    		va.version = rowObj.getInt("VERSION");
		    		va.weight = rowObj.getInt("WEIGHT");
		    		va.shortTitle = rowObj.getString("SHORT");
		    		va.longTitle = rowObj.getString("LONG");
		    		va.perm = rowObj.getString("PERM");
		    		va.category = rowObj.getString("CATEGORY");
		    		va.catMask = rowObj.getInt("CAT_MASK");
		    		va.icon = rowObj.getString("ICON");
		    		// An empty ICON string is normalised to null so callers test one case only.
		    		if(va.icon.length()==0)
		    			va.icon=null;
					
		    		cluesInfo.add(va);
				}
				catch(Exception e)
				{
		    		AppLogger.logError(e.toString());
		    		status = -4;
				}
    		}
    	}
		return cluesInfo;
	}
	
	/**
	 * Builds the JSON body for an action code: 1 app clues, 2 search, 3 version check, 4 apps for
	 * a clue. Any other code returns null.
	 */
	private String buildRequest(int actionType, Object extra) {
		String lang = Locale.getDefault().getLanguage();
		String request=null;
		JSONObject params = new JSONObject();
		
		switch(actionType)
		{
			case 2:
				try
				{
					params.put("action", "searchApp");
					// searchQuery and searchIndex are only sent for action 2; a null query leaves
					// the key out of the JSON.
					params.put("search", searchQuery);
					params.put("version", this.version);
					params.put("index", searchIndex);
					params.put("language", lang);
					params.put("device_id", deviceId);
				}
				catch(JSONException e)
				{
					AppLogger.logError(e.toString());
				}
				catch(Exception e2)
				{
					AppLogger.logError(e2.toString());
					try
					{
						params.put("device_id", "unknown");
					}
					catch(JSONException e){}
				}
				finally
				{
					request = params.toString();
				}
			break;
			
			case 3:
				try
				{
					params.put("action", "checkVersion");
					params.put("version", this.version);
					
					params.put("language", lang);
					params.put("device_id", deviceId);
				}
				catch(JSONException e)
				{
					AppLogger.logError(e.toString());
				}
				catch(Exception e2)
				{
					AppLogger.logError(e2.toString());
					try
					{
						params.put("device_id", "unknown");
					}
					catch(JSONException e){}
				}
				finally
				{
					request = params.toString();
				}
			break;
			
			case 4:
				try
				{
					params.put("action", "listAppsForClue");
					// extra must be an Integer here; anything else fails and the request is sent
					// without the remaining fields.
					params.put("clue",String.valueOf((Integer)extra));
					params.put("version", this.version);
					
					params.put("language", lang);
					params.put("device_id", deviceId);
				}
				catch(JSONException e)
				{
					AppLogger.logError(e.toString());
				}
				catch(Exception e2)
				{
					AppLogger.logError(e2.toString());
					try
					{
						params.put("device_id", "unknown");
					}
					catch(JSONException e){}
				}
				finally
				{
					request = params.toString();
				}
			break;
			
			case 1:
				try
				{
					params.put("action", "getAppsClues");
					params.put("version", this.version);
					
					// extra must be a List of ScanRequest; a null list fails the loop and sends
					// only action and version.
					List scannedApps = (List) extra;
					StringBuilder apps = new StringBuilder(1024);
					StringBuilder uids = new StringBuilder(1024);
					ScanRequest appInfo;
					
					//convert list with apps to string
					for(Iterator it = scannedApps.iterator();it.hasNext();)
					{
						appInfo = (ScanRequest) it.next();
						// Each entry is followed by a comma, so two apps give "a,b," with a
						// trailing comma.
						apps.append( appInfo.packageAndVersion );
						apps.append(',');
						
						uids.append( appInfo.cacheKey );
						uids.append(',');
					}
					
					//add to parameters
					params.put("apps", apps.toString());
					params.put("uids", uids.toString());
					
					params.put("language", lang);
					params.put("device_id", deviceId);
				}
				catch(JSONException e)
				{
					AppLogger.logError(e.toString());
				}
				catch(Exception e2)
				{
					AppLogger.logError(e2.toString());
					try
					{
						params.put("device_id", "unknown");
					}
					catch(JSONException e){}
				}
				finally
				{
					// The body is produced in finally, so a partly filled request is still sent
					// after an error.
					request = params.toString();
				}
			break;
			
			default:
		}
		
		return request;
	}

	/**
	 * Replaces the stored categories only when the array is non-empty; otherwise earlier ones are
	 * kept.
	 */
	private void parseCategories(JSONArray arr)
	{
    	int max=0;
    	if(arr!=null)
    		max=arr.length();
    	if(max>0)
    	{
    		categories = new ArrayList(max);
    		for(int i=0;i<max;i++)
    		{
    			JSONObject rowObj;
				try
				{
					rowObj = arr.getJSONObject(i);
				}
				catch(JSONException je)
				{
		    		AppLogger.logError(je.toString());
		    		status = -4;
		    		continue;
				}
				
		    	CategoryInfo ci;
		    	try
		    	{
		    		ci = new CategoryInfo();
		    		ci.id = rowObj.getInt("_id");
		    		ci.rank = rowObj.getInt("RANK");
		    		ci.singularName = rowObj.getString("SS");
		    		ci.pluralName = rowObj.getString("SM");
		    		ci.singularDescription = rowObj.getString("LS");
		    		ci.pluralDescription = rowObj.getString("LM");
		    		
		    		categories.add(ci);
		    	}
		    	catch(Exception e)
		    	{
		    		AppLogger.logError(e.toString());
		    		status = -4;
		    	}
    		}
    	}
	}
	
	/**
	 * Hands over the categories once; a second call returns null until a fetch brings new ones.
	 */
	public List takeCategories()
	{
		List c = categories;
		categories = null;
		return c;
	}
	
}
