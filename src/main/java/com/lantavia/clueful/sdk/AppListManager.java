/*
 * Keeps one ClueDetails entry per installed app and fills its clues from a cloud service, a local
 * database and local permission matching. updateInstalledPackages drives each pass. It marks every
 * given package as pending and loads clue definitions. It contacts the cloud at most once a day,
 * then requests clues for pending or outdated apps through collectPendingUpdates. Apps still
 * unanswered fall back to permission matching, and the results are written back to storage.
 * onCluesInfo and onAppClues receive definitions and per-app clues, every change goes to
 * listener.onAppUpdated, and a -1 from it stops the pass; initialize must run first.
 */
package com.lantavia.clueful.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.Base64InputStream;

import com.bd.android.shared.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Maintains the ClueDetails objects which represent the apps that are installed on the device.
 */
final class AppListManager implements CluesCallback, AppCluesCallback {

	/**
	 * Empty; all state is created in initialize, which must be called before any other method.
	 */
	public AppListManager() {
	}

	/**
	 * Clue definitions keyed by Integer id, filled by loadClues; per-app clues point at these
	 * shared objects and are copied only when they carry per-app params.
	 */
	private Hashtable			cluesById = null;
	/**
	 * Highest definition version loaded so far; it is passed with every cloud request.
	 */
	private int					maxServerRevision;
	private CluefulListener		listener;
	/**
	 * Last value returned by listener.onAppUpdated; -1 stops the pass, and onAppClues hands this
	 * value back to its caller.
	 */
	private int					resultCode;
    protected PackageHelper		packageHelper;
    /**
     * Definitions received from the cloud during the current pass, kept until they are saved at
     * its end.
     */
    private List				serverRecords = null;
    /**
     * Revision the stored app clues correspond to; entries with a lower revision are requested
     * again.
     */
    private int					appsRevision;
    private Context				context;
    private int					errorCode;	
    private CluesDatabase		storage;
    /**
     * Entries keyed by the hash from computePackageHash, or by package name when hashing failed.
     * Capacity 64 with load factor 32 means no rehash before 2048 entries.
     */
    private Hashtable			entries;
    /**
     * Keys whose clue rows arrived without a matching entry; their stored rows are deleted after
     * the pass.
     */
    private LinkedList			pendingQueue;
    /**
     * Per-app clue rows fetched from the cloud, written to storage at the end of the pass.
     */
    private List				deferredResults;
    /**
     * Entries not requested by the last collectPendingUpdates call; created there and dropped at
     * the end of updateInstalledPackages.
     */
    private List				skippedEntries;

    
    /**
     * Evaluated once when the class loads, so the same prefix is used for the whole process even
     * if the device language changes later.
     */
    private static final String cacheKeyPrefix = "Clueful_" + java.util.Locale.getDefault().getLanguage();
    private LruCache 			drawableCache;
    
	public final void initialize(Context ctx) {

		packageHelper = new PackageHelper();
		packageHelper.init(ctx);
		storage = new CluesDatabase(ctx, cacheKeyPrefix);
		storage.createTables();
		storage.open();
		entries = new Hashtable(64, 32);
		pendingQueue = new LinkedList();            			
		cluesById = new Hashtable();

		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    int memoryClass = am.getMemoryClass();
	    // A quarter of the app's heap limit in bytes: memoryClass 64 gives (64*1024*1024)>>2 =
	    // 16,777,216, in the same unit IconCache uses to weigh bitmaps.
	    int cacheSize = (memoryClass * 1024 * 1024) >> 2;
	    
	    drawableCache = new IconCache(this, cacheSize);
	    context = ctx;
		maxServerRevision = 0;
	    errorCode = 0;		
	}
	
	public final void setListener(CluefulListener callback) {
		listener = callback;
	}	
	
