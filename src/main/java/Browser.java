/*
 * Draws the browser screen and routes its input. The canvas paints the current PageView's items
 * under a navigation bar, an optional site bar and a status strip, and turns key presses into
 * focus moves, scrolling, fold and check toggles or new loads. open starts a RequestTask and
 * cancels the one already running. show puts a page into the navigation bar's slot for the page it
 * replaces. The static fields hold the screen size and bar heights that paint and showSiteBar use
 * and change, downloads run on their own thread and end in a record store, and getCache prunes
 * expired entries each time it is called.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The browser's screen and controller: the navigation bar, the site bar and the current page, the
 * session storage and the page commands' UI.
 */
public final class Browser extends Canvas implements CommandListener {
	public static String serverHost = null;
	public static String serverPath = null;
	/**
	 * Sent as the User-Agent header of each download.
	 */
	public static String userAgent = "PageLoader/1.0 (MIDP-2.0; CLDC-1.1)";
	/** The top of the page view below the bars, with and without the site bar. */
	public static int pageTop = 0;
	/**
	 * One bold line plus 4 px; the status strip at the bottom uses the same height.
	 */
	public static int navBarHeight = 0;
	/** The screen's width and height; screenX is the horizontal scroll origin. */
	public static int screenW = 0;
	public static int screenH = 0;
	public static int screenX = 0;
	public static int lineSpacing = 2;
	/**
	 * Set by NavigationBar.tick to the time of the last progress tick.
	 */
	public static long lastTick = 0L;
	public UiCommands uiCommands = new UiCommands();
	public NavigationBar navigationBar = new NavigationBar(this);
	/** The alert shown last over the page. */
	public Alert shown = null;
	/**
	 * The MIDlet used for the display, platform requests and exit.
	 */
	private WebClient midlet;
	private PageView page = null;
	/**
	 * Session storage entries by key; getCache drops the expired ones.
	 */
	private Hashtable cache = new Hashtable();
	/**
	 * The site bar text; null hides it.
	 */
	private String siteBar = null;
	/**
	 * Text of the bottom status strip; null shows no strip.
	 */
	private String status = null;
	/**
	 * The running request; paint reads its phase and byte counts for the progress marks.
	 */
	private RequestTask task = null;
	private Command exit = new Command("Exit", Command.EXIT, 1);
	private Command reload = new Command("Reload", Command.SCREEN, 2);

	public Browser(WebClient midlet) {
		this.midlet = midlet;
		screenW = getWidth();
		screenH = getHeight();
		// Both start at one bold line plus 4 px; showSiteBar later moves pageTop down while the
		// site bar is shown.
		navBarHeight = pageTop = Utils.lineHeight((byte) 1) + 4;
		addCommand(exit);
		addCommand(reload);
		setCommandListener(this);
	}

	/**
	 * Loads url in a new request, which replaces the running one.
	 */
	public void open(String url, String referer) {
		// Only one request runs at a time, so the earlier one is cancelled before the new one
		// replaces it.
		if (task != null)
			task.cancel();
		task = new RequestTask(this, url);
		task.previousUrl = referer;
		task.page = page;
		task.start();
	}

	/**
	 * Shows a page in the place of the current one in the navigation bar.
	 */
	public void show(PageView shownPage) {
		// A page already in the bar is only selected. A new page takes the slot of the current
		// page, or is appended when the current page is not in the bar.
		if (navigationBar.indexOf(shownPage) == -1) {
			int at = navigationBar.indexOf(page);
			if (at == -1)
				navigationBar.pages.addElement(shownPage);
			else
				navigationBar.pages.setElementAt(shownPage, at);
		}
		navigationBar.selected = navigationBar.indexOf(shownPage);
		page = shownPage;
		repaint();
	}

	public PageView currentPage() {
		return page;
	}

	public UiCommands getUiCommands() {
		return uiCommands;
	}

