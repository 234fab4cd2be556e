/*
 * Stands in for the content servers the programs fetch from: the host of R.string.dns_root and
 * R.string.urls_root (content.infinity.example) and the fixed hosts in the code (images.example,
 * edition.publisher.example, search.reader.example, ...). None of them is reachable here; the
 * programs reach this server instead through -Djdk.net.hosts.file=stubs/hosts.
 *
 * It serves stubs/content/<host>/<path> (a folder asked for as <folder>.zip is zipped), and does the
 * work of the endpoints with logic itself:
 *   get_image.aspx?eid=&pnum=&h=[&fileType=.jpg]   page image or thumbnail of a stored edition
 *   get_image.aspx?pbid=&h=                         cover of the latest stored edition of a publication
 *   android.aspx?q=&eid=&t=e|p&p=&rp=&f=            search over the stored editions' page text
 *   get_sub_project.aspx?viewid=[&overrideguid=]    stored template <host>/templates/<viewid>.json, or the
 *                                                   zone's own templates/zones/<overrideguid>/<viewid>.json
 *   POST form_post.aspx, data_capture.aspx          form posts, kept in memory (posts())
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

			if ("POST".equals(exchange.getRequestMethod())) {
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
				byte[] content = Files.readAllBytes(file.toPath());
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
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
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
		Properties properties = new Properties();
		File file = new File(edition, "edition.properties");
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
