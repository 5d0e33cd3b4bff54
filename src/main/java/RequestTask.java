import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request and its thread: fetches a page, has PageLoader build it, shows it and follows what the
 * page asked for (a refresh, a WML timer or enter-forward, a jump). As an image task (a request's
 * child) it fetches the images of a page into their resource slots once told to go.
 */
public final class RequestTask implements Runnable {
	public static final String WML = "text/vnd.wap.wml";
	/** The page server's record stream and its session or bundle record. */
	public static final String STREAM = "application/x-page-stream";
	public static final String RECORD = "application/x-page-record";
	public static String uploadHref = null;
	private static Hashtable cache = new Hashtable();
	private static Hashtable reloads = new Hashtable();

	public String currentUrl = null;
	public String previousUrl = null;
	public String encoding = null;
	/** 2 while the response's connection is open. */
	public int mode = 0;
	/** 1 connecting, 2 reading, 3 loading resources, 4 done. */
	public int phase = 0;
	/** 2 when the request goes through the page server. */
	public int kind = 1;
	public int[] counts = new int[1];
	public int totalRead = 0;
	public RequestTask child = null;
	public Vector items = null;
	public final Object lock = new Object();
	/** Image task: 0 waiting, 1 go, 2 done. */
	public volatile int state = 0;
	public volatile int progress = 0;
	public boolean valid = true;
	public boolean refresh = false;
	public boolean forceReload = false;
	public boolean ucExtParamSet = false;
	public String[] argNames = null;
	public String[] argValues = null;
	public byte extraFlags = 0;
	public Object snapshot = null;
	public Object snapshotData = null;
	public byte[] baseKey = null;
	public int keyLen = 0;
	public PageView page = null;
	private Browser browser;
	private volatile boolean active = true;
	private HttpConnection connection = null;
	private BoundedStream body = null;

	public RequestTask(Browser browser, String url) {
		this.browser = browser;
		this.currentUrl = url;
	}

	public void start() {
		new Thread(this).start();
	}

	public boolean isActive() {
		return active;
	}

	public void cancel() {
		active = false;
		close();
	}

	public void setPhase(int phase) {
		this.phase = phase;
		if (browser != null)
			browser.repaint();
	}

	/**
	 * The page's content has been read; the connection stays open for what follows it.
	 */
	public void finish() {
		mode = 0;
	}

