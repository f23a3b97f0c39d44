/*
 * Stand-in for the servers the apps call (none is reachable here): the weather server
 * (sspweather.php), the update server (updateAmazonVersions.php and the APK download), the account
 * servers (register.php, authenticateUser.php, addUser.php) and the ACRA crash report server
 * (getBugReport.php). A small working replacement on a loopback port, JDK only: it answers from
 * what it was handed and what it was sent, never with a fixed reply. Requests are told apart by the
 * file name at the end of the path, so any base path works.
 *
 * Start it in a test:
 *   StandInServer server = new StandInServer(0);            // 0: a free loopback port
 *   server.setForecast("Celsius", "...reply...");            // and "Fahrenheit"
 *   server.setUpdate("me.fenvoza.simplephone", "2.0", "group", apkBytes);
 *   // point the app at it: these default-shared-preferences strings hold a base URL ending in "/",
 *   // e.g. server.url(); unset, the code's own URL is used:
 *   //   weatherserver  (sspweather.php)
 *   //   updateserver   (updateAmazonVersions.php)
 *   //   reportserver   (ACRA getBugReport.php; read in Application.onCreate, so set it before the
 *   //                   app starts, or call app.onCreate() again in a test)
 *   //   accountserver  (authenticateUser.php, addUser.php)
 *   //   sensordataserver (android/register.php of MessageReceiver and SimplePhoneActivity)
 *   //   serveraddress = server.hostAndPort() with the boolean usessl = false (UserRegistration's
 *   //     register.php through ServiceUtility.getPreferenceURL)
 *   server.users(), server.reports(), server.requests(); server.stop();
 *
 * Start it beside the app (classes compiled from stubs/ are in the build's classes dir):
 *   java -cp target/classes me.fenvoza.standin.StandInServer --port 8080 \
 *        --forecast Celsius=c.txt --forecast Fahrenheit=f.txt \
 *        --apk me.fenvoza.simplephone=2.0,group,app.apk --reports reportsdir
 */