	/**
	 * The session storage: key to storage entry.
	 */
	public Hashtable getCache() {
		// An entry with a non-zero store time in args[1] (milliseconds, which must be a Long)
		// expires expiry seconds later. For example, stored at 1000 with expiry 60, it is removed
		// once now passes 61000. Entries without args or with a zero time are kept.
		long now = System.currentTimeMillis();
		for (java.util.Enumeration e = cache.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			DataNode entry = (DataNode) cache.get(key);
			long stored = entry.args == null ? 0L : ((Long) entry.args[1]).longValue();
			if (stored != 0L && stored + entry.expiry * 1000L < now)
				cache.remove(key);
		}
		return cache;
	}

	/**
	 * Frees what it can; true when n bytes are free.
	 */
	public boolean reserveMemory(int n) {
		Runtime rt = Runtime.getRuntime();
		// The cheap check comes first. Only when memory is short does it drop the request cache
		// and the current page's resources, collect garbage and check again.
		if (rt.freeMemory() >= n)
			return true;
		RequestTask.clearCache();
		if (page != null)
			page.resources.release();
		System.gc();
		return rt.freeMemory() >= n;
	}

	public void onOutOfMemory() {
		// Integer.MAX_VALUE makes the first check fail on a device heap, so the freeing steps run;
		// the result is ignored.
		reserveMemory(Integer.MAX_VALUE);
		status("Out of memory");
	}

	public static boolean isLowMemory(int n) {
		return Runtime.getRuntime().freeMemory() < n;
	}