    /**
     * Does nothing unless a listener is set and packages is non-null; the per-pass fields are
     * reset at the start of each pass.
     */
    public final void updateInstalledPackages(List packages) {
    	CluefulCloudClient remote;
    	boolean isFirst;
    	if (listener != null) {
        	if (packages != null) {
        		// Only a pass that starts with no entries pushes cached categories and stored
        		// clues to the listener further down.
        		isFirst = (entries.size() == 0);
        		pendingQueue.clear();
        		deferredResults = null;
               	serverRecords = null;
               	errorCode = 0;
        		listener.onUpdateStarted();
        		resultCode = 0;
        		for (Iterator i = packages.iterator(); i.hasNext();) {
        			
        			if (resultCode == -1) {
        				break;
        			}
        			PackageInfo pkg = (PackageInfo) i.next();
        			if (pkg == null) {
        				continue;
        			}
    				// The hash changes with the version code or the APK size, so an updated app
    				// gets a new entry and the old one stays in entries.
    				String key = computePackageHash(pkg);
    				ClueDetails info = (ClueDetails) entries.get(key);
    				// A known key keeps its title, previous clues and revision; only version,
    				// permissions and state are refreshed.
    				if (info == null) {
    					info = new ClueDetails();
    					info.title = packageHelper.getAppLabel(pkg.packageName);
    					info.packageName = pkg.packageName;
    				}
    				info.versionCode = String.valueOf(pkg.versionCode);
    				info.permissions = pkg.requestedPermissions;
    				// State 1 marks an entry that still needs its clue details requested.
    				info.state = 1;    
    				info.key = key;
    				if (info.key == null) {
    					info.key = pkg.packageName;
    				}
    				entries.put(info.key, info);
    				resultCode = listener.onAppUpdated(info);
    				if (resultCode == -1) {
    					break;
    				}
        		}
        		if (resultCode == -1) {
        			listener.onStatus(errorCode);
        			return;
        		}
        		storage.open();
        		// Definitions are read from storage only while none are in memory, as on the first
        		// pass after initialize.
        		if (cluesById.size() == 0) {
        			loadClues(storage.getCluesInfo());
        		}
        		// A missing timestamp reads as 0, so the first pass always contacts the cloud.
        		long lastScanTime = context.getSharedPreferences("CLUEFUL_SETTINGS", Context.MODE_PRIVATE)
        				.getLong("LAST_VERSION_CHECKED", 0);
                long now = System.currentTimeMillis();
                List categories = null;
                // 86,400,000 ms is 24 hours.
                if ((now - lastScanTime) < 86400000L) {
                	//not time to query the Cloud yet
                	SharedPreferences prefs = context.getSharedPreferences("CLUEFUL_SETTINGS", Context.MODE_PRIVATE);
                	appsRevision = prefs.getInt("APPS_REVISION", 0);
                	remote = null;
                } else {
                	remote = new CluefulCloudClient();
                	remote.initialize(context, this);
            		
            		// The result goes to onCluesInfo, which keeps it for saving and re-resolves
            		// existing entries against it.
            		onCluesInfo(remote.fetchClues(maxServerRevision));
            		categories = remote.takeCategories();
            		if (categories != null) {
            			listener.onCategoriesUpdated(categories);
            		}
                	// The timestamp is saved only on a zero status, so a failed request is retried
                	// on the next pass rather than a day later.
                	if (remote.getStatus() == 0) {
                		appsRevision = remote.getRev();
                		SharedPreferences.Editor editor = context.getSharedPreferences("CLUEFUL_SETTINGS", Context.MODE_PRIVATE).edit();
                		editor.putLong("LAST_VERSION_CHECKED", now);
                		editor.commit();
                	}
                }
                if (isFirst) {
                	//point the user to the already cached elements
                	if (categories == null) {
                		List cached = storage.getCategories();
                		if (cached != null) {
                			listener.onCategoriesUpdated(cached);
                		}
                	}
            		// Replays stored per-app clues through this object's callbacks, so this first
            		// pass shows saved results before new cloud data.
            		storage.forEachAppClues(this);
                }
            	// This may create a client even when the daily check was skipped; whichever client
            	// is returned is released below.
            	remote = collectPendingUpdates(remote);
            	if (resultCode == 0) {
            		boolean fetchDefaults = false;
            		// A nonzero client status becomes the pass's error code and skips the category
            		// and revision handling below.
            		if (remote != null && (errorCode = remote.getStatus()) != 0) {
            			fetchDefaults = true;
            		} 
            		if (!fetchDefaults && remote != null) {
                		List list = remote.takeCategories();
                		if (list != null) {
                			listener.onCategoriesUpdated(list);
                			categories = list;
                		}
            			// A newer server revision means entries skipped in this pass may hold
            			// outdated clues.
            			if (appsRevision < remote.getRev()) {
            				appsRevision = remote.getRev();
            				if (skippedEntries.size() > 0) {
            					for (Iterator i = skippedEntries.iterator(); i.hasNext();) {
            						ClueDetails ci = (ClueDetails) i.next();
            						if (appsRevision > ci.revision) {
                    					// skipped in the previous pass; request the details again
            							ci.state = 1;
            						}
            					}
            					// remote is non-null here, so the returned client is the same one
            					// and can be ignored.
            					collectPendingUpdates(remote);
        						if (!fetchDefaults) {
        							errorCode = remote.getStatus();
        						}
            				}
            			}
                	}
            		
            		if (resultCode == 0) {
                		Collection c = entries.values();
                		for (Iterator i = c.iterator(); i.hasNext();) {
                			ClueDetails info = (ClueDetails) i.next();
                			// Entries still at state 1 got no server answer. Entries never
                			// resolved (revision 0) fall back to matching their requested permissions
                			// locally. State 3 means local clues were found and 4 means none;
                			// revisited entries become 2.
                			if (info.state == 1) {
                				if (info.revision == 0) {
                					ArrayList arr = new ArrayList(8);
                					String[] permissions = info.permissions;
                					if (permissions != null) {
                						for (int j = 0; j < permissions.length; ++j) {
                							// Matching is by substring; e.g. permissions matching
                							// definitions of weight 2 and 5 give clues ordered [5,
                							// 2] and state 3.
                							AppClueInfo clueInfo = findClueByPermission(permissions[j]);
                							if (clueInfo != null) {
                								insertSortedByPriority(arr, clueInfo);
                							}
                						}
                					}
                					int arrLen = arr.size();
                					if (arrLen > 0) {
                						info.state = 3;
                						info.clues = new AppClueInfo[arrLen];
                						for (int j = 0; j < arrLen; ++j) {
                							info.clues[j] = (AppClueInfo) arr.get(j);
                						}                		            		
                					} else {
                						info.state = 4;
                						info.clues = null;
                					}
                					resultCode = listener.onAppUpdated(info);
                					if (resultCode != 0) {
                						break;
                					}
                				} else {
                					info.state = 2;
                					if ((resultCode = listener.onAppUpdated(info)) != 0) {
                						break;
                					}
                				}
                			}
                		}
            		}
            		// Removes stored rows for keys that have no entry.
            		if (pendingQueue.size() > 0) {
            			storage.removeAppClues(pendingQueue);
            			pendingQueue.clear();
            		}
            		
            		// Old rows for the fetched keys are removed before the new ones are inserted,
            		// then the list is dropped so the next pass starts empty.
            		if (deferredResults != null) {
            			storage.removeAppClues(deferredResults);
            			storage.insertAppClues(deferredResults);
            			deferredResults.clear();
            			deferredResults = null;
            		}
            		if (this.serverRecords != null) {
            			storage.saveCluesInfo(serverRecords);
            			serverRecords.clear();
            			serverRecords = null;
            		}
            		if (categories != null) {
            			storage.saveCategories(categories);
            		}
            	}
    			// Saved even after a listener abort in the second loop or a cloud error; only the
    			// early return above skips it.
    			SharedPreferences prefs = context.getSharedPreferences("CLUEFUL_SETTINGS", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putInt("APPS_REVISION", appsRevision);
    			editor.commit();
    			
    			CluefulSdk.markDataCached(context);
            	
            	if (remote != null) {
            		remote.release();
            	}
            	storage.close();

				// skippedEntries is non-null here because collectPendingUpdates always runs
				// earlier on this path.
				skippedEntries.clear();
				skippedEntries = null;

				listener.onStatus(errorCode);
				
				// Runs after onStatus, and an exception here is only logged, so the status already
				// reported stands.
				try {
					trimIconCache();
				} catch (Exception e) {
					AppLogger.logError(e.toString());
				}
        	}
        }		
	}

    /**
     * Splits entries into ones to fetch (state 1, forced for state 4 or a revision below
     * appsRevision) and ones skipped. A client is created only if something needs fetching. The
     * returned client may be new, so the caller must release it.
     */
    private CluefulCloudClient collectPendingUpdates(CluefulCloudClient remote) {
		List requestScan = new LinkedList();
		if (skippedEntries == null) {
			skippedEntries = new LinkedList();
		}
		Collection c = entries.values();
		for (Iterator i = c.iterator(); i.hasNext();) {
			ClueDetails info = (ClueDetails) i.next();
			// State 4 means local matching found nothing, so such entries are asked of the cloud
			// again on every pass.
			if (info.state == 4 || info.revision < appsRevision) {
				info.state = 1;
			}
			if (info.state == 1) {
				// E.g. package com.example.app at versionCode 42 is sent as "com.example.app:42",
				// with its hash key as cacheKey.
				ScanRequest item = new ScanRequest(this);
				item.packageAndVersion = info.packageName + ":" + info.versionCode;
				item.cacheKey = info.key;
				requestScan.add(item);
			} else {
				skippedEntries.add(info);
			}
		}
		if (requestScan.size() > 0) {
			if (remote == null) {
				remote = new CluefulCloudClient();
				remote.initialize(context, this);
			}
			List output = remote.fetchAppClues(requestScan, maxServerRevision);
    		if (output != null) {
    			Iterator i = output.iterator();
    			while (i.hasNext()) {
    				// Each returned row goes through onAppClues; a -1 stops applying rows, but the
    				// whole output is still kept for storage.
    				if (this.onAppClues((AppClues) i.next()) == -1) {
    					break;
    				}
    			}
    			if (deferredResults == null) {
    				deferredResults = output;
    			} else {
    				deferredResults.addAll(output);
    			}
    		}			
    		requestScan.clear();
		}
    	return remote;
	}

	@Override
	public final void onCluesInfo(List records) {
		if (records != null) {
			this.serverRecords = records;
			this.loadClues(records);
			Collection c = entries.values();

			for (Iterator i = c.iterator(); i.hasNext();) {
				ClueDetails info = (ClueDetails) i.next();
				if (info.clues != null) {
					info.categoryMask = 0;					
					for (int j = 0, lim = info.clues.length; j < lim; ++j) {
						AppClueInfo entry = info.clues[j];
						if (entry != null) {
							// A definition with per-app params is copied so the shared one stays
							// unchanged; a missing definition leaves null in the slot.
							AppClueInfo fulltext = (AppClueInfo) cluesById.get(entry.id);
							if (fulltext != null) {
								if (entry.params != null) {
									String str = entry.params;
									fulltext = new AppClueInfo(fulltext);
									fulltext.params = str;
								}
								info.categoryMask |= fulltext.categoryMask;
							}
							info.clues[j] = fulltext;
						}
					}
					// Sorting moves nulls last, so a null first slot means no definition was found
					// and the entry gets no clues.
					sortByPriority(info.clues);
					if (info.clues.length > 0 && info.clues[0] == null) {
						info.clues = null;
					}
					
					// The listener's return value is ignored here, so -1 does not stop this loop.
					this.listener.onAppUpdated(info);
				}
			}
		}		
	}
	
    @Override
    public final int onAppClues(AppClues clues) {
    	int ret = 0;
    	// Clues arrive keyed by cache key; unknown keys are queued for deletion. The stored rows
    	// come in one reused object, so the queue keeps a copy of the key.
    	ClueDetails info = (ClueDetails) entries.get(clues.packageName);
    	if (info == null) {
    		AppClues stale = new AppClues();
    		stale.packageName = clues.packageName;
    		pendingQueue.add(stale);
    	} else {
    		// Only a revision newer than the entry's revision replaces its clues.
    		if (clues.rev > info.revision) {
    			// The mask is rebuilt from scratch as the OR of the masks of the clues that
    			// resolve.
    			info.categoryMask = 0;
    			if (clues.clues == null || clues.clues.length() == 0) {
    				info.clues = null;
    			} else {
    	    		String pkgInfo = clues.clues;
    	    		String descriptions = clues.params;
    	    		if (pkgInfo != null) {
    		    		// E.g. "12, 7 30" with 30 undefined gives an array of 3 holding 12 and 7,
    		    		// a null last slot, and i = 2.
    		    		StringTokenizer tokenizer = new StringTokenizer(pkgInfo, " ,");
    		    		info.clues = new AppClueInfo[tokenizer.countTokens()];
    		    		int i = 0;
    		    		while (tokenizer.hasMoreElements()) {
    		    			Integer id = new Integer(tokenizer.nextToken());
    		    			AppClueInfo src = (AppClueInfo) cluesById.get(id);
    		    			if (src != null) {
    		    				info.clues[i] = src;
    		    				info.categoryMask |= src.categoryMask;
    		    				i++;
    		    			}
    		    		}
    		    		// params is a JSON array of objects mapping clue id strings to objects;
    		    		// each match among the first i clues is replaced by a copy holding that
    		    		// object as text, and any parse failure skips only that part.
    		    		if (descriptions != null && descriptions.length() > 0) {
    		    			JSONArray descJson = null;
    		    			try {
    		    				descJson = (JSONArray) new JSONTokener(descriptions).nextValue();
    		    			} catch (Exception e) {
    		    				descJson = null;
    		    			}
    		    			if (descJson != null) {
    		    				for (int j = 0, jLim = descJson.length(); j < jLim; ++j) {
    		    					JSONObject descItem = null;
    		    					try {
    		    						descItem = descJson.getJSONObject(j);
    		    					} catch (Exception e) {
    		    						descItem = null;
    		    					}
    		    					if (descItem != null) {
    		    						Iterator keys = descItem.keys();
    		    						while (keys.hasNext()) {
    		    							String key = (String) keys.next();
    		    							JSONObject descEntry = null;
    		    							try {
    		    								descEntry = descItem.getJSONObject(key);
    		    							} catch(Exception e) {
    		    								descEntry = null;
    		    							}
    		    							if (descEntry != null) {
    		    								int scoreId = Integer.valueOf(key);
    		    								int q = 0;
    		    								for (; q < i; ++q) {
    		    									if (info.clues[q].id == scoreId) {
    		    										break;
    		    									}
    		    								}
    		    								if (q != i) {
    		    									AppClueInfo r = new AppClueInfo(info.clues[q]);
    		    									r.params = descEntry.toString();
    		    									info.clues[q] = r;
    		    								}
    		    							}
    		    						}
    		    					}
    		    				}
    		    			}
    		    		}
    	    		}
    	    		// Nulls left by undefined ids move last; if only nulls remain, the entry gets
    	    		// no clues.
    	    		sortByPriority(info.clues);
    				if (info.clues.length > 0 && info.clues[0] == null) {
    					info.clues = null;
    				}
    			}
    			// State and revision are set even when the clues were cleared, so a newer revision
    			// with no clues counts as resolved.
    			info.state = 2;
    			info.revision = clues.rev;
    			resultCode = listener.onAppUpdated(info);
    		}
    		// For an entry whose revision is not newer, this returns the previous listener result
    		// unchanged.
    		ret = resultCode;
    	}
    	return ret;
	}
	
    /**
     * Selection-style sort, descending by weight, with nulls moved after all non-null items.
     * O(n²), meant for short arrays.
     */
    private static void sortByPriority(AppClueInfo[] list) {
    	// E.g. weights [2, null, 5]: i=0 swaps with 5 giving [5, null, 2], then i=1 takes 2 over
    	// the null, giving [5, 2, null].
    	for (int i = 0; i < list.length; ++i) {
    		for (int j = i + 1; j < list.length; ++j) {
    			AppClueInfo ci = list[j];
    			if (ci != null && (list[i] == null || list[i].weight < ci.weight)) {
    				AppClueInfo prev = list[i];
    				list[i] = ci;
    				list[j] = prev;
    			}
    		}
    	}
	}
	
    /**
     * Returns the AppClueInfo object whose permission contains a certain permission name
     */
    private AppClueInfo findClueByPermission(String name) {
    	// Returns the first definition, in table iteration order, whose permission text contains
    	// name anywhere, e.g. "CAMERA" inside a longer permission string.
    	AppClueInfo ret = null;
    	if (cluesById != null && name != null) {
    		Iterator iter = cluesById.values().iterator();
    		while (iter.hasNext()) {
    			AppClueInfo item = (AppClueInfo) iter.next();
    			if (item.permission != null) {
    				if (item.permission.indexOf(name) >= 0) {
    					ret = item;
    					break;
    				}
    			}
    		}
    	}
    	return ret;
    }
    	
	private void loadClues(List list) {
		if (list != null) {
	  		for (Iterator i = list.iterator(); i.hasNext();) {
	  			ServerAppRecord entry = (ServerAppRecord) i.next();
	  			AppClueInfo fulltext = new AppClueInfo();
	  			fulltext.id = entry.id;
	  			fulltext.shortTitle = entry.shortTitle;
	  			fulltext.longTitle = entry.longTitle;
	  			fulltext.category = entry.category;
	  			fulltext.categoryMask = entry.catMask;
	  			fulltext.permission = entry.perm;
	  			fulltext.weight = entry.weight;
	  			// Tracks the highest definition version seen, later sent to the cloud.
	  			if (entry.version > maxServerRevision) {
	  				maxServerRevision = entry.version;
	  			}
	  			Drawable draw = null;
	  			if (entry.icon != null && entry.icon.length() != 0) {
	  				// "#12" reuses the icon of definition 12, which must already be in cluesById
	  				// (earlier in the list or an earlier load), otherwise the icon stays null.
	  				if (entry.icon.charAt(0) == '#') {
	  					int refIcon = Integer.parseInt(entry.icon.substring(1));
	  					AppClueInfo refRecord = (AppClueInfo) cluesById.get(refIcon);
	  					if (refRecord != null) {
	  						draw = refRecord.icon;
	  					}
	  				} else {
	  					draw = decodeBase64Icon(entry.icon);
	  				}
	  			}
	  			fulltext.icon = draw;
	  			cluesById.put(new Integer(entry.id), fulltext);
	  		}
		}
	}
	
    /**
     * Stamps the entry with the current time; trimIconCache drops entries whose stamp is older
     * than ten minutes.
     */
    private synchronized void cacheIcon(String name, Drawable icon) {
    	CacheEntry entry = new CacheEntry(this);
    	entry.icon = icon;
    	entry.lastAccessTime = System.currentTimeMillis();
    	drawableCache.put(name, entry);
    }
    
    private synchronized Drawable getCachedIcon(String name) {
    	Drawable ret = null;
    	CacheEntry entry = (CacheEntry) drawableCache.get(name);
    	if (entry != null) {
    		// Reading refreshes the stamp, so recently shown icons survive trimming.
    		entry.lastAccessTime = System.currentTimeMillis();
    		ret = entry.icon;
    	}
    	return ret;
    }
    
    private void trimIconCache() {
    	// LruCache snapshots list least recently used first, so the loop stops at the first entry
    	// used within the last 600,000 ms (10 minutes).
    	Set set = drawableCache.snapshot().entrySet();
    	Iterator iter = set.iterator();
    	long now = System.currentTimeMillis();
    	while (iter.hasNext()) {
    		Map.Entry entry = (Map.Entry) iter.next();
    		CacheEntry item = (CacheEntry) entry.getValue();
    		if ((now - item.lastAccessTime) > 600000) {
    			drawableCache.remove(entry.getKey());
    		} else {
    			break;
    		}
    	}
    	System.gc();
    }
    
    /**
     * Icons are cached under the entry's hash key, so a new version of an app gets its icon loaded
     * again.
     */
    protected final Drawable loadIcon(ClueDetails entry) {
    	Drawable ret = getCachedIcon(entry.key);
		if (ret == null) {			
    		ret = packageHelper.getAppIcon(entry.packageName);
    		if (ret != null) {
    			cacheIcon(entry.key, ret);
    		}
		}    	
    	return ret;
    }
    
    private Drawable decodeBase64Icon(String encodedIcon) {
    	Drawable ret = null;
    	if (encodedIcon != null) {
    		try {
    			ByteArrayInputStream baos = new ByteArrayInputStream(encodedIcon.getBytes());
    			Base64InputStream b64stream = new Base64InputStream(baos, android.util.Base64.DEFAULT);
    			// Decoding streams Base64 straight into BitmapFactory; any exception yields null.
    			ret = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(b64stream));
    		} catch (Exception e) {
    			ret = null;
    		}
    	}
    	return ret;
    }
    
