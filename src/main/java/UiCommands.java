import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * The page commands' effects on the browser, and the session state that the page server sets.
 */
public final class UiCommands {
	/** The session's title, drawn in the navigation bar when the page names none. */
	public String title = null;
	/** The user-agent profile: host, path and type, sent with each request. */
	public static String uaHost = null;
	public static String uaPath = null;
	public static byte uaType = 0;
	/** The user agent that the server last knew; uaChanged is set when it changed. */
	public static String uaAgent = null;
	public static boolean uaChanged = false;
	/** The settings of the last session record: [0] a label drawn before the title, [2] the page colour. */
	public static DataNode cachedRoot = null;
	private static Hashtable extParams = new Hashtable();
	private Hashtable entries = new Hashtable();
	private Vector known = new Vector();

	/**
	 * The site bar is offered on web pages only.
	 */
	public static boolean allowsSiteBar(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	private static void alert(PageView page, String title, String text) {
		if (page.browser != null)
			page.browser.alert(new Alert(title, text, null, AlertType.INFO));
	}

	public static void showModel(PageView page, String value) {
		alert(page, page.title == null ? "" : page.title, value);
	}

	/**
	 * Stand-in: ad serving is an outside service that is not rebuilt here; the ad's value is shown
	 * as plain text over the page.
	 */
	public void showAd(PageView page, String value) {
		alert(page, "Ad", value);
	}

	private static final String[] ACTIONS = { "prompt", "install", "open", "save", "transform" };

	/**
	 * Shows the prompt for the flagged download action.
	 */
	public static void showDownloadPrompt(PageView page, int flags) {
		for (int i = 0; i < ACTIONS.length; i++)
			if ((flags & 1 << i) != 0)
				alert(page, "Download", ACTIONS[i] + "?");
	}

	/**
	 * The page's title, drawn in the navigation bar.
	 */
	public static void showPt(PageView page, String value) {
		page.title = value;
		page.flush();
	}

	/**
	 * Begins a named fold; state 1 is closed.
	 */
	public static void foldStart(PageView page, String name, int state) {
		page.beginFold(page.lines.size(), 0xe0e0e0);
		PageView.Item header = page.last();
		header.text = name;
		header.closed = state == 1;
	}

	/**
	 * Gives the focus to the item with that name.
	 */
	public static void focusUc(PageView page, String name) {
		for (int i = 0; i < page.lines.size(); i++)
			if (name.equals(((PageView.Item) page.lines.elementAt(i)).name))
				page.focus = i;
	}

	public static void clearExt() {
		extParams.clear();
	}

	/**
	 * The parameter is sent with the following requests to host.
	 */
	public static void setExtParam(String value, String host) {
		extParams.put(host, value);
	}

	public static String extParam(String host) {
		return (String) extParams.get(host);
	}

	/**
	 * A session record: 0 repeated storage entries (key, value, expiry, cookie, private, reference,
	 * type, data), 1 title, 2 server host, 3 server path, 4 UA host, 5 UA path, 6 UA type, 7 settings.
	 */
	public static DataNode newSessionTree() {
		return new DataNode(0, false, new DataNode[] {
				new DataNode(1, true, new DataNode[] { new DataNode(1, 12, false), new DataNode(2, 12, false),
						new DataNode(3, 1, false), new DataNode(4, 1, false), new DataNode(5, 1, false),
						new DataNode(6, 1, false), new DataNode(7, 12, false), new DataNode(8, 13, false) }),
				new DataNode(2, 12, false), new DataNode(3, 12, false), new DataNode(4, 12, false),
				new DataNode(5, 12, false), new DataNode(6, 12, false), new DataNode(7, 1, false),
				new DataNode(8, false, new DataNode[] { new DataNode(1, 12, false), new DataNode(2, 1, false),
						new DataNode(3, 1, false) }) });
	}

	/**
	 * A resource list: repeated items of key, address and expiry.
	 */
	public static DataNode resListFormat() {
		return new DataNode(0, false, new DataNode[] { new DataNode(1, true, new DataNode[] {
				new DataNode(1, 12, false), new DataNode(2, 12, false), new DataNode(3, 1, false) }) });
	}

	/**
	 * The navigation or side bar entries changed: the bar is drawn again.
	 */
	public static void refreshNav() {
		if (WebClient.browser != null)
			WebClient.browser.repaint();
	}

	public boolean isCached(String ref) {
		return known.contains(ref);
	}

	/**
	 * The references that the session knows.
	 */
	public void addAll(Vector refs) {
		for (int i = 0; i < refs.size(); i++)
			if (!known.contains(refs.elementAt(i)))
				known.addElement(refs.elementAt(i));
	}

	public DataNode findEntry(String key) {
		return (DataNode) entries.get(key);
	}

	public void replaceEntry(DataNode previous, DataNode entry) {
		if (previous != null && previous.key != null)
			entries.remove(previous.key);
		entries.put(entry.key, entry);
	}

	/**
	 * Shows the storage entry with that name over the page; a queue of dialogs moves on to the next.
	 */
	public void showLp(PageView page, String name, Browser browser) {
		Hashtable storage = browser.getCache();
		DataNode entry = (DataNode) storage.get(name);
		if (entry == null)
			return;
		alert(page, entry.url != null ? entry.url : name, Utils.toStr((byte[]) entry.value));
		if (entry.next != null)
			storage.put(name, entry.next);
	}
}
