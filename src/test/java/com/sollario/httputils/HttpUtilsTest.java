/*
 * Runs three download and file helpers against a real HTTP server on the loopback address:
 * PS_HttpRetrieverV25 falling back to its accepted copy, PS_LastModifiedDownloader keeping its
 * file and working offline, and PS_UnZipper extracting an archive. Each listener writes its
 * outcome into the one-element mResult, which the retrieve and download helpers clear before
 * starting and then poll. While polling they idle the main looper, so callbacks queued on the main
 * thread get to run. The unzip test waits on a latch instead.
 */
package com.sollario.httputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.httputils.lastmodified.PS_LastModifiedDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	/**
	 * Shared by every listener in the class, which is why each helper resets it to null first;
	 * otherwise an earlier result would end the wait at once.
	 */
	private final String[] mResult = new String[1];

	@Test
	public void retrievesAndFallsBackToTheAcceptedCopy() throws Exception {
		// Held in an array so the handler lambda can read a value the test changes later, since a
		// lambda captures only effectively final locals.
		final int[] status = {200};
		// Port 0 makes the system pick a free port, which the test reads back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.json", exchange -> {
			byte[] body = "{\"items\":1}".getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body follows, so the 404 reply is headers
			// only.
			exchange.sendResponseHeaders(status[0], status[0] == 200 ? body.length : -1);
			if (status[0] == 200) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.json";

			PS_HttpRetrieverV25 retriever = retrieve(context, url);
			assertEquals("{\"items\":1} fresh", mResult[0]);
			// Accepts the copy just fetched; the fallback checked after the 404 expects this
			// accepted copy.
			retriever.fileParsedCorrectly(context, url, "feeds", false);

			// The handler reads the array on each request, so the next retrieval gets a 404 and
			// must be served from the cache.
			status[0] = 404;
			retrieve(context, url);
			assertEquals("{\"items\":1} cached", mResult[0]);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Returns the retriever itself so the test can mark its result as parsed.
	 */
	private PS_HttpRetrieverV25 retrieve(Context context, String url) throws InterruptedException {
		mResult[0] = null;
		PS_HttpRetrieverV25 retriever = new PS_HttpRetrieverV25(context, url, "feeds", true, false, true,
				new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
					public void finished(String result, boolean fromCache) { mResult[0] = result + (fromCache ? " cached" : " fresh"); }
					public void failed(DownloaderException exception) { mResult[0] = "failed " + exception.error(); }
					public void cancelled() { mResult[0] = "cancelled"; }
				});
		retriever.execute();
		// At most 200 rounds of 25 ms, about 5 seconds; if no callback arrives, mResult stays null
		// and the caller's assertion fails on it.
		for (int i = 0; i < 200 && mResult[0] == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return retriever;
	}

	/**
	 * A server that ignores the resume range answers 200 with the same date: the stored file stays.
	 * Offline, a caller that allows the cache is told of the kept file, or that there is none.
	 */
	@Test
	public void theKeptFileServesAnUnchangedFetchAndAnOfflineOne() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config.zip", exchange -> {
			byte[] body = "config".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Last-Modified", "Mon, 04 Mar 2024 06:00:00 GMT");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			File file = new File(Files.createTempDirectory("config").toFile(), "temp_config.zip");
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/config.zip";
			// Two fetches in a row: the second reply has the same Last-Modified date, and the file
			// still holds "config" afterwards.
			assertEquals("finished", download(file, url, false));
			assertEquals("finished", download(file, url, false));
			assertEquals("config", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

			// With no active network the downloader treats the device as offline.
			shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			assertEquals("finished", download(file, url, true));
			// A path that was never downloaded has no kept file, so the offline call fails with
			// NO_NETWORK_NOCACHE.
			assertEquals("failed NO_NETWORK_NOCACHE", download(new File(file.getParentFile(), "other.zip"), url, true));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Returns the listener's result, or null if nothing arrived within about 5 seconds.
	 */
	private String download(File file, String url, boolean allowCacheIfOffline) throws InterruptedException {
		mResult[0] = null;
		new PS_LastModifiedDownloader(RuntimeEnvironment.getApplication(), file.getPath(), allowCacheIfOffline,
				new PS_LastModifiedDownloader.PS_BinaryFileProgressListener() {
					public void updateProgress(Integer progress) { }
					public void finished() { mResult[0] = "finished"; }
					public void failed(DownloaderException exception) { mResult[0] = "failed " + exception.error(); }
				}).execute(url);
		for (int i = 0; i < 200 && mResult[0] == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return mResult[0];
	}

	@Test
	public void unzipsIntoTheFolder() throws Exception {
		File base = Files.createTempDirectory("zips").toFile();
		// Builds an archive holding one entry, index.html inside a puzzle folder.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(base, "puzzle.zip")))) {
			zip.putNextEntry(new ZipEntry("puzzle/index.html"));
			zip.write("<html>crossword</html>".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		// Only finishedSuccessfully counts the latch down, so an unzip error shows up as the
		// 10-second await returning false.
		final CountDownLatch done = new CountDownLatch(1);
		File target = new File(base, "out");
		new PS_UnZipper("puzzle", base + "/", target.getPath(), new PS_UnZipper.PS_UnZipListener() {
			public void unZipError(Exception e) { }
			public void progressBarUpdate(int progress) { }
			public void progressBarMax(int max) { }
			public void finishedSuccessfully() { done.countDown(); }
			public void setTotal(int total) { }
			public void setCurrent(int current) { }
		}).unzip();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The entry's folder path inside the archive is recreated under the target folder.
		assertEquals("<html>crossword</html>", new String(Files.readAllBytes(new File(target, "puzzle/index.html").toPath()), StandardCharsets.UTF_8));
	}
}