    /**
     * Hashes "name.versionCode.apkLength" with MD5, e.g. "com.example.app.42.1048576". A 16-byte
     * digest gives the format %032x, so leading zero bytes still give 32 hex digits; on failure it
     * returns null and the caller keys by package name.
     */
    private static String computePackageHash(PackageInfo pkg) {
    	String ret = null;;
    	try {
    		String tmp = pkg.packageName + "." + pkg.versionCode + "."
    				+ new File(pkg.applicationInfo.sourceDir).length();
    		byte[] data = tmp.getBytes();
    		tmp = new String(data, "UTF-8");
			try {
				MessageDigest mdigest = java.security.MessageDigest.getInstance("MD5");
				byte[] md5Bytes = mdigest.digest(tmp.getBytes());
				// create a String from the hash
				int digestLen = mdigest.getDigestLength() << 1;//two hex digits per byte
				String format = "%0" + digestLen + "x";
				BigInteger bi = new BigInteger(1, md5Bytes);
				ret = String.format(java.util.Locale.US, format, bi);
			} catch (Exception e) {
				AppLogger.logError(e.toString());
			}
    	} catch (UnsupportedEncodingException e) {
    		AppLogger.logError(e.toString());
		}
    	return ret;
    }
    
	/**
	 * Keeps the list in descending weight order, skips an instance that is already present, and
	 * puts equal weights after the existing ones.
	 */
	private static void insertSortedByPriority(ArrayList arr, AppClueInfo info) {
		// E.g. weights [5, 3, 3]: a new 3 goes to index 3, after the equal ones, and a 4 goes to
		// index 1.
		int i, count = arr.size();
		for (i = 0; i < count; ++i) {
			AppClueInfo other = (AppClueInfo) arr.get(i);
			if (other == info) {
				return;
			}
			if (other.weight < info.weight) {
				break;
			}
		}
		arr.add(i, info);
	}
	
	/**
	 * Keys are hashes, so the entry is found by scanning for the package name; only the first
	 * match is removed and returned, or null if none matches.
	 */
	protected final ClueDetails removeEntryByPackage(String packageName) {
		ClueDetails key = null;
		if (entries != null) {
			if (entries != null) {
				Iterator it = entries.values().iterator();
				while (it.hasNext()){
					ClueDetails info = (ClueDetails)it.next();
					if (info.packageName.equals(packageName)) {
						key = info;
						break;
					}
				}
			}
			if (key != null) {
				key = (ClueDetails) entries.remove(key.key);				
			}
		}
		return key;
	}
}
