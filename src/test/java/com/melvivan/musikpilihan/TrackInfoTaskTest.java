package com.melvivan.musikpilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	/**
	 * Errors are reported with this same uri, as the assertions in
	 * reportsAStatusServerDownAndAPageWithoutStatus show.
	 */
	private static final String STREAM = "http://127.0.0.1:18089/stream";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInServer server;

	/** What a task reported to the screen's listener, written down as text. */
	private static class Report implements MetadataTask.Listener, TrackInfoListener
	{
		/**
		 * Each callback overwrites this, so only the last report is seen; it stays null if no
		 * callback ran.
		 */
		String said;

		@Override
		public void onShoutcastInfo(ShoutcastInfo info)
		{
			said = fields(info);
		}

		@Override
		public void onError(String uri, int code)
		{
			said = "error " + code + " " + uri;
		}

		@Override
		public void onTrackInfo(String title, String album, String artist, String year)
		{
			said = title + "|" + album + "|" + artist + "|" + year;
		}
	}

	/** The fields in the order of a 7.html line. */
	private static String fields(ShoutcastInfo info)
	{
		// Compared by reference, so only the very instance empty() returns prints as "empty".
		if (info == ShoutcastInfo.empty()) {
			return "empty";
		}
		// For example, the stub page yields 3,1,12,32,2,128 followed by the song title.
		return info.currentListeners + "," + info.status + "," + info.peakListeners + "," + info.maxListeners
			+ "," + info.uniqueListeners + "," + info.bitrate + "," + info.getSongTitle();
	}

	/** Waits for the task's work, then runs the main looper until its report has been delivered. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception
	{
		// A failure in the background rethrows here as ExecutionException, and the wait ends with
		// a TimeoutException after ten seconds.
		task.get(10, TimeUnit.SECONDS);
		// The listener is called from onPostExecute, which is queued on the main looper and runs
		// only when that looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String streamStatus() throws Exception
	{
		Report report = new Report();
		MetadataTask task = new MetadataTask(report);
		task.execute(new String[]{STREAM});
		finish(task);
		return report.said;
	}

	/** Serves a folder holding only a 7.html with this body. */
	private void servePage(String body) throws Exception
	{
		Path root = folder.newFolder().toPath();
		Files.write(root.resolve("7.html"), body.getBytes("UTF-8"));
		// The url in STREAM is fixed, so this server takes over the same address and replaces the
		// field; stopServer stops only the last server started.
		server = new StandInServer(root).start();
	}

	@After
	public void stopServer()
	{
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void readsTheStatusOfALiveStream() throws Exception
	{
		server = new StandInServer(Paths.get("stubs/www").toAbsolutePath()).start();
		assertEquals("3,1,12,32,2,128,The Stand-ins - Silence, Take 2", streamStatus());
		// Stopped here because servePage binds a new server to the same address and overwrites the
		// field.
		server.stop();

		servePage("<html><body>0,0,12,32,0,0,</body></html>");
		// A status line without a song title still parses and prints with an empty last field.
		assertEquals("0,0,12,32,0,0,", streamStatus());
	}

	@Test
	public void reportsAStatusServerDownAndAPageWithoutStatus() throws Exception
	{
		// No server has been started, so the fetch fails and the task reports code -1.
		assertEquals("error -1 " + STREAM, streamStatus());

		servePage("<html><body>It works!</body></html>");
		// The server answers, but with a page that has no status line, so the task reports a
		// different code, -3.
		assertEquals("error -3 " + STREAM, streamStatus());
	}

	@Test
	public void readsTheTagsOfABundledFile() throws Exception
	{
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio271466/morning_song.wav");
		// Built from the same descriptor, offset and length the task will read, so the shadow
		// matches the registered tags to it.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daybreak");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		Report report = new Report();
		AssetMetadataTask task = new AssetMetadataTask((TrackInfoListener) report);
		task.execute(new AssetFileDescriptor[]{file});
		finish(task);
		assertEquals("Morning Song|Daybreak|The Stand-ins|2024", report.said);
		// The task closes the descriptor it was handed.
		assertFalse(file.getFileDescriptor().valid());
	}

	@Test
	public void readsTheTagsOfARemoteFile() throws Exception
	{
		String url = "http://127.0.0.1:18089/music/sunrise_walk.wav";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise Walk");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");

		Report report = new Report();
		RemoteMetadataTask task = new RemoteMetadataTask((TrackInfoListener) report);
		task.execute(new String[]{url});
		finish(task);
		// Album and year were never registered; they come back null and print as "null".
		assertEquals("Sunrise Walk|null|The Stand-ins|null", report.said);

		// Screens that show no tags hand the live-stream listener, which gets empty status info.
		task = new RemoteMetadataTask((MetadataTask.Listener) report);
		// Same url and tags as above; only the listener type differs.
		task.execute(new String[]{url});
		finish(task);
		assertEquals("empty", report.said);
	}

	@Test
	public void parsesOnlyStatusLines()
	{
		// A server naming no song gives "", which the screens measure without a null check.
		assertEquals("1,1,1,32,1,64,", fields(ShoutcastInfo.parse("1,1,1,32,1,64")));
		// A line wrapped in html, with a word where a count belongs, yields null rather than a
		// partial parse.
		assertNull(ShoutcastInfo.parse("<html><body>1,1,many,32,1,64,Song</body></html>"));
	}
}
