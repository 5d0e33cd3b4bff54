import java.util.Vector;

/**
 * The bar of open pages and the load progress, drawn at the top of the browser.
 */
public final class NavigationBar {
	/** The pages in the bar, in order. */
	public Vector pages = new Vector();
	public int selected = -1;
	/** Load progress steps; -1 when no load is shown. */
	public int progress = -1;
	private Browser browser;

	public NavigationBar(Browser browser) {
		this.browser = browser;
	}

	/**
	 * A page begins to render: its title is cleared until the page names one.
	 */
	public static void init(PageView page) {
		page.title = null;
		if (page.browser != null)
			page.browser.navigationBar.progress = 0;
	}

	/**
	 * Shows the progress of the load; the bar is redrawn.
	 */
	public void showProgress() {
		progress++;
		browser.repaint();
	}

	public void tick() {
		Browser.lastTick = System.currentTimeMillis();
		showProgress();
	}

	/**
	 * Puts the page at pos, or moves it there when it is in the bar already.
	 */
	public void insertPage(PageView page, int pos) {
		pages.removeElement(page);
		pages.insertElementAt(page, Math.max(0, Math.min(pos, pages.size())));
	}

	public int indexOf(PageView page) {
		return pages.indexOf(page);
	}

	public void remove(PageView page) {
		pages.removeElement(page);
		selected = Math.min(selected, pages.size() - 1);
	}

	public void select(int pos, PageView page) {
		selected = pos;
		browser.show(page);
	}
}
