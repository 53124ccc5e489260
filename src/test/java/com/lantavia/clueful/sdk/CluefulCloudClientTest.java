/*
 * Drives CluefulCloudClient against a loopback HTTP server and checks three things: the request
 * bodies it posts, the rows and records it parses, and the status it leaves behind. Each test
 * builds a fresh FakeServer before the client, because the server's constructor points the
 * endpoint.server property at itself; close then restores the property. Tests set the server's
 * status code and answer, call fetchAppClues or fetchClues, then read getStatus, getRev or
 * takeCategories. The expected statuses are -1 before initialize, -2 with no endpoint, -3 on an
 * HTTP error, -4 on bad or incomplete answers and -7 when the answer carries serverError.
 */
package com.lantavia.clueful.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CluefulCloudClientTest {

	/** A clue server on loopback answering what the test sets; endpoint.server points at it until close. */
	static final class FakeServer implements AutoCloseable {
		interface Answer {
			String to(JSONObject request) throws Exception;
		}

		/**
		 * The handler runs on the HttpServer's own thread, not the test's. Requests therefore go
		 * into a concurrent list, and code and answer are volatile so that the test thread's
		 * changes reach that thread.
		 */
		final List<JSONObject> requests = new CopyOnWriteArrayList<>();
		volatile int code = 200;
		volatile Answer answer = r -> "{}";
		/**
		 * Captured during field initialisation, which runs before the constructor overwrites the
		 * property. Null means the property was unset, and close then clears it instead of setting
		 * it.
		 */
		private final String previous = System.getProperty("endpoint.server");
		private final HttpServer server;

		FakeServer() throws IOException {
			// Port 0 lets the system pick a free port, so parallel runs do not collide; the real
			// port is read back for the property.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			server.createContext("/", ex -> {
				// The code is read once per request. A body that is not a JSON object, or an
				// answer that throws, turns the response into 500 with the exception text.
				int status = code;
				byte[] body;
				try {
					JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
					requests.add(request);
					body = answer.to(request).getBytes(UTF_8);
				} catch (Exception e) {
					status = 500;
					body = e.toString().getBytes(UTF_8);
				}
				ex.sendResponseHeaders(status, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
			System.setProperty("endpoint.server", "http://127.0.0.1:" + server.getAddress().getPort());
		}

		/** The first request for the action, so that a stray request of another kind does not count. */
		JSONObject request(String action) {
			// Throws NoSuchElementException, failing the test, when no request with that action
			// arrived.
			return requests.stream().filter(r -> action.equals(r.optString("action"))).findFirst().get();
		}

		@Override
		public void close() {
			server.stop(0);
			if (previous == null) System.clearProperty("endpoint.server");
			else System.setProperty("endpoint.server", previous);
		}
	}

	private FakeServer server;
	private CluefulCloudClient client;

	@Before
	public void setUp() throws IOException {
		server = new FakeServer();
		client = new CluefulCloudClient();
		client.initialize(RuntimeEnvironment.getApplication(), records -> { });
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Arguments come in pairs, so an odd count throws. For example
	 * ("com.a:12","ka","com.b:3","kb") gives two ScanRequests; the version argument 4 reappears as
	 * the request's "version" field.
	 */
	private List fetchApps(String... packageAndKey) {
		List<ScanRequest> scan = new ArrayList<>();
		for (int i = 0; i < packageAndKey.length; i += 2) {
			ScanRequest r = new ScanRequest(null);
			r.packageAndVersion = packageAndKey[i];
			r.cacheKey = packageAndKey[i + 1];
			scan.add(r);
		}
		return client.fetchAppClues(scan, 4);
	}

	/** Both fetches fail with the status and return nothing. */
	private void assertBothFail(int status) {
		assertNull(fetchApps("a:1", "ka"));
		assertEquals(status, client.getStatus());
		assertNull(client.fetchClues(0));
		assertEquals(status, client.getStatus());
	}

	@Test
	public void fetchBeforeInitializeIsMinusOne() {
		CluefulCloudClient fresh = new CluefulCloudClient();
		assertNull(fresh.fetchClues(0));
		assertEquals(-1, fresh.getStatus());
	}

	@Test
	public void noNetworkIsMinusTwo() {
		// With the property gone the client has no server to reach, and it reports -2 for both
		// calls.
		System.clearProperty("endpoint.server");
		assertBothFail(-2);
	}

	@Test
	public void httpErrorIsMinusThree() {
		server.code = 503;
		// The body is valid and complete, so the -3 can only come from the 503 status.
		server.answer = r -> "{\"rev\":1,\"uids\":[],\"cluesInfo\":[]}";
		assertBothFail(-3);
	}

	@Test
	public void answerThatIsNotJsonIsMinusFour() {
		server.answer = r -> "not json";
		assertBothFail(-4);
	}

	@Test
	public void appCluesAnswerWithoutUidsIsMinusFour() {
		server.answer = r -> "{\"rev\":1}";
		assertNull(fetchApps("a:1", "ka"));
		assertEquals(-4, client.getStatus());
	}

	@Test
	public void serverErrorIsMinusSeven() {
		// The rest of the answer is well formed, so -7 is caused by the serverError field alone.
		server.answer = r -> "{\"serverError\":\"down\",\"rev\":1,\"uids\":[{\"PACKAGE\":\"ka\",\"VERSION\":\"1\",\"CLUES\":\"3\"}],"
				+ "\"cluesInfo\":[{\"_id\":3,\"VERSION\":1,\"WEIGHT\":1,\"SHORT\":\"s\",\"LONG\":\"l\",\"PERM\":\"\",\"CATEGORY\":\"c\",\"CAT_MASK\":1,\"ICON\":\"\"}]}";
		assertBothFail(-7);
	}

	@Test
	public void appCluesRequestListsAppsAndCacheKeys() throws Exception {
		fetchApps("com.a:12", "ka", "com.b:3", "kb");
		JSONObject request = server.request("getAppsClues");
		assertEquals(4, request.getInt("version"));
		// Each app and each cache key is followed by a comma, including the last one.
		assertEquals("com.a:12,com.b:3,", request.getString("apps"));
		assertEquals("ka,kb,", request.getString("uids"));
	}

	@Test
	public void rowRevisionsRaiseTheRevisionAndMissingOnesAreLatest() {
		// Rows with REV keep it and the row without REV gets Integer.MAX_VALUE. getRev is expected
		// to be 7, the largest of the answer's rev 5 and the explicit row revisions 7 and 6.
		server.answer = r -> "{\"rev\":5,\"uids\":["
				+ "{\"PACKAGE\":\"ka\",\"VERSION\":\"1\",\"CLUES\":\"3\",\"REV\":7},"
				+ "{\"PACKAGE\":\"kb\",\"VERSION\":\"2\",\"CLUES\":\"3,12\",\"REV\":6},"
				+ "{\"PACKAGE\":\"kc\",\"VERSION\":\"3\",\"CLUES\":\"\",\"PARAMS\":\"[]\"}]}";
		List rows = fetchApps("a:1", "ka", "b:2", "kb", "c:3", "kc");
		assertEquals(0, client.getStatus());
		assertEquals(7, client.getRev());
		assertEquals(Arrays.asList(7, 6, Integer.MAX_VALUE),
				Arrays.asList(((AppClues) rows.get(0)).rev, ((AppClues) rows.get(1)).rev, ((AppClues) rows.get(2)).rev));
		AppClues b = (AppClues) rows.get(1);
		// A row without PARAMS has null params, while a present PARAMS string is kept as given.
		assertEquals("kb|2|3,12|null", b.packageName + "|" + b.version + "|" + b.clues + "|" + b.params);
		assertEquals("[]", ((AppClues) rows.get(2)).params);

		// A later answer with rev 9 and a row REV of 2 is expected to give 9.
		server.answer = r -> "{\"rev\":9,\"uids\":[{\"PACKAGE\":\"ka\",\"VERSION\":\"1\",\"CLUES\":\"3\",\"REV\":2}]}";
		fetchApps("a:1", "ka");
		assertEquals(9, client.getRev());
	}

	@Test
	public void categoriesAreHandedOverOnce() {
		server.answer = r -> "{\"rev\":1,\"cluesInfo\":[],\"categories\":["
				+ "{\"_id\":4,\"RANK\":3,\"SS\":\"ss\",\"SM\":\"sm\",\"LS\":\"ls\",\"LM\":\"lm\"}]}";
		client.fetchClues(0);
		List categories = client.takeCategories();
		assertEquals(1, categories.size());
		CategoryInfo c = (CategoryInfo) categories.get(0);
		assertEquals("4|3|ss|sm|ls|lm", c.id + "|" + c.rank + "|" + c.singularName + "|" + c.pluralName + "|" + c.singularDescription + "|" + c.pluralDescription);
		// A second call returns null, so the categories are handed out only once.
		assertNull(client.takeCategories());
	}

	@Test
	public void fetchCluesParsesRecordsAndDropsIncompleteOnes() throws Exception {
		// Record 8 has no WEIGHT. It is dropped and the status becomes -4, yet records 7 and 9 and
		// the rev 3 are still returned.
		server.answer = r -> "{\"rev\":3,\"cluesInfo\":["
				+ "{\"_id\":7,\"VERSION\":2,\"WEIGHT\":4500,\"SHORT\":\"s\",\"LONG\":\"to %1#\",\"PERM\":\"p q\",\"CATEGORY\":\"Loc\",\"CAT_MASK\":1,\"ICON\":\"\"},"
				+ "{\"_id\":8,\"VERSION\":2,\"SHORT\":\"no weight\",\"LONG\":\"l\",\"PERM\":\"\",\"CATEGORY\":\"c\",\"CAT_MASK\":1,\"ICON\":\"\"},"
				+ "{\"_id\":9,\"VERSION\":3,\"WEIGHT\":3000,\"SHORT\":\"s9\",\"LONG\":\"l9\",\"PERM\":\"\",\"CATEGORY\":\"c\",\"CAT_MASK\":2,\"ICON\":\"#7\"}]}";
		List records = client.fetchClues(1);
		// The argument to fetchClues is sent as the request's version.
		assertEquals(1, server.request("checkVersion").getInt("version"));
		assertEquals(-4, client.getStatus());
		assertEquals(3, client.getRev());
		assertEquals(2, records.size());
		ServerAppRecord r = (ServerAppRecord) records.get(0);
		assertEquals("7|2|4500|s|to %1#|p q|Loc|1|null", r.id + "|" + r.version + "|" + r.weight + "|" + r.shortTitle + "|"
				+ r.longTitle + "|" + r.perm + "|" + r.category + "|" + r.catMask + "|" + r.icon);
		// An empty ICON comes back as null (record 7), while "#7" is kept.
		assertEquals("#7", ((ServerAppRecord) records.get(1)).icon);
	}
}
