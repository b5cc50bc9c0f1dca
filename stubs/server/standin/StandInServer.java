/*
 * Stand-in for the remote hosts that the track arrays name (remote files, the remote playlist, the
 * live stream's status page): a plain static file server on this machine that serves the files kept
 * in stubs/www. Tests start it in-process on the same port; by hand:
 *   java stubs/server/standin/StandInServer.java
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInServer
{
	public static final int PORT = 18089;

	private final HttpServer server;

	public StandInServer(Path root) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			}
			else {
				byte[] body = Files.readAllBytes(file);
				exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".html")) return "text/html";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".m3u")) return "audio/x-mpegurl";
		return "text/plain";
	}

	public StandInServer start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		new StandInServer(Paths.get(args.length > 0 ? args[0] : "stubs/www").toAbsolutePath().normalize()).start();
		System.out.println("Serving on http://127.0.0.1:" + PORT + "/");
	}
}
