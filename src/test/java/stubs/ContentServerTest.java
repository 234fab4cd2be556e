/*
 * Starts ContentServer once for the class and exercises its endpoints over real HTTP connections.
 * Each test calls fetch, which leaves the status in mStatus and returns the body, then asserts on
 * the text, zip entries, decoded images or the server's record of posts. The tests cover serving
 * stored files and zipped folders, scaled or blank page images, text search within one edition or
 * across a publication, templates chosen by view id, and recording of form posts.
 */
package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks the content server stand-in through the host names of stubs/hosts (surefire passes
 * -Djdk.net.hosts.file=stubs/hosts), against the test content in stubs/content/content.infinity.example.
 */
public class ContentServerTest {

	protected static final String EDITION_1 = "server-test-edition-1";
	protected static final String EDITION_2 = "server-test-edition-2";

	/**
	 * Status of the most recent fetch; each call overwrites it.
	 */
	protected int mStatus;

	@BeforeClass
	public static void startServer() throws Exception {
		// Set before the server starts so that image drawing and ImageIO work without a display.
		System.setProperty("java.awt.headless", "true");
		ContentServer.start();
	}

	@Test
	public void servesStoredFilesAndZipsFolders() throws Exception {
		String text = new String(fetch("http://content.infinity.example/editions/" + EDITION_1 + "/text/2.txt", null), "UTF-8");
		assertEquals(200, mStatus);
		assertTrue(text.startsWith("Weather: a dry week ahead."));

		// Asking for a folder name with .zip returns that folder's files as a zip; the entries
		// must come out as 1.txt then 2.txt.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(fetch("http://content.infinity.example/editions/" + EDITION_1 + "/text.zip", null)));
		assertEquals(200, mStatus);
		StringBuilder names = new StringBuilder();
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			names.append(entry.getName()).append(' ');
		}
		assertEquals("1.txt 2.txt ", names.toString());

		fetch("http://content.infinity.example/editions/" + EDITION_1 + "/text/9.txt", null);
		assertEquals(404, mStatus);
	}

	@Test
	public void getImageFindsOrDrawsThePage() throws Exception {
		// stored 60x80 page image, scaled to h=40
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream(fetch("http://images.example/get_image.aspx?h=40&eid=" + EDITION_1 + "&pnum=1", null)));
		assertEquals(200, mStatus);
		// The stored image is 60x80, and scaling to h=40 keeps its aspect ratio: 60 * 40 / 80 =
		// 30.
		assertEquals(30, stored.getWidth());
		assertEquals(40, stored.getHeight());

		// no image stored for page 3: a drawn white page of height 120
		BufferedImage drawn = ImageIO.read(new ByteArrayInputStream(fetch("http://edition.publisher.example/get_image.aspx?h=120&eid=" + EDITION_2 + "&pnum=3", null)));
		assertEquals(200, mStatus);
		// The drawn page keeps the same 3:4 ratio, so h=120 gives a width of 90.
		assertEquals(90, drawn.getWidth());
		assertEquals(120, drawn.getHeight());
		// The pixel at (5, 5) is white in the drawn page but not in the stored one, which shows
		// the two came from different paths.
		assertEquals(0xFFFFFFFF, drawn.getRGB(5, 5));
		assertNotEquals(0xFFFFFFFF, stored.getRGB(5, 5));
	}

	@Test
	public void androidAspxSearchesTheStoredText() throws Exception {
		// With t=e, the search stays inside the given edition and finds one hit, on page 1.
		String edition = new String(fetch("http://search.reader.example/android.aspx?q=harbour&eid=" + EDITION_1 + "&t=e&s=pa&p=0&rp=0&f=360", null), "UTF-8");
		assertEquals(200, mStatus);
		assertTrue(edition, edition.contains("count=\"1\""));
		assertTrue(edition, edition.contains("<result eid=\"" + EDITION_1 + "\" name=\"Server Test Daily 1 March 2024\" pnum=\"1\">"));

		// With t=p, the search spans the publication: the request names EDITION_2, yet the single
		// hit is page 2 of EDITION_1.
		String publication = new String(fetch("http://search.reader.example/android.aspx?q=dry%20sunshine&eid=" + EDITION_2 + "&t=p&s=epa&p=0&rp=0&f=360", null), "UTF-8");
		assertTrue(publication, publication.contains("count=\"1\""));
		assertTrue(publication, publication.contains("<result eid=\"" + EDITION_1 + "\" name=\"Server Test Daily 1 March 2024\" pnum=\"2\">"));
	}

	@Test
	public void getSubProjectServesTheTemplateOfTheViewId() throws Exception {
		String template = new String(fetch("http://content.infinity.example/API/get_sub_project.aspx?viewid=server-test&appid=1&width=320&height=480", null), "UTF-8");
		assertEquals(200, mStatus);
		assertTrue(template, template.contains("\"identifier\": \"serverTestRoot\""));

		// An unknown view id must give 404 rather than an empty template.
		fetch("http://content.infinity.example/API/get_sub_project.aspx?viewid=no-such-view&appid=1", null);
		assertEquals(404, mStatus);
	}

	@Test
	public void formPostsAreKept() throws Exception {
		fetch("http://content.infinity.example/API/form_post.aspx?appid=1&platformid=3&rnd=42.0", "name=Ann&email=ann%40mail.example");
		assertEquals(200, mStatus);
		// A post is recorded as host, path with query, and body joined by spaces; the body is kept
		// still URL-encoded.
		assertTrue(ContentServer.posts().contains("content.infinity.example /API/form_post.aspx?appid=1&platformid=3&rnd=42.0 name=Ann&email=ann%40mail.example"));
	}

	/** GET, or POST of a form when form is given; sets mStatus and returns the body. */
	protected byte[] fetch(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// With a form, the request is sent as a URL-encoded POST; without one it stays a GET.
		if (form != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		// Reading the status sends the request. It must come first, because the status decides
		// which stream to read.
		mStatus = connection.getResponseCode();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// HttpURLConnection throws from getInputStream on error statuses, so the error stream is
		// read instead. That stream can be null when there is no body, hence the check below.
		InputStream in = mStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, read);
			}
			in.close();
		}
		return bytes.toByteArray();
	}
}
