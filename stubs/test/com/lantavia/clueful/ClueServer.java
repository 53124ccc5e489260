// Stands in for the clue server (realm "jose": services "clueful" and "lithium") on loopback; it
// answers from the data in clue-server.json (stubs/data).
package com.lantavia.clueful;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClueServer {

	private static HttpServer server;
	private static JSONObject data;

	private ClueServer() {
	}

	/**
	 * Starts the server on a free loopback port, once, and points endpoint.server at it.
	 * @return the server's base URL
	 */
	public static synchronized String start() throws IOException, JSONException {
		if (server == null) {
			data = new JSONObject(read("/clue-server.json"));
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			server.createContext("/jose/clueful", ClueServer::handle);
			server.createContext("/jose/lithium", ClueServer::handle);
			server.start();
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("endpoint.server", url);
		return url;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	static String read(String resource) throws IOException {
		InputStream in = ClueServer.class.getResourceAsStream(resource);
		if (in == null) throw new IOException("no " + resource + " on the classpath");
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String answer;
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				code = 405;
				answer = "{\"serverError\":\"POST only\"}";
			} else {
				JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (ex.getRequestURI().getPath().endsWith("/lithium")) answer = lithium(request).toString();
				else answer = clueful(request).toString();
			}
		} catch (Exception e) {
			code = 400;
			answer = "{\"serverError\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		if (code != 200) System.out.println("clue server: " + ex.getRequestURI().getPath() + ": " + code + " " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static JSONObject clueful(JSONObject request) throws JSONException {
		String action = request.optString("action");
		JSONObject answer = new JSONObject();
		if ("checkVersion".equals(action)) {
			int version = request.optInt("version", 0);
			JSONArray clues = data.getJSONArray("clues");
			JSONArray newer = new JSONArray();
			for (int i = 0; i < clues.length(); i++) {
				if (clues.getJSONObject(i).getInt("VERSION") > version) newer.put(clues.getJSONObject(i));
			}
			answer.put("rev", data.getInt("rev"));
			answer.put("categories", data.getJSONArray("categories"));
			answer.put("cluesInfo", newer);
			System.out.println("clue server: checkVersion version=" + version + ": " + newer.length() + " clues");
		} else if ("getAppsClues".equals(action)) {
			// apps is "pkg:versionCode," per app and uids the cache keys in the same order
			String[] apps = request.optString("apps").split(",");
			String[] uids = request.optString("uids").split(",");
			JSONObject known = data.getJSONObject("apps");
			JSONArray rows = new JSONArray();
			for (int i = 0; i < apps.length && i < uids.length; i++) {
				int colon = apps[i].lastIndexOf(':');
				String pkg = colon < 0 ? apps[i] : apps[i].substring(0, colon);
				JSONObject app = known.optJSONObject(pkg);
				if (app == null) continue;
				JSONObject row = new JSONObject();
				row.put("PACKAGE", uids[i]);
				row.put("VERSION", colon < 0 ? "" : apps[i].substring(colon + 1));
				row.put("CLUES", app.getString("CLUES"));
				if (app.has("PARAMS")) row.put("PARAMS", app.getJSONArray("PARAMS").toString());
				row.put("REV", app.optInt("REV", data.getInt("rev")));
				rows.put(row);
			}
			answer.put("rev", data.getInt("rev"));
			answer.put("uids", rows);
			System.out.println("clue server: getAppsClues " + request.optString("apps") + ": " + rows.length() + " known");
		} else {
			answer.put("serverError", "unknown action");
			System.out.println("clue server: unknown action " + action);
		}
		return answer;
	}

	private static JSONObject lithium(JSONObject request) throws JSONException {
		JSONObject response = new JSONObject();
		JSONObject latest = data.getJSONObject("latest");
		String pkg = request.optString("PACKAGE");
		if ("MOBILE_CHECK_VERSION".equals(request.optString("action")) && latest.has(pkg)) {
			response.put("v", latest.getInt(pkg));
		}
		System.out.println("clue server: " + request.optString("action") + " " + pkg + " " + request.optInt("VERSION_CODE") + ": " + response);
		return new JSONObject().put("response", response);
	}
}