package me.fenvoza.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	private final HttpServer server;
	private final Map<String, String> forecasts = new HashMap<String, String>();
	private final Map<String, String[]> updates = new HashMap<String, String[]>(); // app -> version, group
	private final Map<String, byte[]> apks = new HashMap<String, byte[]>();
	private final Map<String, String> users = new LinkedHashMap<String, String>(); // username -> password
	private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private File reportDir;
	private int lastSession;

	/** Listens on 127.0.0.1:port (0 picks a free port) at once. */
	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Base URL, e.g. http://127.0.0.1:8080/ */
	public String url() {
		return "http://" + hostAndPort() + "/";
	}

	/** host:port, the form the serveraddress setting takes. */
	public String hostAndPort() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The reply to sspweather.php for temperature unit tu ("Celsius" or "Fahrenheit"). */
	public synchronized void setForecast(String unit, String reply) {
		forecasts.put(unit, reply);
	}

	/** The newest version of app, its version group and its APK. */
	public synchronized void setUpdate(String app, String version, String group, byte[] apk) {
		updates.put(app, new String[] { version, group });
		apks.put(app + ".apk", apk);
	}

	/** Also write each report to dir as report-N.txt */
	public void setReportDir(File dir) {
		reportDir = dir;
	}

	/** Registered users, username -> password. */
	public synchronized Map<String, String> users() {
		return new LinkedHashMap<String, String>(users);
	}

	/** Crash reports received, each as its form fields. */
	public List<Map<String, String>> reports() {
		return new ArrayList<Map<String, String>>(reports);
	}

	/** Paths with query of the requests received, in order. */
	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			requests.add(path + (query == null ? "" : "?" + query));
			Map<String, String> p = new LinkedHashMap<String, String>();
			parseForm(query, p);
			byte[] body = ex.getRequestBody().readAllBytes();
			parseForm(new String(body, StandardCharsets.UTF_8), p);
			String script = path.substring(path.lastIndexOf('/') + 1);
			if (script.equals("getBugReport.php")) {
				int n = reports.size() + 1;
				reports.add(p);
				if (reportDir != null) {
					reportDir.mkdirs();
					Files.write(new File(reportDir, "report-" + n + ".txt").toPath(), p.toString().getBytes(StandardCharsets.UTF_8));
				}
				reply(ex, 200, "OK");
			} else if (path.contains("/apk/")) {
				byte[] apk;
				synchronized (this) {
					apk = apks.get(script);
				}
				reply(ex, apk == null ? 404 : 200, apk == null ? "no such file".getBytes(StandardCharsets.UTF_8) : apk);
			} else {
				String answer = answer(script, p, ex.getRequestHeaders().getFirst("Host"));
				if (answer == null) {
					reply(ex, 404, "not found: " + path);
				} else {
					reply(ex, 200, answer);
				}
			}
		} catch (RuntimeException e) {
			reply(ex, 500, String.valueOf(e));
		}
	}

	private synchronized String answer(String script, Map<String, String> p, String host) {
		String user = p.get("username");
		String pass = p.get("password");
		if (script.equals("sspweather.php")) {
			return forecasts.get(p.get("tu"));
		} else if (script.equals("updateAmazonVersions.php")) {
			String[] update = updates.get(p.get("appName"));
			if (update == null) {
				return "no update\n\n" + p.get("versionName");
			}
			if (newer(update[0], p.get("versionName"))) {
				return "have update\nhttp://" + host + "/apk/" + p.get("appName") + ".apk\n" + update[1];
			}
			return "no update\n\n" + update[1];
		} else if (script.equals("register.php")) {
			if (user == null || user.isEmpty() || pass == null) {
				return "error: username and password needed";
			}
			if (users.containsKey(user) && !users.get(user).equals(pass)) {
				return "error: username " + user + " is taken";
			}
			users.put(user, pass);
			return "success:" + (++lastSession);
		} else if (script.equals("authenticateUser.php")) {
			return user != null && pass != null && pass.equals(users.get(user)) ? "TRUE" : "FALSE";
		} else if (script.equals("addUser.php")) {
			if (user == null || user.isEmpty() || pass == null || users.containsKey(user)) {
				return "error: cannot add " + user;
			}
			users.put(user, pass);
			return "TRUE";
		}
		return null;
	}

	// true when version a is newer than b, compared number by number ("-1" or none is oldest)
	private static boolean newer(String a, String b) {
		if (b == null) {
			return true;
		}
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length ? number(x[i]) : 0, v = i < y.length ? number(y[i]) : 0;
			if (u != v) {
				return u > v;
			}
		}
		return false;
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s.replaceAll("[^0-9-].*", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		reply(ex, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Started beside the app; see the top of this file for the arguments. */
	public static void main(String[] args) throws IOException {
		int port = 8080;
		List<String[]> forecastArgs = new ArrayList<String[]>(), apkArgs = new ArrayList<String[]>();
		File reports = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String[] kv = args[i + 1].split("=", 2);
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--forecast")) {
				forecastArgs.add(kv);
			} else if (args[i].equals("--apk")) {
				apkArgs.add(kv);
			} else if (args[i].equals("--reports")) {
				reports = new File(args[i + 1]);
			}
		}
		StandInServer s = new StandInServer(port);
		for (String[] f : forecastArgs) {
			s.setForecast(f[0], new String(Files.readAllBytes(new File(f[1]).toPath()), StandardCharsets.UTF_8));
		}
		for (String[] a : apkArgs) {
			String[] v = a[1].split(",", 3);
			s.setUpdate(a[0], v[0], v[1], Files.readAllBytes(new File(v[2]).toPath()));
		}
		s.setReportDir(reports);
		System.out.println("stand-in server at " + s.url());
	}
}
