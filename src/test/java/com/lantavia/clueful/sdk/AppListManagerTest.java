/*
 * Runs AppListManager scans against a fake clue server whose replies answer() builds. A
 * checkVersion request gets the four clues in CLUES, and any other request gets one row for each
 * requested package found in known. Each test fills known, scans PackageInfo objects and reads
 * back, from reported, the last ClueDetails the listener got for each package. Together the tests
 * check sorted server clues, params on copies, permission-based rating of unknown apps, refetching
 * on a newer revision and the deletion of stored rows for absent apps.
 */
package com.lantavia.clueful.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListManagerTest {

	/**
	 * Four clues with weights 8500, 4500, 3000 and 1200; clue 12 lists no permission.
	 */
	private static final String CLUES = "["
			+ clue(3, 8500, "android.permission.READ_PHONE_STATE") + ","
			+ clue(7, 4500, "android.permission.ACCESS_FINE_LOCATION android.permission.ACCESS_COARSE_LOCATION") + ","
			+ clue(9, 3000, "android.permission.READ_CONTACTS") + ","
			+ clue(12, 1200, "") + "]";

	private static String clue(int id, int weight, String perm) {
		// CAT_MASK equals the id, so a category mask read back names the clue it came from.
		return "{\"_id\":" + id + ",\"VERSION\":1,\"WEIGHT\":" + weight + ",\"SHORT\":\"s" + id + "\",\"LONG\":\"to %1\","
				+ "\"PERM\":\"" + perm + "\",\"CATEGORY\":\"c\",\"CAT_MASK\":" + id + ",\"ICON\":\"\"}";
	}

	private CluefulCloudClientTest.FakeServer server;
	private final AppListManager manager = new AppListManager();
	/** The server's revision and the rows it knows, by package name. */
	private int rev = 3;
	private final Map<String, JSONObject> known = new HashMap<>();
	/** The last entry the manager reported for each package. */
	private final Map<String, ClueDetails> reported = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		server = new CluefulCloudClientTest.FakeServer();
		server.answer = this::answer;
		manager.initialize(RuntimeEnvironment.getApplication());
		manager.setListener(new CluefulListener() {
			public void onStatus(int status) {
				// Every pass in these tests must report status 0; any other status fails the test
				// from inside the listener.
				assertEquals(0, status);
			}

			public void onAppRemoved(ClueDetails app) {
			}

			public void onPackageAdded(String packageName) {
			}

			public void onCategoriesUpdated(List categories) {
			}

			public int onAppUpdated(ClueDetails app) {
				// Later reports replace earlier ones, so the assertions see the last state of each
				// package.
				reported.put(app.packageName, app);
				return 0;
			}

			public void onUpdateStarted() {
			}
		});
	}

	@After
	public void tearDown() {
		server.close();
	}

	private String answer(JSONObject request) throws Exception {
		JSONObject answer = new JSONObject().put("rev", rev);
		// A checkVersion answer carries the clue list together with the current rev.
		if ("checkVersion".equals(request.getString("action"))) return answer.put("cluesInfo", new JSONArray(CLUES)).toString();
		String[] apps = request.getString("apps").split(",");
		String[] uids = request.getString("uids").split(",");
		JSONArray rows = new JSONArray();
		for (int i = 0; i < apps.length; i++) {
			// Each apps entry holds the package name before a colon and is matched by position
			// with uids; the reply row takes that uid as its PACKAGE.
			JSONObject row = known.get(apps[i].substring(0, apps[i].indexOf(':')));
			// The row is copied, so stamping PACKAGE and VERSION leaves the stored row unchanged.
			if (row != null) rows.put(new JSONObject(row.toString()).put("PACKAGE", uids[i]).put("VERSION", "1"));
		}
		return answer.put("uids", rows).toString();
	}

	private void know(String pkg, String clues, String params, int rowRev) throws Exception {
		// CLUES is a comma list of clue ids, PARAMS is optional JSON text, and REV is the revision
		// the row belongs to.
		known.put(pkg, new JSONObject().put("CLUES", clues).put("PARAMS", params).put("REV", rowRev));
	}

	private static PackageInfo app(String pkg, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = 1;
		info.requestedPermissions = permissions;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
		return info;
	}

	private void scan(PackageInfo... apps) {
		manager.updateInstalledPackages(new ArrayList<>(Arrays.asList(apps)));
	}

	private List<Integer> clueIds(String pkg) {
		List<Integer> ids = new ArrayList<>();
		AppClueInfo[] apps = reported.get(pkg).clues;
		if (apps != null) for (AppClueInfo a : apps) if (a != null) ids.add(a.id);
		return ids;
	}

	@Test
	public void serverCluesSkipUnknownIdsAndSortByWeight() throws Exception {
		// 99 is not among the server's clues and is skipped; 3 (weight 8500) sorts before 12
		// (weight 1200).
		know("com.a", "12, 99,3", null, 3);
		scan(app("com.a"));
		assertEquals(2, reported.get("com.a").state);
		assertEquals(Arrays.asList(3, 12), clueIds("com.a"));
	}

	@Test
	public void paramsGoOnACopyAndLeaveTheSharedClueWithoutThem() throws Exception {
		// PARAMS is an array of objects keyed by clue id, and each maps placeholder numbers to
		// value lists.
		know("com.a", "7", "[{\"7\":{\"1\":[\"maps.example.com\",\"*\"]}}]", 3);
		know("com.b", "7", null, 3);
		scan(app("com.a"), app("com.b"));
		AppClueInfo withParams = reported.get("com.a").clues[0];
		AppClueInfo shared = reported.get("com.b").clues[0];
		assertEquals("[\"maps.example.com\",\"*\"]", new JSONObject(withParams.params).getJSONArray("1").toString());
		assertEquals(7, withParams.id);
		assertNull(shared.params);
		// com.a gets a copy of clue 7 carrying params, while com.b keeps the clue without params.
		assertNotSame(shared, withParams);
	}

	@Test
	public void appsTheServerDoesNotKnowFallBackToTheirPermissions() {
		// The server knows neither package, so they are rated by permissions. Location and
		// phone-state match clues 7 and 3, which gives state 3 with the clues sorted by weight.
		// VIBRATE matches nothing, which gives state 4 and null clues.
		scan(app("com.located", "android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.READ_PHONE_STATE"), app("com.plain", "android.permission.VIBRATE"));
		assertEquals(3, reported.get("com.located").state);
		assertEquals(Arrays.asList(3, 7), clueIds("com.located"));
		assertEquals(4, reported.get("com.plain").state);
		assertNull(reported.get("com.plain").clues);
	}

	@Test
	public void newerServerRevisionFetchesUpToDateEntriesAgain() throws Exception {
		know("com.a", "12", null, 3);
		scan(app("com.a"));
		assertEquals(Arrays.asList(12), clueIds("com.a"));

		// A later pass for a newly added app only asks for that app; its answer carries rev 5.
		rev = 5;
		know("com.a", "9", null, 5);
		scan(app("com.added"));
		// com.a is reported again with clue 9 although the scan only listed com.added, after the
		// answer carried rev 5.
		assertEquals(2, reported.get("com.a").state);
		assertEquals(Arrays.asList(9), clueIds("com.a"));
		assertEquals(9, reported.get("com.a").categoryMask); // the categories of clue 9 alone
	}

	@Test
	public void storedCluesOfAppsNoLongerInstalledAreDeleted() throws Exception {
		// Opens the database named for the default language and seeds rows for two packages the
		// scan will not include.
		CluesDatabase db = new CluesDatabase(RuntimeEnvironment.getApplication(), "Clueful_" + java.util.Locale.getDefault().getLanguage());
		db.createTables();
		AppClues gone1 = new AppClues(), gone2 = new AppClues();
		gone1.packageName = "gone1";
		gone2.packageName = "gone2";
		db.insertAppClues(Arrays.asList(gone1, gone2));
		know("com.a", "12", null, 3);
		scan(app("com.a"));
		List<String> stored = new ArrayList<>();
		db.forEachAppClues(c -> { stored.add(c.packageName); return 0; });
		// Only com.a's row remains, stored under the key the manager reported for it.
		assertEquals(Arrays.asList(reported.get("com.a").key), stored);
	}
}
