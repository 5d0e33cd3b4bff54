import java.io.File;
import java.nio.file.Files;

/**
 * Test set-up: the stand-in page server on a loopback port over a temporary folder, and WebClient
 * started once under MicroEmulator's headless host on its start page.
 */
public final class Emulator {
	public static PageServer server;
	public static File root;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		root = Files.createTempDirectory("pages").toFile();
		Files.writeString(new File(root, "index.html").toPath(),
				"<html><head><title>Start</title></head><body><h1>Hello</h1><p>Start page text.</p>"
						+ "<a href=\"second.html\">next</a></body></html>");
		server = new PageServer(root, 0);
		System.setProperty("start.url", url("index.html"));
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "WebClient" });
		for (int i = 0; i < 200 && !started(); i++)
			Thread.sleep(50);
	}

	private static boolean started() {
		PageView p = WebClient.browser == null ? null : WebClient.browser.currentPage();
		return p != null && p.hasFlag(1);
	}

	public static String url(String name) {
		return "http://127.0.0.1:" + server.port() + "/" + name;
	}

	public static void serve(String name, byte[] data) throws Exception {
		Files.write(new File(root, name).toPath(), data);
	}

	/**
	 * Loads url through a request of its own, in this thread; returns the request.
	 */
	public static RequestTask load(String url) throws Exception {
		RequestTask task = new RequestTask(WebClient.browser, url);
		task.load(url);
		return task;
	}

	public static byte[] png(int w, int h) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB),
				"png", out);
		return out.toByteArray();
	}

	/**
	 * A loader over data, as RequestTask makes it, with no request.
	 */
	public static PageLoader loader(PageView page, byte[] data) {
		BoundedStream source = new BoundedStream(new java.io.ByteArrayInputStream(data), data.length);
		PageLoader loader = new PageLoader(WebClient.browser, null, page, new java.io.DataInputStream(source), source);
		loader.restoreState(new Object[] { new java.util.Hashtable(), new java.util.Hashtable() });
		return loader;
	}

	public static PageView.Item find(PageView page, String text) {
		for (int i = 0; i < page.lines.size(); i++)
			if (text.equals(((PageView.Item) page.lines.elementAt(i)).text))
				return (PageView.Item) page.lines.elementAt(i);
		return null;
	}

	/** The nth item of a kind. */
	public static PageView.Item kind(PageView page, int kind, int nth) {
		for (int i = 0; i < page.lines.size(); i++)
			if (((PageView.Item) page.lines.elementAt(i)).kind == kind && nth-- == 0)
				return (PageView.Item) page.lines.elementAt(i);
		return null;
	}

	/**
	 * The text of a page's items, one line each.
	 */
	public static String text(PageView page) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < page.lines.size(); i++) {
			PageView.Item item = (PageView.Item) page.lines.elementAt(i);
			out.append(item.text).append('|').append(item.value).append('\n');
		}
		return out.toString();
	}
}
