/*
 * Stand-in for the page server, the browser's only outside server (a renderer, not rebuilt here).
 * A small Java SE HTTP server on loopback: it serves the files of a folder with the Content-Type of
 * their extension, answers a "?url=" request with the file of that URL's path, and prints each
 * request it receives (method, path, form body). It transcodes nothing: record streams (.pgs) and
 * session or bundle records (.pgr) are files made beforehand.
 *
 * java stubs/PageServer.java [folder] [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PageServer {
	static final Map<String, String> TYPES = Map.of("html", "text/html", "htm", "text/html", "xhtml",
			"application/xhtml+xml", "wml", "text/vnd.wap.wml", "png", "image/png", "gif", "image/gif", "jpg",
			"image/jpeg", "pgs", "application/x-page-stream", "pgr", "application/x-page-record");

	/** Every request line printed so far. */
	public final List<String> log = new CopyOnWriteArrayList<>();
	public final HttpServer server;
	private final File root;

	public PageServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void serve(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String line = ex.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body);
		log.add(line);
		System.out.println(line);
		String path = uri.getPath();
		String query = uri.getRawQuery();
		if (query != null && query.startsWith("url=")) {
			String target = URLDecoder.decode(query.substring(4).split("&")[0], StandardCharsets.UTF_8);
			path = URI.create(target).getPath();
		}
		File file = new File(root, path.endsWith("/") ? path + "index.html" : path);
		byte[] data = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())
				? Files.readAllBytes(file.toPath()) : null;
		String name = file.getName();
		String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
		if (data != null)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/pages");
		PageServer s = new PageServer(root, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("serving " + root + " on http://127.0.0.1:" + s.port() + "/");
	}
}
