package com.melvivan.musikpilihan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page 7.html of a live stream's SHOUTcast server, at the scheme, host and port of
 * the stream's URL, and reports it parsed.
 */
public class MetadataTask
	extends TrackInfoTask<String, ShoutcastInfo>
{
	public interface Listener
	{
		void onShoutcastInfo(ShoutcastInfo info);

		/**
		 * A failed lookup of the stream uri: code -1 when the server could not be read, -3 when its
		 * page holds no status line, else the HTTP status. Unless overridden, the info is null.
		 */
		default void onError(String uri, int code)
		{
			onShoutcastInfo(null);
		}
	}

	private final Listener listener;
	private String uri;
	private int error;

	public MetadataTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris)
	{
		uri = uris[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// SHOUTcast v1 servers send the page only to a browser; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			error = connection.getResponseCode();
			if (error != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			error = -3;
			return ShoutcastInfo.parse(body.toString("UTF-8"));
		}
		catch (IOException e) {
			error = -1;
			return null;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (info != null) {
			listener.onShoutcastInfo(info);
		}
		else {
			listener.onError(uri, error);
		}
	}
}
