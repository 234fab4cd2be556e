/*
 * Stands in for the device's download service (android.app.DownloadManager): Robolectric's
 * DownloadManager only records what is enqueued. Each step fetches the requests still pending
 * from the content server (through stubs/hosts), stores the file where the request asked for it,
 * or in the service's own folder under the program's cache when it named none, marks the request
 * successful (or failed when the server has no such file), tells the observers of
 * content://downloads/my_downloads and broadcasts ACTION_DOWNLOAD_COMPLETE, as the service does.
 */
package stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads run only when step is called, each in one go, whereas the real service works on its
 * own in the background.
 */
public class DeviceDownloads {

	/** Runs the pending downloads of the device; returns how many it ended. */
	public static int step(Context context) {
		int ended = 0;
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(manager);
		// ids count up from 0; removed requests leave gaps
		for (long id = 0, left = shadow.getRequestCount(); left > 0 && id < 100000; id++) {
			DownloadManager.Request request = shadow.getRequest(id);
			if (request == null) {
				continue;
			}
			left--;
			ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
			// a request just enqueued has no status yet
			if (shadowRequest.getStatus() != 0 && shadowRequest.getStatus() != DownloadManager.STATUS_PENDING) {
				continue;
			}
			// Any response other than 200, or any exception, ends the request as failed at once,
			// with no reason set and no retry, whereas the real service retries network errors and
			// records a reason.
			int status = DownloadManager.STATUS_FAILED;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(shadowRequest.getUri().toString()).openConnection();
				if (connection.getResponseCode() == 200) {
					byte[] body = readAll(connection.getInputStream());
					Uri destination = shadowRequest.getDestination();
					if (destination == null) {
						File folder = new File(context.getCacheDir(), "downloads");
						folder.mkdirs();
						destination = Uri.fromFile(new File(folder, id + "-" + shadowRequest.getUri().getLastPathSegment()));
						Field field = DownloadManager.Request.class.getDeclaredField("mDestinationUri");
						field.setAccessible(true);
						field.set(request, destination);
					}
					FileOutputStream out = new FileOutputStream(destination.getPath());
					out.write(body);
					out.close();
					shadowRequest.setTotalSize(body.length);
					shadowRequest.setBytesSoFar(body.length);
					status = DownloadManager.STATUS_SUCCESSFUL;
				}
				connection.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			System.out.println("[device] download " + shadowRequest.getUri() + (status == DownloadManager.STATUS_SUCCESSFUL ? " done" : " failed"));
			shadowRequest.setStatus(status);
			context.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			ended++;
		}
		return ended;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toByteArray();
	}
}