	/**
	 * The device can pick files for upload.
	 */
	public static boolean hasCapability() {
		// The FileConnection API of JSR 75 defines this property when the device has it.
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	/**
	 * Shows the site bar under the navigation bar (an empty value hides it); returns the page's
	 * position in the navigation bar, or -1 when no bar is shown.
	 */
	public int showSiteBar(String value, PageView barPage) {
		// Hiding puts pageTop back just under the navigation bar, so the page view grows by the
		// site bar's height.
		if (!Utils.hasText(value)) {
			siteBar = null;
			pageTop = navBarHeight;
			repaint();
			return -1;
		}
		siteBar = value;
		// The site bar is one plain line plus 4 px tall.
		pageTop = navBarHeight + Utils.lineHeight((byte) 0) + 4;
		repaint();
		int pos = navigationBar.indexOf(barPage);
		// A page not in the bar gets the position after the last page, which is the bar's size.
		return pos == -1 ? navigationBar.pages.size() : pos;
	}

	public void alert(Alert a) {
		shown = a;
		// The two-argument setCurrent shows the alert, then returns to this canvas when it is
		// dismissed.
		Display.getDisplay(midlet).setCurrent(a, this);
	}

	public void status(String text) {
		status = text;
		repaint();
	}

	/**
	 * Downloads params[0]: type 0 fetches it with the referer [1], cookie [2], method [5], body [6]
	 * and headers [7] ("Name: value" lines) and keeps it in the record store named [3]; type 1 hands
	 * it to the platform.
	 */
	public void startDownload(final NavigationBar bar, final String[] params, byte type) {
		if (!Utils.hasText(params[0]))
			return;
		// Type 1 hands the address to the platform and shows any failure in the status strip.
		// Every other type downloads.
		if (type == 1) {
			try {
				midlet.platformRequest(params[0]);
			} catch (Exception ex) {
				status(ex.toString());
			}
			return;
		}
		// The HTTP exchange blocks, so it runs off the UI thread. download catches its own errors,
		// so the bar is advanced after every attempt.
		new Thread() {
			public void run() {
				download(params);
				if (bar != null)
					bar.showProgress();
			}
		}.start();
	}

	public void download(String[] params) {
		String name = params[3];
		if (!Utils.hasText(name))
			name = params[0].substring(params[0].lastIndexOf('/') + 1);
		if (name.length() > 32)
			name = name.substring(name.length() - 32);
		try {
			HttpConnection c = (HttpConnection) Connector.open(params[0]);
			// Only POST is kept as it is. Any other method, including an empty one, is sent as
			// GET, and a body is written only for POST.
			String method = Utils.hasText(params[5]) ? params[5].toUpperCase() : HttpConnection.GET;
			c.setRequestMethod(HttpConnection.POST.equals(method) ? HttpConnection.POST : HttpConnection.GET);
			c.setRequestProperty("User-Agent", userAgent);
			if (Utils.hasText(params[1]))
				c.setRequestProperty("Referer", params[1]);
			if (Utils.hasText(params[2]))
				c.setRequestProperty("Cookie", params[2]);
			// Header lines without a colon, or with the colon first, are skipped; names and values
			// are trimmed.
			String[] headers = Utils.hasText(params[7]) ? Utils.split(params[7], "\n") : new String[0];
			for (int i = 0; i < headers.length; i++) {
				int colon = headers[i].indexOf(':');
				if (colon > 0)
					c.setRequestProperty(headers[i].substring(0, colon).trim(), headers[i].substring(colon + 1).trim());
			}
			if (Utils.hasText(params[6]) && HttpConnection.POST.equals(method)) {
				OutputStream out = c.openOutputStream();
				out.write(Utils.toBytes(params[6]));
				out.close();
			}
			InputStream in = c.openInputStream();
			byte[] data = Utils.readAll(in);
			in.close();
			c.close();
			// The store is created if it is missing. Each download adds a new record, so fetching
			// the same name twice keeps both.
			RecordStore store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			status("Saved " + name + " (" + data.length + " bytes)");
		} catch (Exception ex) {
			status("Download failed: " + ex.getMessage());
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		DataNode settings = UiCommands.cachedRoot;
		// Settings child 2 gives the background colour when it is an Integer; otherwise the
		// background is white.
		Object colour = settings == null ? null : PageLoader.getChild(settings, 2).value;
		g.setColor(colour instanceof Integer ? ((Integer) colour).intValue() : 0xffffff);
		g.fillRect(0, 0, w, h);
		PageView p = page;
		if (p != null) {
			// Items are laid out in page coordinates, and translating by viewTop - scrollY puts
			// the scrolled content below the bars. Items inside a closed fold are not drawn.
			int dy = p.viewTop - p.scrollY;
			g.translate(0, dy);
			for (int i = 0; i < p.lines.size(); i++) {
				PageView.Item item = (PageView.Item) p.lines.elementAt(i);
				if (item.fold == null || !item.fold.closed)
					paintItem(g, p, item, i == p.focus);
			}
			g.translate(0, -dy);
		}
		// The bar is drawn after the page so it covers items scrolled under it.
		g.setClip(0, 0, w, navBarHeight);
		g.setFont(Utils.fontOf(1));
		g.setColor(0x203060);
		g.fillRect(0, 0, w, navBarHeight);
		int x = 2;
		Image icon = p == null || p.faviconId < 0 ? null : p.resources.getImage(p.faviconId, null);
		if (icon != null) {
			g.drawImage(icon, x, 2, Graphics.TOP | Graphics.LEFT);
			x += icon.getWidth() + 2;
		}
		// The title falls back from the page's own title to the title in uiCommands, then to the
		// page's address.
		String title = p == null ? "" : p.title != null ? p.title : uiCommands.title != null ? uiCommands.title : p.url;
		Object label = settings == null ? null : PageLoader.getChild(settings, 0).value;
		int index = navigationBar.indexOf(p);
		g.setColor(0xffffff);
		// Shows the optional label from settings child 0, then the page's 1-based place and the
		// page count, for example 2/3; a page not in the bar shows 0.
		g.drawString((label instanceof String ? label + " " : "") + (index + 1) + "/" + navigationBar.pages.size()
				+ " " + title, x, 2, Graphics.TOP | Graphics.LEFT);
		// While the request is in phases 1 to 3, a 3 px dash steps through 8 positions as progress
		// grows. Bytes read so far show in whole kilobytes, so 1500 + 2000 bytes shows as 3K.
		if (task != null && task.phase > 0 && task.phase < 4) {
			g.fillRect(w - 4 - (navigationBar.progress & 7) * 3, navBarHeight - 3, 3, 2);
			g.drawString((task.counts[0] + task.totalRead) / 1024 + "K", w - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}
		g.setClip(0, 0, w, h);
		g.setFont(Utils.fontOf(0));
		// The site bar is painted only for pages that have the 4 bit of pageFlags set.
		if (siteBar != null && p != null && (p.pageFlags & 4) != 0) {
			g.setColor(0xffffe0);
			g.fillRect(0, navBarHeight, w, pageTop - navBarHeight);
			g.setColor(0x000000);
			g.drawString(siteBar, 2, navBarHeight + 2, Graphics.TOP | Graphics.LEFT);
		}
		// The status strip covers the bottom navBarHeight pixels until new text replaces it.
		if (status != null) {
			g.setColor(0xffffe0);
			g.fillRect(0, h - navBarHeight, w, navBarHeight);
			g.setColor(0x000000);
			g.drawString(status, 2, h - navBarHeight + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void paintItem(Graphics g, PageView p, PageView.Item item, boolean focused) {
		// x and y are where the text goes. The cases below shift them past a frame or glyph, while
		// the focus frame keeps the item's own box.
		int x = item.x, y = item.y, w = item.w, h = item.h;
		String text = item.text;
		// Links add style bit 4 to the font.
		g.setFont(Utils.fontOf(item.style | (item.link != null ? 4 : 0)));
		switch (item.kind) {
		case PageView.BLOCK:
		case PageView.BOX:
			if (item.bg != -1) {
				g.setColor(item.bg);
				g.fillRect(x, y, w, h);
			}
			text = null;
			break;
		case PageView.FOLD:
			g.setColor(item.bg);
			// A fold header spans at least the screen width and one font height, so an empty
			// header stays visible.
			g.fillRect(x, y, Math.max(w, screenW), Math.max(h, g.getFont().getHeight()));
			text = (item.closed ? "[+] " : "[-] ") + (text == null ? "" : text);
			break;
		case PageView.IMAGE: {
			Image image = p.resources.getImage(item.res, item.value);
			if (image != null) {
				// The clip is saved and restored so that cropping the image to its box does not
				// cut off later items; a box of zero size draws the image uncropped. A drawn image
				// hides its text, while a missing image shows a grey frame of at least 8 by 8 and
				// then the text.
				int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
				if (w > 0 && h > 0)
					g.clipRect(x, y, w, h);
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(cx, cy, cw, ch);
				text = null;
			} else {
				g.setColor(0x999999);
				g.drawRect(x, y, Math.max(w, 8) - 1, Math.max(h, 8) - 1);
			}
			break;
		}
		case PageView.CHECK:
		case PageView.RADIO: {
			// The glyph side is the smaller box side minus 2, but at least 8, so a 14 by 14 box
			// gives 12. The label starts 3 px past the glyph.
			int side = Math.max(8, Math.min(w, h) - 2);
			g.setColor(0x000000);
			if (item.kind == PageView.CHECK) {
				g.drawRect(x, y + 1, side, side);
				if (item.checked) {
					g.drawLine(x + 2, y + 3, x + side - 2, y + side - 1);
					g.drawLine(x + 2, y + side - 1, x + side - 2, y + 3);
				}
			} else {
				g.drawArc(x, y + 1, side, side, 0, 360);
				if (item.checked)
					g.fillArc(x + 3, y + 4, side - 5, side - 5, 0, 360);
			}
			x += side + 3;
			break;
		}
		case PageView.FIELD:
		case PageView.SELECT:
		case PageView.COMBO:
		case PageView.INPUT:
		case PageView.CELL:
			// Option 3 fields get a grey fill, option 2 fields show up to eight stars in place of
			// the value, and selects append a v mark. Cells keep their own text.
			if (item.kind == PageView.FIELD && item.option == 3) {
				g.setColor(0xdddddd);
				g.fillRect(x, y, w, h);
			}
			g.setColor(0x666666);
			g.drawRect(x, y, w - 1, h - 1);
			if (item.kind != PageView.CELL) {
				text = item.value == null ? "" : item.value;
				if (item.kind == PageView.FIELD && item.option == 2)
					text = "********".substring(0, Math.min(8, text.length()));
				if (item.kind == PageView.SELECT)
					text += " v";
			}
			x += 3;
			y += 2;
			break;
		case PageView.CAPTION:
			// A caption with y 0 that refers to a later item ref is placed right under that item.
			if (item.ref > 0 && item.ref < p.lines.size() && item.y == 0) {
				PageView.Item image = (PageView.Item) p.lines.elementAt(item.ref);
				x = image.x;
				y = image.y + image.h;
			}
			break;
		case PageView.LINK:
			// A zero-width link tied to item ref goes 2 px right of that item, level with its top.
			if (item.w == 0 && item.ref >= 0 && item.ref < p.lines.size()) {
				PageView.Item input = (PageView.Item) p.lines.elementAt(item.ref);
				x = input.x + input.w + 2;
				y = input.y;
			}
			break;
		case PageView.BREAK:
			text = null;
			break;
		default:
			break;
		}
		if (text != null) {
			g.setColor(item.link != null ? 0x0000cc : item.color);
			// Align 1 centres the text in the box and any other non-zero value right-aligns it.
			// With w 100 and text 40 wide, x moves 30 or 60.
			if (item.align != 0 && w > 0)
				x += (w - g.getFont().stringWidth(text)) / (item.align == 1 ? 2 : 1);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (focused) {
			g.setColor(0xff0000);
			g.drawRect(item.x - 1, item.y - 1, item.w + 1, item.h + 1);
		}
	}

	private static boolean focusable(PageView.Item item) {
		// Links, the kinds from CHECK to INPUT in their constant order, and fold headers can take
		// focus.
		return item.link != null || item.kind >= PageView.CHECK && item.kind <= PageView.INPUT
				|| item.kind == PageView.FOLD;
	}

	/**
	 * Up and down move the focus between links and controls, fire follows a link, opens or closes
	 * a fold and ticks a check box.
	 */
	protected void keyPressed(int keyCode) {
		PageView p = page;
		if (p == null)
			return;
		int action = getGameAction(keyCode);
		if (action == UP || action == DOWN) {
			int step = action == UP ? -1 : 1;
			int focus = p.focus;
			// The search starts next to the focus and skips items hidden in closed folds. With no
			// focus (-1), DOWN starts at the first item and UP finds nothing.
			for (int i = p.focus + step; i >= 0 && i < p.lines.size(); i += step) {
				PageView.Item item = (PageView.Item) p.lines.elementAt(i);
				if (focusable(item) && (item.fold == null || !item.fold.closed)) {
					p.focus = i;
					break;
				}
			}
			// When no other item can take the focus, the page scrolls by three plain lines
			// instead, clamped between 0 and contentHeight - viewHeight (0 when the content is
			// shorter than the view).
			if (p.focus == -1 || p.focus == focus)
				p.scrollY = Math.max(0, Math.min(p.scrollY + step * 3 * Utils.lineHeight((byte) 0),
						p.contentHeight - p.viewHeight));
			else {
				PageView.Item item = (PageView.Item) p.lines.elementAt(p.focus);
				// A new focus outside the view scrolls the page so the item's bottom sits at
				// mid-view.
				if (item.y < p.scrollY || item.y + item.h > p.scrollY + p.viewHeight)
					p.scrollY = Math.max(0, item.y + item.h - p.viewHeight / 2);
			}
		} else if (action == FIRE && p.focus >= 0) {
			PageView.Item item = (PageView.Item) p.lines.elementAt(p.focus);
			// Folds and check boxes toggle first. After them, an address stored in resources.chars
			// under the focus index comes before the item's link.
			char[] jump = (char[]) p.resources.chars.get(new Integer(p.focus));
			if (item.kind == PageView.FOLD)
				item.closed = !item.closed;
			else if (item.kind == PageView.CHECK)
				item.checked = !item.checked;
			else if (jump != null)
				open(new String(jump), p.url);
			else if (PageView.linkUrl(item.link) != null)
				open(UrlResolver.resolve(p.info, PageView.linkUrl(item.link)), p.url);
		}
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			midlet.notifyDestroyed();
		} else if (c == reload && page != null) {
			// The page's info.url goes to RequestTask.submit, then the page's address is loaded
			// again with no referer.
			RequestTask.submit(page.info.url, 0);
			open(page.url, null);
		}
	}
}
