/*
 * Stands in for the content servers the programs fetch from: the host of R.string.dns_root and
 * R.string.urls_root (content.infinity.example) and the fixed hosts in the code (images.example,
 * edition.publisher.example, search.reader.example, ...). None of them is reachable here; the
 * programs reach this server instead through -Djdk.net.hosts.file=stubs/hosts.
 *
 * It serves stubs/content/<host>/<path> (a folder asked for as <folder>.zip is zipped); while a test
 * has a stored variant served (serveVariant), stubs/content/variants/<variant>/<host>/<path> stands
 * in for each file it holds, in a zipped folder too; where both files hold a JSON object, the
 * variant's top-level keys replace the stored file's (so a variant holds only what differs). It
 * does the work of the endpoints with logic itself:
 *   get_image.aspx?eid=&pnum=&h=[&fileType=.jpg]   page image or thumbnail of a stored edition
 *   get_image.aspx?pbid=&h=                         cover of the latest stored edition of a publication
 *   android.aspx?q=&eid=&t=e|p&p=&rp=&f=            search over the stored editions' page text
 *   get_sub_project.aspx?viewid=[&overrideguid=]    stored template <host>/templates/<viewid>.json, or the
 *                                                   zone's own templates/zones/<overrideguid>/<viewid>.json
 *   archive/<pubguid>/<dd>/<MM>/<yy>.json           edition list of the stored editions of that month
 *   POST form_post.aspx, data_capture.aspx          form posts, kept in memory (posts())
 *   pushsuite/<appid>/register.json?key=&secret=&deviceid=&os=&package=
 *                                                   a device registration, kept (registrations());
 *   pushsuite/<appid>/unregister.json?...           drops that device's registration (404 if none)
 *   data.coremetrics.example/cm?tid=&...           a CoreMetrics tag, kept (coreMetricsHits())
 *   purchased.aspx?appid=&platformid=&username=&password=   purchases config (also the log-in answer):
 *                                                   the stored <host>/infinity/<appid>/<platformid>/purchased.json,
 *                                                   opened for a stored account whose password matches
 *   mpp_logout.aspx?guid=                           ends the MPP session of a stored account
 *   oauth/authorize (GET form, POST user/password)  implicit-grant log-in of a stored account
 *   oauth/userinfo (Authorization: Bearer)          the user of a token oauth/authorize gave
 * A stored account is <host>/accounts/<username>.properties: password, publications (comma-separated
 * GUIDs it subscribes to), startdate and enddate (yyyy-MM-dd) of that subscription, editions (GUIDs
 * bought one by one), mpp (true when its log-in opens an MPP session). No account means no access.
 *   sign-in servers of the subscription services, checked against the accounts stored in
 *   stubs/content/subscription_accounts.json (service, username, password, expiryDate, products):
 *   POST API/sollario_login.aspx (form)             SollaRio: {"access":bool,"expiryDate":...}
 *   GET  API/sollario_password.aspx?action=         SollaRioCustom: {"action":"valid"|"invalid"} for action
 *                                                   0 log-in (username, password), 1 change (username,
 *                                                   password, newpassword), 2 reset e-mail (email; the key
 *                                                   mailed is kept, mails()), 3 reset (email, key,
 *                                                   newpassword); passwords changed are kept in memory
 *   POST payway/api/oauth/token (form)              Payway: token, or 400 invalid_grant
 *   GET  payway/api/account/active_products         Payway: the token's account and products, or 401
 *   POST acs/login (JSON)                           ACS: 201 with the location of a session
 *   GET  acs/session/<id>                           ACS: 200 for the session of a stored account, 401 for
 *                                                   that of refused credentials, else 404
 *   POST pro/login.aspx (form email, password)      InfinityPro: {"access":bool,"token":...,"expiryDate":...}
 *   POST webcirix/login.aspx (form)                 WebCirix: {"access":bool,"expiryDate":...}, or 401
 *   accuweather/locations/v1/cities/geoposition/search?q=LAT,LON   the city of
 *                                                   <host>/accuweather/cities.json nearest to LAT,LON
 *   the subscription SDK's purchases API (purchases.sdk.example/API/), a billing stand-in:
 *   get_single_purchases.aspx?user=&platform=&packagename=   {"purchases":[{"editionguid"}]}, the single
 *                                                   editions a test's own call recorded for that user of that
 *                                                   store and app (recordSinglePurchase; none: an empty list)
 *   POST add_google_single_purchase.aspx, add_amazon_single_purchase.aspx   {"success":false}: no store
 *                                                   confirms a purchase here, so an add is refused (unpaid)
 * A stored edition is a folder <any host>/editions/<eid>/ holding edition.properties (name, pubguid,
 * date as yyyy-MM-dd), pages/<pnum>.png|.jpg (page images) and text/<pnum>.txt (page text).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ContentServer implements HttpHandler {

	public static final int PORT = 80;

	/** Paths (by file name) that the code posts forms to; their posts are kept. */
	protected static final List<String> FORM_POSTS = Arrays.asList("form_post.aspx", "data_capture.aspx");

	/**
	 * The running server and the posts are kept in the system properties (as non-string values, which
	 * property listings skip), so that a copy of this class loaded by another class loader (Robolectric
	 * loads test classes again in its sandbox) finds the server already running on the port.
	 */
	protected static final String SERVER_KEY = "stubs.ContentServer.server";
	protected static final String POSTS_KEY = "stubs.ContentServer.posts";
	protected static final String REGISTRATIONS_KEY = "stubs.ContentServer.registrations";
	protected static final String HITS_KEY = "stubs.ContentServer.coremetrics";
	protected static final String MAILS_KEY = "stubs.ContentServer.mails";
	protected static final String VARIANT_KEY = "stubs.ContentServer.variant";
	protected static final String PURCHASES_KEY = "stubs.ContentServer.purchases";

	protected final File mRoot;

	public ContentServer(File root) {
		mRoot = root;
	}

	/**
	 * Starts the server once (later calls return the running one). The content folder is the
	 * system property stubs.content, by default stubs/content under the working directory.
	 */
	public static HttpServer start() throws IOException {
		Properties shared = System.getProperties();
		synchronized (shared) {
			if (!(shared.get(SERVER_KEY) instanceof HttpServer)) {
				System.setProperty("java.awt.headless", "true");
				File root = new File(System.getProperty("stubs.content", "stubs/content")).getCanonicalFile();
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				server.createContext("/", new ContentServer(root));
				server.start();
				shared.put(SERVER_KEY, server);
			}
			return (HttpServer) shared.get(SERVER_KEY);
		}
	}

	/** The form posts received so far, each as "host path?query body". */
	public static List<String> posts() {
		List<String> posts = sharedPosts();
		synchronized (posts) {
			return new ArrayList<String>(posts);
		}
	}

	@SuppressWarnings("unchecked")
	protected static List<String> sharedPosts() {
		Properties shared = System.getProperties();
		synchronized (shared) {
			if (!(shared.get(POSTS_KEY) instanceof List)) {
				shared.put(POSTS_KEY, Collections.synchronizedList(new ArrayList<String>()));
			}
			return (List<String>) shared.get(POSTS_KEY);
		}
	}

	/** The push registrations held now, each as "appid deviceid os package". */
	public static List<String> registrations() {
		List<String> registrations = sharedList(REGISTRATIONS_KEY);
		synchronized (registrations) {
			return new ArrayList<String>(registrations);
		}
	}

	/** The CoreMetrics tags received so far, each as its query string. */
	public static List<String> coreMetricsHits() {
		List<String> hits = sharedList(HITS_KEY);
		synchronized (hits) {
			return new ArrayList<String>(hits);
		}
	}

	/** The e-mails sent so far (SollaRioCustom password reset keys), each as "address key". */
	public static List<String> mails() {
		List<String> mails = sharedList(MAILS_KEY);
		synchronized (mails) {
			return new ArrayList<String>(mails);
		}
	}

	/**
	 * Records that the store user bought the single edition in the app (platform as the app sends
	 * it: 0 Google, 1 Amazon), so that the purchases API lists it; only a test's own call does.
	 */
	public static void recordSinglePurchase(String user, int platform, String packageName, String editionGuid) {
		sharedList(PURCHASES_KEY).add(user + " " + platform + " " + packageName + " " + editionGuid);
	}

	/** Forgets the single purchases recorded: the purchases API lists none again. */
	public static void clearSinglePurchases() {
		sharedList(PURCHASES_KEY).clear();
	}

	/** Serves the stored variant of this name (a config variant, say) from now on; null: none. */
	public static void serveVariant(String variant) {
		if (variant == null) {
			System.clearProperty(VARIANT_KEY);
		} else {
			System.setProperty(VARIANT_KEY, variant);
		}
	}

	/** A list kept in the system properties, like the posts. */
	@SuppressWarnings("unchecked")
	protected static List<String> sharedList(String key) {
		Properties shared = System.getProperties();
		synchronized (shared) {
			if (!(shared.get(key) instanceof List)) {
				shared.put(key, Collections.synchronizedList(new ArrayList<String>()));
			}
			return (List<String>) shared.get(key);
		}
	}

	/** Usage: java stubs.ContentServer [content folder] */
	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			System.setProperty("stubs.content", args[0]);
		}
		start();
		System.out.println("ContentServer on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + PORT
				+ " serving " + new File(System.getProperty("stubs.content", "stubs/content")).getCanonicalPath());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ENGLISH);
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ENGLISH);
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

			if (path.toLowerCase(Locale.ENGLISH).endsWith("/oauth/authorize")) {
				oauthAuthorize(exchange, host, query);
			} else if (path.toLowerCase(Locale.ENGLISH).endsWith("/oauth/userinfo")) {
				oauthUserInfo(exchange, host);
			} else if (host.equals("purchases.sdk.example") && path.startsWith("/API/")) {
				sdkPurchases(exchange, host, name, query);
			} else if (path.startsWith("/API/sollario_") || path.startsWith("/payway/") || path.startsWith("/acs/") || path.startsWith("/webcirix/") || path.equals("/pro/login.aspx")) {
				signIn(exchange, path, query);
			} else if ("POST".equals(exchange.getRequestMethod())) {
				if (FORM_POSTS.contains(name)) {
					String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
					String raw = exchange.getRequestURI().getRawQuery();
					String post = host + " " + path + (raw == null ? "" : "?" + raw) + " " + body;
					sharedPosts().add(post);
					System.out.println("ContentServer POST " + post);
					reply(exchange, 200, "text/plain; charset=utf-8", new byte[0]);
				} else {
					notFound(exchange);
				}
			} else if (name.equals("get_image.aspx")) {
				image(exchange, query);
			} else if (name.equals("android.aspx")) {
				search(exchange, query);
			} else if (name.equals("get_sub_project.aspx")) {
				template(exchange, host, query);
			} else if (path.startsWith("/pushsuite/") && (name.equals("register.json") || name.equals("unregister.json"))) {
				pushRegistration(exchange, path, name, query);
			} else if (host.equals("data.coremetrics.example") && path.equals("/cm")) {
				coreMetricsTag(exchange, query);
			} else if (name.equals("purchased.aspx")) {
				purchases(exchange, host, query);
			} else if (name.equals("mpp_logout.aspx")) {
				mppLogout(exchange, host, query);
			} else if (path.equals("/accuweather/locations/v1/cities/geoposition/search")) {
				weatherCity(exchange, host, query);
			} else if (path.matches("/archive/[^/]+/\\d\\d/\\d\\d/\\d\\d\\.json")) {
				archive(exchange, path);
			} else {
				file(exchange, host, path);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			reply(exchange, 500, "text/plain; charset=utf-8", String.valueOf(ex).getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	//region Stored files

	protected void file(HttpExchange exchange, String host, String path) throws IOException {
		File file = inRoot(new File(mRoot, host + path));
		if (file != null && file.isFile()) {
			if (!notModified(exchange, file.lastModified())) {
				byte[] content = served(file);
				reply(exchange, 200, contentType(file.getName(), content), content);
			}
		} else if (file != null && path.endsWith(".zip")) {
			File folder = new File(file.getPath().substring(0, file.getPath().length() - 4));
			if (folder.isDirectory()) {
				if (!notModified(exchange, lastModified(folder))) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					ZipOutputStream zip = new ZipOutputStream(bytes);
					addToZip(zip, folder, "");
					zip.close();
					reply(exchange, 200, "application/zip", bytes.toByteArray());
				}
			} else {
				notFound(exchange);
			}
		} else {
			notFound(exchange);
		}
	}

	protected void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				zip.closeEntry();
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + file.getName());
				entry.setTime(file.lastModified());
				zip.putNextEntry(entry);
				zip.write(served(file));
				zip.closeEntry();
			}
		}
	}

	/**
	 * The stored file's content, or that of the served variant's file standing in for it; when both
	 * hold a JSON object, the variant's top-level keys replace those of the stored one.
	 */
	protected byte[] served(File file) throws IOException {
		String variant = System.getProperty(VARIANT_KEY);
		File stand = variant == null ? null : new File(mRoot, "variants/" + variant + file.getPath().substring(mRoot.getPath().length()));
		if (stand == null || !stand.isFile()) {
			return Files.readAllBytes(file.toPath());
		}
		byte[] content = Files.readAllBytes(stand.toPath());
		try {
			org.json.JSONObject stored = new org.json.JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			org.json.JSONObject keys = new org.json.JSONObject(new String(content, "UTF-8"));
			for (java.util.Iterator<String> names = keys.keys(); names.hasNext(); ) {
				String name = names.next();
				stored.put(name, keys.get(name));
			}
			return stored.toString().getBytes("UTF-8");
		} catch (org.json.JSONException notObjects) {
			return content;
		}
	}

	protected long lastModified(File file) {
		long time = file.lastModified();
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				time = Math.max(time, lastModified(child));
			}
		}
		return time;
	}

	/** Sends Last-Modified, and answers 304 when the client's copy is as new. */
	protected boolean notModified(HttpExchange exchange, long lastModified) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(lastModified)));
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		try {
			// Only the date form built above is read; HTTP asks a server to accept its two older
			// date forms as well, and here those count as absent, so the full file is sent.
			if (since != null && lastModified / 1000 <= format.parse(since).getTime() / 1000) {
				exchange.sendResponseHeaders(304, -1);
				return true;
			}
		} catch (java.text.ParseException ex) {
			// an unreadable date is treated as absent
		}
		return false;
	}

	//endregion

	//region Sign-in servers of the subscription services

	/** Payway tokens and ACS sessions handed out, each to the username it was given for ("" for refused credentials). */
	protected final Map<String, String> mSessions = Collections.synchronizedMap(new HashMap<String, String>());

	/** Passwords changed or reset here, by "service username"; the stored file stays as it is. */
	protected final Map<String, String> mPasswords = Collections.synchronizedMap(new HashMap<String, String>());

	/** SollaRioCustom reset keys mailed and not yet used, by username. */
	protected final Map<String, String> mResetKeys = Collections.synchronizedMap(new HashMap<String, String>());

	protected void signIn(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		if (path.equals("/API/sollario_login.aspx")) {
			Map<String, String> form = parseQuery(body);
			sollaRioLogin(exchange, "SollaRio", form.get("username"), form.get("password"), null);
		} else if (path.equals("/API/sollario_password.aspx")) {
			sollaRioCustomPassword(exchange, query);
		} else if (path.equals("/payway/api/oauth/token")) {
			paywayToken(exchange, parseQuery(body));
		} else if (path.equals("/payway/api/account/active_products")) {
			paywayProducts(exchange);
		} else if (path.equals("/acs/login")) {
			acsLogin(exchange, new org.json.JSONObject(body));
		} else if (path.startsWith("/acs/session/")) {
			acsSession(exchange, path.substring("/acs/session/".length()));
		} else if (path.equals("/pro/login.aspx")) {
			Map<String, String> form = parseQuery(body);
			proLogin(exchange, form.get("email"), form.get("password"));
		} else if (path.equals("/webcirix/login.aspx")) {
			Map<String, String> form = parseQuery(body);
			sollaRioLogin(exchange, "WebCirix", form.get("username"), form.get("password"), form.get("product"));
		} else {
			notFound(exchange);
		}
	}

	/** The stored account of the service with this username and password, or null. */
	protected org.json.JSONObject subscriptionAccount(String service, String username, String password) throws Exception {
		org.json.JSONObject account = subscriptionAccount(service, username);
		return account != null && account.getString("password").equals(password) ? account : null;
	}

	/** The stored account of the service with this username, with its password as changed here, or null. */
	protected org.json.JSONObject subscriptionAccount(String service, String username) throws Exception {
		File file = new File(mRoot, "subscription_accounts.json");
		org.json.JSONArray accounts = new org.json.JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			org.json.JSONObject account = accounts.getJSONObject(i);
			if (service.equals(account.getString("service")) && account.getString("username").equals(username)) {
				String changed = mPasswords.get(service + " " + username);
				return changed == null ? account : account.put("password", changed);
			}
		}
		return null;
	}

	/** True while the account's subscription runs (its expiryDate is still to come). */
	protected boolean current(org.json.JSONObject account) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(account.getString("expiryDate")).after(new Date());
	}

	/**
	 * SollaRio and WebCirix: access for a stored account whose subscription runs (for WebCirix, one
	 * holding the product asked for); WebCirix answers an unknown login 401.
	 */
	protected void sollaRioLogin(HttpExchange exchange, String service, String username, String password, String product) throws Exception {
		org.json.JSONObject account = subscriptionAccount(service, username, password);
		org.json.JSONObject answer = new org.json.JSONObject();
		if (account == null && product != null) {
			reply(exchange, 401, "application/json; charset=utf-8", "{}".getBytes("UTF-8"));
			return;
		}
		boolean access = account != null && current(account)
				&& (product == null || String.valueOf(account.optJSONArray("products")).contains("\"" + product + "\""));
		answer.put("access", access);
		if (account != null) {
			answer.put("expiryDate", account.getString("expiryDate"));
		}
		reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
	}

	/**
	 * The InfinityPro login provider: access and a session token for a stored "InfinityPro"
	 * account whose subscription runs; no access (and no token) for an expired or unknown one.
	 */
	protected void proLogin(HttpExchange exchange, String email, String password) throws Exception {
		org.json.JSONObject account = subscriptionAccount("InfinityPro", email, password);
		org.json.JSONObject answer = new org.json.JSONObject();
		boolean access = account != null && current(account);
		answer.put("access", access);
		if (access) {
			String token = java.util.UUID.randomUUID().toString();
			mSessions.put(token, email);
			answer.put("token", token);
		}
		if (account != null) {
			answer.put("expiryDate", account.getString("expiryDate"));
		}
		reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
	}

	/**
	 * SollaRioCustom: 0 log-in of a stored account whose subscription runs; 1 a change from the
	 * account's password to newpassword; 2 a reset e-mail to a stored account, with a new key; 3 a
	 * reset to newpassword with the key last mailed to that address, which it uses up.
	 */
	protected void sollaRioCustomPassword(HttpExchange exchange, Map<String, String> query) throws Exception {
		String action = query.get("action");
		String newPassword = query.get("newpassword");
		boolean valid = false;
		if ("0".equals(action)) {
			org.json.JSONObject account = subscriptionAccount("SollaRioCustom", query.get("username"), query.get("password"));
			valid = account != null && current(account);
		} else if ("1".equals(action)) {
			valid = subscriptionAccount("SollaRioCustom", query.get("username"), query.get("password")) != null && newPassword != null && !newPassword.isEmpty();
			if (valid) {
				mPasswords.put("SollaRioCustom " + query.get("username"), newPassword);
			}
		} else if ("2".equals(action)) {
			valid = subscriptionAccount("SollaRioCustom", query.get("email")) != null;
			if (valid) {
				String key = java.util.UUID.randomUUID().toString().substring(0, 8);
				mResetKeys.put(query.get("email"), key);
				sharedList(MAILS_KEY).add(query.get("email") + " " + key);
			}
		} else if ("3".equals(action)) {
			String key = query.get("email") == null ? null : mResetKeys.get(query.get("email"));
			valid = key != null && key.equals(query.get("key")) && newPassword != null && !newPassword.isEmpty();
			if (valid) {
				mResetKeys.remove(query.get("email"));
				mPasswords.put("SollaRioCustom " + query.get("email"), newPassword);
			}
		}
		reply(exchange, 200, "application/json; charset=utf-8", ("{\"action\":\"" + (valid ? "valid" : "invalid") + "\"}").getBytes("UTF-8"));
	}

	/** Password grant: the username comes as <organisation>^<user>. */
	protected void paywayToken(HttpExchange exchange, Map<String, String> form) throws Exception {
		String username = form.get("username");
		username = username == null ? null : username.substring(username.indexOf('^') + 1);
		// Any grant_type but password, refresh_token included, gets invalid_grant here, where an
		// OAuth 2.0 token endpoint answers unsupported_grant_type for a grant type it lacks; the
		// refresh token handed out below is not kept, so it can never be used.
		org.json.JSONObject account = "password".equals(form.get("grant_type")) ? subscriptionAccount("Payway", username, form.get("password")) : null;
		if (account == null) {
			reply(exchange, 400, "application/json; charset=utf-8", "{\"error\":\"invalid_grant\"}".getBytes("UTF-8"));
			return;
		}
		String token = java.util.UUID.randomUUID().toString();
		mSessions.put(token, username);
		// The answer carries no token_type and no Cache-Control: no-store header, both of which an
		// OAuth 2.0 token response must have.
		org.json.JSONObject answer = new org.json.JSONObject();
		answer.put("access_token", token);
		answer.put("refresh_token", java.util.UUID.randomUUID().toString());
		answer.put("expires_in", 3600);
		reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
	}

	/** The account of the bearer token; its products only while its subscription runs. */
	protected void paywayProducts(HttpExchange exchange) throws Exception {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String username = auth == null ? null : mSessions.get(auth.replaceFirst("^Bearer ", ""));
		if (username == null) {
			reply(exchange, 401, "application/json; charset=utf-8", "{\"status\":\"error\"}".getBytes("UTF-8"));
			return;
		}
		File file = new File(mRoot, "subscription_accounts.json");
		org.json.JSONArray accounts = new org.json.JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("accounts");
		org.json.JSONObject result = new org.json.JSONObject();
		for (int i = 0; i < accounts.length(); i++) {
			org.json.JSONObject account = accounts.getJSONObject(i);
			if ("Payway".equals(account.getString("service")) && account.getString("username").equals(username)) {
				result.put("id", "account-" + (i + 1));
				result.put("alias", username);
				result.put("email", username);
				result.put("first_name", account.optString("firstName"));
				result.put("last_name", account.optString("lastName"));
				result.put("active_products", current(account) ? account.getJSONArray("products") : new org.json.JSONArray());
			}
		}
		org.json.JSONObject answer = new org.json.JSONObject();
		answer.put("status", "ok");
		answer.put("result", result);
		reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
	}

	/**
	 * ACS: every log-in opens a session; the session step tells whether the credentials were those
	 * of a stored account whose subscription runs (as ACS_Service reads a refusal).
	 */
	protected void acsLogin(HttpExchange exchange, org.json.JSONObject request) throws Exception {
		org.json.JSONObject credentials = request.optJSONObject("authCredentials");
		org.json.JSONObject account = credentials == null ? null : subscriptionAccount("ACS", credentials.optString("username"), credentials.optString("password"));
		String session = java.util.UUID.randomUUID().toString();
		mSessions.put(session, account == null || !current(account) ? "" : account.getString("username"));
		String location = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/acs/session/" + session;
		reply(exchange, 201, "application/json; charset=utf-8", ("{\"location\":\"" + location + "\"}").getBytes("UTF-8"));
	}

	protected void acsSession(HttpExchange exchange, String session) throws Exception {
		String username = mSessions.get(session);
		if (username == null) {
			notFound(exchange);
		} else if (username.isEmpty()) {
			reply(exchange, 401, "application/json; charset=utf-8", "{}".getBytes("UTF-8"));
		} else {
			reply(exchange, 200, "application/json; charset=utf-8", ("{\"username\":\"" + username + "\"}").getBytes("UTF-8"));
		}
	}

	//endregion

	//region purchases.sdk.example/API (the subscription SDK's purchases API)

	/**
	 * get_single_purchases.aspx: the editions recorded (recordSinglePurchase) for the user, store
	 * platform and app of the request. A purchase handed on (add_*_single_purchase.aspx) would be
	 * confirmed by the store; none does here, so it is refused.
	 */
	protected void sdkPurchases(HttpExchange exchange, String host, String name, Map<String, String> query) throws Exception {
		if (name.equals("get_single_purchases.aspx")) {
			org.json.JSONArray listed = new org.json.JSONArray();
			String buyer = query.get("user") + " " + query.get("platform") + " " + query.get("packagename") + " ";
			for (String purchase : new ArrayList<String>(sharedList(PURCHASES_KEY))) {
				if (purchase.startsWith(buyer)) {
					listed.put(new org.json.JSONObject().put("editionguid", purchase.substring(buyer.length())));
				}
			}
			reply(exchange, 200, "application/json; charset=utf-8", new org.json.JSONObject().put("purchases", listed).toString().getBytes("UTF-8"));
		} else if ("POST".equals(exchange.getRequestMethod()) && name.matches("add_(google|amazon)_single_purchase\\.aspx")) {
			readAll(exchange.getRequestBody());
			reply(exchange, 200, "application/json; charset=utf-8", "{\"success\":false}".getBytes("UTF-8"));
		} else {
			notFound(exchange);
		}
	}

	//endregion

	//region get_image.aspx

	/**
	 * The page image of the stored edition eid (page pnum, 1 if absent), or of the latest stored
	 * edition of publication pbid, scaled to height h; drawn as a plain page naming the edition and
	 * page when no image is stored.
	 */
	protected void image(HttpExchange exchange, Map<String, String> query) throws IOException {
		String eid = query.get("eid");
		String pbid = query.get("pbid");
		int pnum = parseInt(query.get("pnum"), 1);
		int height = (int) Math.round(parseDouble(query.get("h"), 0));

		File edition = eid != null ? findEdition(eid) : latestEdition(pbid);
		File page = null;
		if (edition != null) {
			for (String extension : new String[] {".png", ".jpg", ".jpeg"}) {
				File candidate = new File(edition, "pages/" + pnum + extension);
				if (candidate.isFile()) {
					page = candidate;
					break;
				}
			}
		}

		BufferedImage image = page != null ? ImageIO.read(page) : null;
		if (image != null) {
			image = scaled(image, height > 0 ? height : image.getHeight());
		} else {
			String title = edition != null ? info(edition).getProperty("name", edition.getName())
					: eid != null ? eid : "Publication " + pbid;
			image = drawnPage(title, pnum, height > 0 ? height : 300);
		}

		boolean jpeg = ".jpg".equalsIgnoreCase(query.get("filetype"))
				|| (query.get("filetype") == null && page != null && !page.getName().endsWith(".png"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, jpeg ? "jpg" : "png", bytes);
		reply(exchange, 200, jpeg ? "image/jpeg" : "image/png", bytes.toByteArray());
	}

	protected BufferedImage scaled(BufferedImage source, int height) {
		int width = Math.max(1, source.getWidth() * height / source.getHeight());
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(source, 0, 0, width, height, Color.WHITE, null);
		graphics.dispose();
		return image;
	}

	protected BufferedImage drawnPage(String title, int pnum, int height) {
		int width = Math.max(1, height * 3 / 4);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(Color.GRAY);
		graphics.drawRect(0, 0, width - 1, height - 1);
		graphics.setColor(Color.BLACK);
		// the largest font (up to height / 16) in which the title fits the page
		int size = Math.max(8, height / 16);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
		while (size > 6 && graphics.getFontMetrics().stringWidth(title) > width * 5 / 6) {
			graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, --size));
		}
		graphics.drawString(title, width / 12, height / 4);
		graphics.drawString("Page " + pnum, width / 12, height / 4 + height / 10);
		graphics.dispose();
		return image;
	}

	//endregion

	//region android.aspx (search)

	protected static class Result {
		String eid, name, summary;
		int pnum;
	}

	/**
	 * Searches the page text of edition eid (t=e) or of every stored edition of its publication
	 * (t=p) for pages holding all the words of q; f is the summary length, p and rp page the
	 * results (rp=0: all of them).
	 */
	protected void search(HttpExchange exchange, Map<String, String> query) throws IOException {
		String q = query.get("q") == null ? "" : query.get("q").trim().toLowerCase(Locale.ENGLISH);
		int summaryLength = parseInt(query.get("f"), 360);
		int resultsPage = parseInt(query.get("p"), 0);
		int resultsPerPage = parseInt(query.get("rp"), 0);

		List<File> editions = new ArrayList<File>();
		File edition = query.get("eid") == null ? null : findEdition(query.get("eid"));
		if (edition != null && "p".equals(query.get("t"))) {
			String pubGuid = info(edition).getProperty("pubguid");
			for (File other : allEditions()) {
				if (other.equals(edition) || (pubGuid != null && pubGuid.equals(info(other).getProperty("pubguid")))) {
					editions.add(other);
				}
			}
			// newest edition first
			Collections.sort(editions, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return info(b).getProperty("date", "").compareTo(info(a).getProperty("date", ""));
				}
			});
		} else if (edition != null) {
			editions.add(edition);
		}

		List<Result> results = new ArrayList<Result>();
		String[] words = q.split("\\s+");
		for (File found : editions) {
			File[] texts = new File(found, "text").listFiles();
			if (q.isEmpty() || texts == null) {
				continue;
			}
			Arrays.sort(texts, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return parseInt(a.getName().replaceAll("\\..*", ""), 0) - parseInt(b.getName().replaceAll("\\..*", ""), 0);
				}
			});
			for (File text : texts) {
				String content = new String(Files.readAllBytes(text.toPath()), "UTF-8").replaceAll("\\s+", " ").trim();
				String lower = content.toLowerCase(Locale.ENGLISH);
				boolean all = true;
				for (String word : words) {
					all &= lower.contains(word);
				}
				if (all) {
					// the summary starts at a word a little before the first word found
					int start = Math.max(0, lower.indexOf(words[0]) - summaryLength / 3);
					start = start == 0 ? 0 : content.indexOf(' ', start) + 1;
					Result result = new Result();
					result.eid = found.getName();
					result.name = info(found).getProperty("name", found.getName());
					result.pnum = parseInt(text.getName().replaceAll("\\..*", ""), 1);
					result.summary = content.substring(start, Math.min(content.length(), start + summaryLength)).trim();
					results.add(result);
				}
			}
		}

		int count = results.size();
		if (resultsPerPage > 0) {
			int from = Math.min(count, resultsPage * resultsPerPage);
			results = results.subList(from, Math.min(count, from + resultsPerPage));
		}
		reply(exchange, 200, "text/xml; charset=utf-8", searchResultsXml(count, results).getBytes("UTF-8"));
	}

	/** The search results in the XML form that readersdkv3.xml.PS_XmlParser reads. */
	protected String searchResultsXml(int count, List<Result> results) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<searchresults count=\"").append(count).append("\">\n");
		for (Result result : results) {
			xml.append("  <result eid=\"").append(escape(result.eid))
					.append("\" name=\"").append(escape(result.name))
					.append("\" pnum=\"").append(result.pnum).append("\">")
					.append("<summary>").append(escape(result.summary)).append("</summary>")
					.append("</result>\n");
		}
		return xml.append("</searchresults>\n").toString();
	}

	protected String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	//endregion

	//region archive/<pubguid>/<dd>/<MM>/<yy>.json (edition archive)

	/**
	 * The stored editions of the publication (edition.properties pubguid) dated in the month and
	 * year of the date asked for, newest first, in the edition list form ReaderManager reads:
	 * {"Data":[{"editionguid","editionname","editiondate" (dd/MM/yyyy),"pagecount","publicationguid",
	 * "publicationname"}]}.
	 */
	protected void archive(HttpExchange exchange, String path) throws IOException {
		String[] parts = path.substring("/archive/".length(), path.length() - ".json".length()).split("/");
		String pubGuid = parts[0];
		String month = "20" + parts[3] + "-" + parts[2];
		List<File> editions = new ArrayList<File>();
		for (File edition : allEditions()) {
			Properties info = info(edition);
			if (pubGuid.equalsIgnoreCase(info.getProperty("pubguid")) && info.getProperty("date", "").startsWith(month)) {
				editions.add(edition);
			}
		}
		Collections.sort(editions, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return info(b).getProperty("date", "").compareTo(info(a).getProperty("date", ""));
			}
		});
		StringBuilder json = new StringBuilder("{\"Data\": [");
		for (int i = 0; i < editions.size(); i++) {
			Properties info = info(editions.get(i));
			String[] date = info.getProperty("date").split("-");
			String[] texts = new File(editions.get(i), "text").list();
			json.append(i == 0 ? "\n" : ",\n")
					.append("\t{\"editionguid\": \"").append(jsonEscape(editions.get(i).getName()))
					.append("\", \"editionname\": \"").append(jsonEscape(info.getProperty("name", "")))
					.append("\", \"editiondate\": \"").append(date[2]).append('/').append(date[1]).append('/').append(date[0])
					.append("\", \"pagecount\": \"").append(texts == null ? 0 : texts.length)
					.append("\", \"publicationguid\": \"").append(jsonEscape(info.getProperty("pubguid")))
					.append("\", \"publicationname\": \"").append(jsonEscape(info.getProperty("pubname", ""))).append("\"}");
		}
		json.append("\n]}\n");
		reply(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
	}

	protected String jsonEscape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	//endregion

	//region get_sub_project.aspx (templates)

	protected void template(HttpExchange exchange, String host, Map<String, String> query) throws IOException {
		String viewId = query.get("viewid");
		File file = viewId == null ? null : zoneTemplate(host, viewId, query.get("overrideguid"));
		if (file != null && file.isFile()) {
			reply(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
		} else {
			notFound(exchange);
		}
	}

	/**
	 * The template of the zone (regional publication) overrideguid when one is stored as
	 * templates/zones/<overrideguid>/<viewid>.json, else the template every zone shares.
	 */
	protected File zoneTemplate(String host, String viewId, String zone) throws IOException {
		File file = zone == null || zone.isEmpty() ? null : inRoot(new File(mRoot, host + "/templates/zones/" + zone + "/" + viewId + ".json"));
		return file != null && file.isFile() ? file : inRoot(new File(mRoot, host + "/templates/" + viewId + ".json"));
	}

	//endregion

	//region pushsuite/<appid>/register.json, unregister.json

	/**
	 * Registers the device of the request for the app of the path, or drops its registration; a
	 * request without app id or device id is refused.
	 */
	protected void pushRegistration(HttpExchange exchange, String path, String name, Map<String, String> query) throws IOException {
		String appId = path.substring("/pushsuite/".length(), path.lastIndexOf('/'));
		String deviceId = query.get("deviceid");
		if (appId.isEmpty() || deviceId == null || deviceId.isEmpty()) {
			reply(exchange, 400, "text/plain; charset=utf-8", "No app or device id".getBytes("UTF-8"));
			return;
		}
		String registration = appId + " " + deviceId + " " + query.get("os") + " " + query.get("package");
		List<String> registrations = sharedList(REGISTRATIONS_KEY);
		boolean known;
		synchronized (registrations) {
			known = registrations.remove(registration);
			if (name.equals("register.json")) {
				registrations.add(registration);
			}
		}
		System.out.println("ContentServer push " + name + " " + registration);
		if (name.equals("unregister.json") && !known) {
			notFound(exchange);
		} else {
			reply(exchange, 200, "application/json; charset=utf-8", ("{\"deviceid\":\"" + deviceId + "\"}").getBytes("UTF-8"));
		}
	}

	//endregion

	//region purchased.aspx (purchases config and log-in)

	/**
	 * The stored purchases config of the app, as it is for a user who has not logged in. For a
	 * stored account whose password matches, each publication it subscribes to while the
	 * subscription runs is logged in with that subscription, its bought editions are listed, and the
	 * application access is open when any subscription runs (the answer a log-in reads). Any other
	 * user name or password gets the config as stored.
	 */
	protected void purchases(HttpExchange exchange, String host, Map<String, String> query) throws Exception {
		File stored = inRoot(new File(mRoot, host + "/infinity/" + query.get("appid") + "/" + query.get("platformid") + "/purchased.json"));
		if (stored == null || !stored.isFile()) {
			notFound(exchange);
			return;
		}
		org.json.JSONObject config = new org.json.JSONObject(new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		Properties account = account(host, query.get("username"), query.get("password"));
		if (account != null) {
			List<String> publications = list(account.getProperty("publications"));
			List<String> editions = list(account.getProperty("editions"));
			boolean running = running(account);
			org.json.JSONArray array = config.optJSONArray("publications");
			for (int i = 0; array != null && i < array.length(); i++) {
				org.json.JSONObject publication = array.getJSONObject(i);
				if (publications.contains(publication.optString("publicationguid"))) {
					org.json.JSONObject subscription = new org.json.JSONObject();
					subscription.put("access", running);
					subscription.put("archive", Boolean.parseBoolean(account.getProperty("archive", "false")));
					subscription.put("startdate", account.getProperty("startdate", ""));
					subscription.put("enddate", account.getProperty("enddate", ""));
					publication.put("subscriptions", new org.json.JSONArray().put(subscription));
					publication.put("loggedin", running);
				}
				org.json.JSONArray bought = new org.json.JSONArray();
				for (String edition : editions) {
					bought.put(new org.json.JSONObject().put("editionguid", edition));
				}
				if (bought.length() > 0) {
					publication.put("editions", bought);
				}
			}
			org.json.JSONObject application = config.getJSONObject("application");
			application.put("access", running && !publications.isEmpty());
			if (Boolean.parseBoolean(account.getProperty("mpp", "false"))) {
				application.put("MPPEnabled", true);
				config.put("mppGUID", mppGuid(account.getProperty("username")));
			}
		}
		reply(exchange, 200, "application/json; charset=utf-8", config.toString(1).getBytes("UTF-8"));
	}

	/** The stored account of that user name, when the password matches; null otherwise. */
	protected Properties account(String host, String username, String password) throws IOException {
		if (username == null || password == null || username.isEmpty() || username.contains("/") || username.contains("\\")) {
			return null;
		}
		File file = inRoot(new File(mRoot, host + "/accounts/" + username + ".properties"));
		if (file == null || !file.isFile()) {
			return null;
		}
		Properties account = info(file.getParentFile(), file.getName());
		account.setProperty("username", username);
		return password.equals(account.getProperty("password")) ? account : null;
	}

	/** Whether today lies within the account's subscription. */
	protected boolean running(Properties account) {
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		return account.getProperty("startdate", "").compareTo(today) <= 0 && today.compareTo(account.getProperty("enddate", "")) <= 0;
	}

	protected static List<String> list(String commaSeparated) {
		List<String> list = new ArrayList<String>();
		for (String item : (commaSeparated == null ? "" : commaSeparated).split(",")) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	/** The MPP session of a stored account: a GUID made from its user name. */
	protected static String mppGuid(String username) throws IOException {
		return java.util.UUID.nameUUIDFromBytes(("mpp:" + username).getBytes("UTF-8")).toString();
	}

	//endregion

	//region mpp_logout.aspx

	/** Ends the MPP session guid: error 0 when it is that of a stored MPP account, 1 otherwise. */
	protected void mppLogout(HttpExchange exchange, String host, Map<String, String> query) throws IOException {
		String error = "1";
		File[] files = new File(mRoot, host + "/accounts").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String username = files[i].getName().replaceAll("\\.properties$", "");
			Properties account = info(files[i].getParentFile(), files[i].getName());
			if (Boolean.parseBoolean(account.getProperty("mpp", "false")) && mppGuid(username).equals(query.get("guid"))) {
				error = "0";
			}
		}
		reply(exchange, 200, "application/json; charset=utf-8", ("{\"error\":\"" + error + "\"}").getBytes("UTF-8"));
	}

	//endregion

	//region oauth/authorize and oauth/userinfo

	/**
	 * GET: the log-in form, which posts back to the same address. POST (form username, password):
	 * for a stored account the browser is sent to redirect_uri with an implicit-grant answer in the
	 * fragment (access_token, token_type, expires_in, state); anyone else gets the form again.
	 */
	protected void oauthAuthorize(HttpExchange exchange, String host, Map<String, String> query) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = parseQuery(new String(readAll(exchange.getRequestBody()), "UTF-8"));
			Properties account = account(host, form.get("username"), form.get("password"));
			String redirect = query.get("redirect_uri");
			// Neither client_id nor a registered redirect URI is checked here, though an OAuth 2.0
			// authorization server identifies the client by client_id and checks its redirect URI;
			// any redirect_uri gets the token, and a response_type other than token gets the form
			// again instead of an unsupported_response_type error sent to the redirect.
			if (account != null && redirect != null && "token".equals(query.get("response_type"))) {
				// expires_in announces an hour, yet this token is the same on every log-in, and
				// oauthUserInfo accepts it with no age check until the stored password changes,
				// whereas an OAuth 2.0 server lets a token lapse after its lifetime.
				String answer = "access_token=" + java.net.URLEncoder.encode(token(account), "UTF-8") + "&token_type=Bearer&expires_in=3600"
						+ (query.get("state") != null ? "&state=" + java.net.URLEncoder.encode(query.get("state"), "UTF-8") : "");
				exchange.getResponseHeaders().set("Location", redirect + "#" + answer);
				reply(exchange, 302, "text/plain; charset=utf-8", new byte[0]);
				return;
			}
		}
		String form = "<html><body><form method=\"post\" action=\"" + escape(exchange.getRequestURI().toString()) + "\">"
				+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/><input type=\"submit\" value=\"Log in\"/>"
				+ "</form></body></html>";
		reply(exchange, 200, "text/html; charset=utf-8", form.getBytes("UTF-8"));
	}

	/** The user of a Bearer token oauth/authorize gave ({"sub", "preferred_username"}), or 401. */
	protected void oauthUserInfo(HttpExchange exchange, String host) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
		int dot = token.indexOf('.');
		String username = null;
		try {
			username = dot > 0 ? new String(java.util.Base64.getUrlDecoder().decode(token.substring(0, dot)), "UTF-8") : null;
		} catch (IllegalArgumentException ex) {
			// not a token of ours
		}
		File file = username == null || username.contains("/") ? null : inRoot(new File(mRoot, host + "/accounts/" + username + ".properties"));
		if (file != null && file.isFile()) {
			Properties account = info(file.getParentFile(), file.getName());
			account.setProperty("username", username);
			if (token.equals(token(account))) {
				reply(exchange, 200, "application/json; charset=utf-8",
						("{\"sub\":\"" + username + "\",\"preferred_username\":\"" + username + "\"}").getBytes("UTF-8"));
				return;
			}
		}
		// This 401 has no WWW-Authenticate header, which the OAuth 2.0 bearer token standard has a
		// resource server send with it; a client sees the refusal only in the status and body.
		reply(exchange, 401, "application/json; charset=utf-8", "{\"error\":\"invalid_token\"}".getBytes("UTF-8"));
	}

	/** The account's token: its user name, and a digest of the user name and password. */
	protected static String token(Properties account) throws IOException {
		try {
			String username = account.getProperty("username");
			byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest((username + ":" + account.getProperty("password")).getBytes("UTF-8"));
			return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(username.getBytes("UTF-8"))
					+ "." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (java.security.NoSuchAlgorithmException ex) {
			throw new IOException(ex);
		}
	}

	//endregion

	//region data.coremetrics.example/cm

	/** Keeps a tag that names its type (tid) and client (ci); others are refused. */
	protected void coreMetricsTag(HttpExchange exchange, Map<String, String> query) throws IOException {
		if (query.get("tid") == null || query.get("ci") == null) {
			reply(exchange, 400, "text/plain; charset=utf-8", "No tag type or client id".getBytes("UTF-8"));
			return;
		}
		sharedList(HITS_KEY).add(exchange.getRequestURI().getRawQuery());
		reply(exchange, 200, "image/gif", new byte[0]);
	}

	//endregion

	//region Stored editions

	/** Every stored edition folder, <host>/editions/<eid>/, of every host. */
	protected List<File> allEditions() {
		List<File> editions = new ArrayList<File>();
		File[] hosts = mRoot.listFiles();
		if (hosts != null) {
			for (File host : hosts) {
				File[] folders = new File(host, "editions").listFiles();
				if (folders != null) {
					for (File folder : folders) {
						if (folder.isDirectory()) {
							editions.add(folder);
						}
					}
				}
			}
		}
		return editions;
	}

	protected File findEdition(String eid) {
		for (File edition : allEditions()) {
			if (edition.getName().equalsIgnoreCase(eid)) {
				return edition;
			}
		}
		return null;
	}

	protected File latestEdition(String pubGuid) {
		File latest = null;
		for (File edition : allEditions()) {
			if (pubGuid != null && pubGuid.equalsIgnoreCase(info(edition).getProperty("pubguid"))
					&& (latest == null || info(edition).getProperty("date", "").compareTo(info(latest).getProperty("date", "")) > 0)) {
				latest = edition;
			}
		}
		return latest;
	}

	protected Properties info(File edition) {
		return info(edition, "edition.properties");
	}

	protected Properties info(File folder, String name) {
		Properties properties = new Properties();
		File file = new File(folder, name);
		if (file.isFile()) {
			try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
				properties.load(reader);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return properties;
	}

	//endregion

	//region Helpers

	/** The file, if it lies inside the content folder; null otherwise. */
	protected File inRoot(File file) throws IOException {
		File canonical = file.getCanonicalFile();
		return canonical.getPath().startsWith(mRoot.getPath() + File.separator) ? canonical : null;
	}

	/** Query parameters by lower-case name (the first of repeated names wins). */
	protected static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8").toLowerCase(Locale.ENGLISH);
				String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
				if (!query.containsKey(key)) {
					query.put(key, value);
				}
			}
		}
		return query;
	}

	protected static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception ex) {
			return fallback;
		}
	}

	protected static double parseDouble(String text, double fallback) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception ex) {
			return fallback;
		}
	}

	protected static String contentType(String fileName, byte[] content) {
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
		if (extension.equals("json")) return "application/json; charset=utf-8";
		if (extension.equals("xml")) return "text/xml; charset=utf-8";
		if (extension.equals("html") || extension.equals("htm")) return "text/html; charset=utf-8";
		if (extension.equals("txt") || extension.equals("properties")) return "text/plain; charset=utf-8";
		if (extension.equals("css")) return "text/css; charset=utf-8";
		if (extension.equals("js")) return "application/javascript; charset=utf-8";
		if (extension.equals("png")) return "image/png";
		if (extension.equals("jpg") || extension.equals("jpeg")) return "image/jpeg";
		if (extension.equals("gif")) return "image/gif";
		if (extension.equals("pdf")) return "application/pdf";
		if (extension.equals("zip")) return "application/zip";
		// no extension: tell JSON and XML by their first character
		String start = new String(content, 0, Math.min(content.length, 64)).trim();
		if (start.startsWith("{") || start.startsWith("[")) return "application/json; charset=utf-8";
		if (start.startsWith("<")) return "text/xml; charset=utf-8";
		return "application/octet-stream";
	}

	protected static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}

	//region accuweather/locations/v1/cities/geoposition/search

	/**
	 * The stored city (host/accuweather/cities.json, an array of {Key, LocalizedName, Latitude,
	 * Longitude}) nearest to the position q=LAT,LON; 400 without a position, 404 without cities.
	 */
	protected void weatherCity(HttpExchange exchange, String host, Map<String, String> query) throws Exception {
		// No apikey is asked for or read here, whereas the AccuWeather API refuses a request
		// without a valid one.
		String[] position = query.get("q") == null ? new String[0] : query.get("q").split(",");
		File file = inRoot(new File(mRoot, host + "/accuweather/cities.json"));
		if (position.length != 2 || file == null || !file.isFile()) {
			reply(exchange, position.length != 2 ? 400 : 404, "text/plain; charset=utf-8", new byte[0]);
			return;
		}
		double latitude = Double.parseDouble(position[0].trim());
		double longitude = Double.parseDouble(position[1].trim());
		org.json.JSONArray cities = new org.json.JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		org.json.JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < cities.length(); i++) {
			org.json.JSONObject city = cities.getJSONObject(i);
			double distance = Math.pow(city.getDouble("Latitude") - latitude, 2) + Math.pow(city.getDouble("Longitude") - longitude, 2);
			if (distance < best) {
				best = distance;
				nearest = city;
			}
		}
		if (nearest == null) {
			notFound(exchange);
			return;
		}
		reply(exchange, 200, "application/json; charset=utf-8", nearest.toString().getBytes("UTF-8"));
	}

	//endregion

	protected void notFound(HttpExchange exchange) throws IOException {
		reply(exchange, 404, "text/plain; charset=utf-8", ("Not stored: " + exchange.getRequestURI()).getBytes("UTF-8"));
	}

	protected void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	//endregion
}
