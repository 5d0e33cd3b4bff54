import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the browser once, shows it and opens the start URL, taken from the system
 * property start.url.
 */
public final class WebClient extends MIDlet {
	public static Browser browser = null;

	protected void startApp() {
		if (browser == null) {
			Globals.debugMode = "true".equals(System.getProperty("debug.mode")) ? 1 : 0;
			browser = new Browser(this);
			Display.getDisplay(this).setCurrent(browser);
			String url = System.getProperty("start.url");
			if (Utils.hasText(url))
				browser.open(url, null);
		}
	}

	protected void pauseApp() {
		// the browser keeps its pages and requests while paused
	}

	protected void destroyApp(boolean unconditional) {
		browser.open(null, null);
	}
}
