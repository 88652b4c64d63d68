// STAND-IN: a plain replacement for the ad network's server, which can't be had here (see README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the ad network's server, which can't be had here. It serves the answers it is
 * given from a folder: a request's path names a file, or a folder whose files are served in turn,
 * one a request. Every other request (the opt-in report, trackers, images, VAST) gets an empty 200.
 * It keeps the requests it saw, and it is also the JVM's HTTP and HTTPS proxy, so no request
 * leaves the machine: a plain request for any host reaches it by path, a CONNECT is refused.
 */
public final class AdServerStandIn {
	public final File folder;
	private final HttpServer server;
	private final List<String> requests = new ArrayList<String>();
	private final Map<String, Integer> turns = new HashMap<String, Integer>();

	private AdServerStandIn(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "");
	}

	/** The port that the manifest's com.elralor.ads.SERVER setting names. */
	public static final int PORT = 8089;
	private static AdServerStandIn shared;

	/** The one stand-in of this JVM, on PORT, serving target/standin; started on the first call. */
	public static synchronized AdServerStandIn shared() throws IOException {
		if (shared == null) {
			File folder = new File("target/standin");
			folder.mkdirs();
			shared = start(PORT, folder);
		}
		return shared;
	}

	/** Stops the shared stand-in: requests to it then fail, as with a server that is down. */
	public static synchronized void stopShared() {
		if (shared != null) {
			shared.stop();
			shared = null;
		}
	}

	/** Serves the folder's answers on 127.0.0.1 at the given port and becomes the JVM's proxy. */
	public static AdServerStandIn start(int port, File folder) throws IOException {
		return new AdServerStandIn(port, folder);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String target = String.valueOf(exchange.getRequestURI());
		InputStream in = exchange.getRequestBody();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		synchronized (requests) {
			requests.add(method + " " + target + (body.isEmpty() ? "" : " " + body));
			requests.notifyAll();
		}
		if ("CONNECT".equals(method)) {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		}
		byte[] answer = answer(exchange.getRequestURI().getPath());
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		if (answer.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		}
		exchange.close();
	}

	private byte[] answer(String path) throws IOException {
		File file = new File(folder, path == null ? "" : path);
		if (file.isDirectory()) {
			File[] files = file.listFiles(File::isFile);
			if (files == null || files.length == 0) {
				return new byte[0];
			}
			Arrays.sort(files);
			int turn;
			synchronized (turns) {
				turn = turns.getOrDefault(path, 0);
				turns.put(path, turn + 1);
			}
			file = files[turn % files.length];
		}
		return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}

	/** The requests seen so far, each "METHOD target body". */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** Waits up to the given milliseconds for a request that holds the text; returns it or null. */
	public String await(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (requests) {
			while (true) {
				for (String request : requests) {
					if (request.contains(text)) {
						return request;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				requests.wait(left);
			}
		}
	}

	/** Writes an answer for a path into the folder: the next in its turn. */
	public void serve(String path, String name, byte[] content) throws IOException {
		File dir = new File(folder, path);
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), content);
	}

	/** Forgets the answers, the turns and the requests seen. */
	public void reset() throws IOException {
		synchronized (requests) {
			requests.clear();
		}
		synchronized (turns) {
			turns.clear();
		}
		delete(folder);
		folder.mkdirs();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