	private void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (IOException _ex) {
		}
		connection = null;
	}

	/**
	 * Reads the rest of the response into memory, so that the markup is parsed from a whole body.
	 */
	public void drain() throws IOException {
		if (body == null || mode != 2)
			return;
		byte[] all = Utils.readAll(body);
		body.in = new java.io.ByteArrayInputStream(all);
		body.remaining = all.length;
		body.counts = null;
		close();
	}

	/**
	 * The page at url is reloaded, not taken from a cache, when it is next requested.
	 */
	public static void submit(Object url, int kind) {
		reloads.put(url, new Integer(kind));
	}

	/**
	 * Images of up to 64 KiB are cached.
	 */
	public static boolean isCacheable(int kind, byte[] data) {
		return kind == 1 && data != null && data.length > 0 && data.length <= 65536;
	}

	public static void cacheEntry(int kind, Long key, byte[] data, long ttl, String base) {
		cache.put(key, new Object[] { data, new Long(System.currentTimeMillis() + ttl), base, new int[1] });
	}

	/**
	 * The live entry of key, held until releaseCache: [0] the data, [1] its expiry, [2] the base.
	 */
	public static Object[] findCache(Long key) {
		Object[] entry = (Object[]) cache.get(key);
		if (entry == null || ((Long) entry[1]).longValue() < System.currentTimeMillis())
			return null;
		((int[]) entry[3])[0]++;
		return entry;
	}

	/**
	 * Lets go of the entry of key and drops the expired entries that nobody holds.
	 */
	public static void releaseCache(Long key) {
		Object[] entry = key == null ? null : (Object[]) cache.get(key);
		if (entry != null && ((int[]) entry[3])[0] > 0)
			((int[]) entry[3])[0]--;
		long now = System.currentTimeMillis();
		for (Enumeration e = cache.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			Object[] v = (Object[]) cache.get(k);
			if (((Long) v[1]).longValue() < now && ((int[]) v[3])[0] == 0)
				cache.remove(k);
		}
	}

	public static void clearCache() {
		cache.clear();
	}

	public void run() {
		if (items != null) {
			fetchImages();
			return;
		}
		String url = currentUrl;
		try {
			while (active && url != null) {
				int semi = url.indexOf(';');
				if (semi > 0 && url.charAt(0) >= '0' && url.charAt(0) <= '9') {
					long due = Long.parseLong(url.substring(0, semi)) + (extraFlags & 255) * 100L;
					url = url.substring(semi + 1);
					while (active && System.currentTimeMillis() < due)
						Thread.sleep(Math.min(100L, due - System.currentTimeMillis() + 1));
				}
				if (!active)
					break;
				refresh = forceReload = false;
				load(url);
				String jump = page == null ? null : page.jumpUrl;
				if (jump != null)
					page.jumpUrl = null;
				url = refresh || forceReload ? currentUrl : jump != null ? UrlResolver.resolve(page.info, jump) : null;
				if (url != null && !refresh && !forceReload)
					previousUrl = currentUrl;
			}
		} catch (Throwable t) {
			valid = false;
			if (browser != null)
				browser.status(t.toString());
		}
	}

	/**
	 * Fetches url, builds its page with the loader job its Content-Type picks, and shows it.
	 */
	public void load(String url) throws IOException {
		currentUrl = url;
		valid = true;
		counts[0] = 0;
		if (browser != null)
			browser.status(null);
		setPhase(1);
		String target = new UrlResolver(url).url;
		kind = 1;
		if (Browser.serverHost != null && Browser.serverPath != null) {
			target = "http://" + Browser.serverHost + Browser.serverPath + "?url=" + encode(url);
			kind = 2;
		}
		String ext = UiCommands.extParam(new UrlResolver(url).label);
		if (ext != null)
			target += (target.indexOf('?') == -1 ? "?" : "&") + ext;
		connection = (HttpConnection) Connector.open(target);
		connection.setRequestProperty("User-Agent", Browser.userAgent);
		if (previousUrl != null)
			connection.setRequestProperty("Referer", previousUrl);
		if (reloads.remove(new UrlResolver(url).url) != null || UiCommands.uaChanged) {
			connection.setRequestProperty("Cache-Control", "no-cache");
			UiCommands.uaChanged = false;
		}
		if (UiCommands.uaHost != null)
			connection.setRequestProperty("x-wap-profile", "http://" + UiCommands.uaHost
					+ (UiCommands.uaPath == null ? "/" : UiCommands.uaPath) + "#" + UiCommands.uaType);
		if (argNames != null) {
			StringBuffer form = new StringBuffer();
			for (int i = 0; i < argNames.length; i++)
				form.append(i == 0 ? "" : "&").append(encode(argNames[i])).append('=')
						.append(encode(argValues[i]));
			byte[] data = Utils.toBytes(form.toString());
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.openOutputStream();
			out.write(data);
			out.close();
			argNames = argValues = null;
		}
		connection.getResponseCode();
		String type = connection.getType() == null ? "" : connection.getType();
		int at = type.toLowerCase().indexOf("charset=");
		encoding = at == -1 ? null : type.substring(at + 8).trim();
		type = (type.indexOf(';') == -1 ? type : type.substring(0, type.indexOf(';'))).trim().toLowerCase();
		int len = (int) connection.getLength();
		body = new BoundedStream(connection.openInputStream(), len < 0 ? Integer.MAX_VALUE : len);
		body.counts = counts;
		mode = 2;
		setPhase(2);

		PageView previous = page;
		page = new PageView(url, browser);
		page.task = this;
		int hash = url.indexOf('#');
		baseKey = hash == -1 ? null : Utils.toBytes(url.substring(hash + 1));
		keyLen = baseKey == null ? 0 : baseKey.length;
		snapshot = null;
		child = new RequestTask(browser, null);
		child.items = new Vector();
		child.start();
		boolean record = RECORD.equals(type);
		if (!record && browser != null)
			browser.show(page);
		PageLoader loader = new PageLoader(browser, browser == null ? null : browser.navigationBar, page,
				new DataInputStream(body), body);
		loader.request = this;
		loader.restoreState(new Object[] { new Hashtable(), new Hashtable() });
		int result = 1;
		if (WML.equals(type))
			result = loader.loadWithMode(6);
		else if (STREAM.equals(type))
			loader.readStream();
		else if (record)
			loader.readPageRecord();
		else
			result = loader.loadWithMode(1);
		loader.release();
		close();
		RequestTask images = child;
		if (images != null) {
			synchronized (images.lock) {
				images.state = 1;
				images.lock.notify();
			}
			while (images.state != 2 && active)
				try {
					Thread.sleep(50L);
				} catch (InterruptedException _ex) {
					break;
				}
			child = null;
		}
		if (record)
			page = previous;
		int mark = snapshot instanceof Integer ? ((Integer) snapshot).intValue() : -1;
		if (page != null && mark >= 0 && mark < page.lines.size()) {
			page.scrollY = ((PageView.Item) page.lines.elementAt(mark)).y;
			if (snapshotData != null)
				page.focus = mark;
		}
		if (!valid && browser != null)
			browser.status("Page incomplete");
		if (result == -2 && browser != null)
			browser.status("Page encoding not supported");
		setPhase(4);
		if (page != null)
			page.flush();
	}

	/**
	 * Waits for the go, then fetches each item: { address, slot id, the page's ResourceTable }.
	 */
	private void fetchImages() {
		try {
			synchronized (lock) {
				while (state == 0)
					lock.wait();
			}
			for (int i = 0; i < items.size(); i++) {
				Object[] item = (Object[]) items.elementAt(i);
				try {
					HttpConnection c = (HttpConnection) Connector.open((String) item[0]);
					c.setRequestProperty("User-Agent", Browser.userAgent);
					InputStream in = c.openInputStream();
					byte[] data = Utils.readAll(in);
					in.close();
					c.close();
					totalRead += data.length;
					((ResourceTable) item[2]).setResource(((Integer) item[1]).intValue(), data);
				} catch (IOException _ex) {
				}
				progress++;
			}
		} catch (InterruptedException _ex) {
		}
		state = 2;
	}

	private static String encode(String s) {
		byte[] b = Utils.toBytes(s == null ? "" : s);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 255;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) != -1)
				out.append((char) c);
			else
				out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return out.toString();
	}
}
