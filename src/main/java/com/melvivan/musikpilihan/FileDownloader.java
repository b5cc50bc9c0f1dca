/*
 * Runs queued download requests one after another on the IntentService worker thread, while cancel
 * requests are checked as they arrive in onStartCommand on the main thread. The two sides share
 * currentUri and cancelled, both volatile. onHandleIntent sets them at the start of each download,
 * and the copy loop polls cancelled between reads. Every outcome is a broadcast built by reply,
 * carrying FROM_URI and TO_PATH so receivers can match it to their request.
 */
package com.melvivan.musikpilihan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * IntentService that downloads one URL (FROM_URI) at a time to a file (TO_PATH), asking for the
 * ACCEPT_HEADER types and turning down an answer of one of the UNACCEPTABLE_MIME_TYPES. It reports
 * DOWNLOADING with the PROGRESS in percent, then DOWNLOADED (with AUTOPLAY echoed), CANCELLED or
 * ERROR. The file is written under a temporary name and renamed once complete. CANCEL is acted on
 * in onStartCommand, for the download under way.
 */
public class FileDownloader
	extends IntentService
{
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.melvivan.musikpilihan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI");
			// A cancel counts only for the URI being downloaded now. A cancel for a request still
			// waiting in the queue is dropped, and that request runs later as usual.
			if (uri != null && uri.equals(currentUri)) {
				cancelled = true;
			}
		}
		// CANCEL is queued too, and ignored there, so the service still stops after the last request.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || "com.melvivan.musikpilihan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String from = intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI");
		String to = intent.getStringExtra("com.melvivan.musikpilihan.extra.TO_PATH");
		List<String> unacceptable = intent.getStringArrayListExtra("com.melvivan.musikpilihan.extra.UNACCEPTABLE_MIME_TYPES");
		// The data goes to a separate .part file so TO_PATH never holds a half-written file:
		// /x/song.mp3 downloads into /x/song.mp3.part.
		File part = new File(to + ".part");
		// Cleared for each request, so a cancel of an earlier download does not stop this one.
		cancelled = false;
		currentUri = from;
		try {
			sendDownloading(from, to, 0);
			HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
			try {
				String accept = intent.getStringExtra("com.melvivan.musikpilihan.extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException(from + ": HTTP " + code);
				}
				String type = connection.getContentType();
				// Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" is checked
				// as audio/mpeg, so the list must hold lower-case types.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
					throw new IOException(from + ": unacceptable type " + type);
				}
				// This is -1 when the server sends no length, and then no percentage follows the
				// initial 0.
				long length = connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					long done = 0;
					int percent = 0;
					int n;
					while (!cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						// A broadcast goes out only when the whole percent rises. With a length of
						// 1,000,000, the first 8192 bytes give 0 and send nothing, and the next
						// read reaches 16384, giving 1. The long arithmetic keeps done * 100 from
						// overflowing.
						if (length > 0 && done * 100 / length > percent) {
							percent = (int) (done * 100 / length);
							sendDownloading(from, to, percent);
						}
					}
				}
				finally {
					out.close();
					in.close();
				}
			}
			finally {
				connection.disconnect();
			}
			// A cancel deletes the partial file and leaves TO_PATH untouched.
			if (cancelled) {
				part.delete();
				sendBroadcast(reply("com.melvivan.musikpilihan.FileDownloader.broadcast.CANCELLED", from, to));
			}
			else if (!part.renameTo(new File(to))) {
				// A failed rename goes down the ERROR path below, which deletes the part file.
				throw new IOException("cannot write " + to);
			}
			else {
				Intent reply = reply("com.melvivan.musikpilihan.FileDownloader.broadcast.DOWNLOADED", from, to);
				reply.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false));
				sendBroadcast(reply);
			}
		}
		catch (IOException e) {
			// This path is also reached for a bad URL, a non-200 status or an unacceptable type.
			// In each case the part file is removed and the exception message is sent as
			// ERROR_MESSAGE.
			part.delete();
			Intent reply = reply("com.melvivan.musikpilihan.FileDownloader.broadcast.ERROR", from, to);
			reply.putExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE", e.getMessage());
			sendBroadcast(reply);
		}
		finally {
			// Cleared on every outcome, so a later CANCEL for this URI is ignored.
			currentUri = null;
		}
	}

	private Intent reply(String action, String from, String to)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", from);
		intent.putExtra("com.melvivan.musikpilihan.extra.TO_PATH", to);
		return intent;
	}

	private void sendDownloading(String from, String to, int percent)
	{
		Intent intent = reply("com.melvivan.musikpilihan.FileDownloader.broadcast.DOWNLOADING", from, to);
		intent.putExtra("com.melvivan.musikpilihan.extra.PROGRESS", percent);
		sendBroadcast(intent);
	}
}
