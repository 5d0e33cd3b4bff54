/*
 * Serves WML decks from the test server and checks how the browser renders and moves through them.
 * Only the first card, or the card a fragment names, is shown. Timers and onenterforward load
 * another URL, and postfields are sent with the request. A deck served from a .html file still
 * gets the WML docType.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WmlTest {
	static final String HEAD = "<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"wml_1.1.xml\">";

	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start();
	}

	/**
	 * Card a takes the given attributes and body; card b, with "hidden card", always follows, so a
	 * test can check that only the first card is rendered.
	 */
	static String deck(String card, String body) {
		return HEAD + "<wml><card id=\"a\"" + card + "><p>" + body + "</p></card><card id=\"b\"><p>hidden card</p></card></wml>";
	}

	/**
	 * Runs the task on the calling thread with the real browser, so any timer or forward it
	 * follows is done when run returns.
	 */
	static RequestTask run(String name, String doc) throws Exception {
		Emulator.serve(name, doc.getBytes("UTF-8"));
		RequestTask task = new RequestTask(WebClient.browser, Emulator.url(name));
		task.run();
		return task;
	}

	@Test
	public void firstCardIsRendered() throws Exception {
		Emulator.serve("deck.wml", deck("", "Hello <a href=\"b.wml\">link</a><br/><input name=\"n\" value=\"typed\"/>"
				+ "<select name=\"s\"><option value=\"1\">One</option></select><anchor>Go<go href=\"c.wml\"/></anchor>"
				+ "<do type=\"accept\" label=\"Ok\"><go href=\"d.wml\"/></do>").getBytes());
		// docType 2 is what a WML deck gets, as wmlServedAsHtmlIsDetected also checks.
		PageView page = Emulator.load(Emulator.url("deck.wml")).page;
		String text = Emulator.text(page);
		assertTrue(text, text.contains("Hello") && text.contains("typed") && text.contains("One") && text.contains("Ok"));
		assertFalse(text, text.contains("hidden"));
		assertEquals(Emulator.url("b.wml"), PageView.linkUrl(Emulator.find(page, "link").link));
		assertEquals(Emulator.url("c.wml"), PageView.linkUrl(Emulator.find(page, "Go").link));
		assertEquals(2, page.docType);
	}

	@Test(timeout = 20000)
	public void fragmentNamesTheRenderedCard() throws Exception {
		String cards = "<card id=\"two\" title=\"Two\"><p>card two</p></card><card id=\"late\"><p>late card</p></card></wml>";
		Emulator.serve("cards.wml", (HEAD + "<wml><card id=\"one\"><p>card one</p></card>" + cards).getBytes());
		// The fragment #two selects the second card, and that card's title becomes the page title.
		PageView page = Emulator.load(Emulator.url("cards.wml#two")).page;
		assertEquals("Two", page.title);
		assertEquals("card two|null\n", Emulator.text(page));
		int before = Emulator.server.log.size();
		// The timer's go to #late stays in the same deck, yet two requests reach the server while
		// the task runs.
		RequestTask task = run("late.wml", HEAD + "<wml><card><onevent type=\"ontimer\"><go href=\"#late\"/></onevent>"
				+ "<timer value=\"1\"/><p>first</p></card>" + cards);
		assertEquals("late card|null\n", Emulator.text(task.page));
		assertEquals(2, Emulator.server.log.size() - before);
	}

	@Test
	public void timerLoadsItsTargetAfterItsValue() throws Exception {
		Emulator.serve("b.wml", deck("", "second").getBytes());
		long start = System.currentTimeMillis();
		RequestTask task = run("timer.wml", deck(" ontimer=\"b.wml\"", "first<timer value=\"20\"/>"));
		// A WML timer value counts tenths of a second, so 20 means at least 2000 ms pass before
		// b.wml is loaded.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(Emulator.url("b.wml"), task.page.url);
	}

	@Test
	public void oneventTimerPostsItsFields() throws Exception {
		run("post.wml", HEAD + "<wml><card><onevent type=\"ontimer\"><go href=\"b.wml\" method=\"post\">"
				+ "<postfield name=\"a\" value=\"1\"/><postfield name=\"b\" value=\"x y\"/></go></onevent><timer value=\"1\"/>"
				+ "<p>x</p></card></wml>");
		// Postfields are joined with &, and the space in "x y" is sent as %20.
		assertTrue(Emulator.server.log.contains("POST /b.wml a=1&b=x%20y"));
	}

	@Test
	public void enterForwardGoesOnAtOnce() throws Exception {
		RequestTask task = run("fwd.wml", deck(" onenterforward=\"b.wml\"", "first"));
		assertEquals(Emulator.url("b.wml"), task.page.url);
		// The URL the forward left is kept as previousUrl.
		assertEquals(Emulator.url("fwd.wml"), task.previousUrl);
	}

	@Test
	public void wmlServedAsHtmlIsDetected() throws Exception {
		// PageServer marks a .html file text/html, so WML must be recognised from the content.
		Emulator.serve("deck.html", deck("", "as html").getBytes());
		PageView page = Emulator.load(Emulator.url("deck.html")).page;
		assertEquals(2, page.docType);
		assertFalse(Emulator.text(page).contains("hidden"));
	}

	@Test
	public void timerRules() throws Exception {
		// a timer wins over a refresh string beside it; the timer's value is kept to 8 bits
		RequestTask task = new RequestTask(null, "http://h/a.wml");
		PageView page = new PageView(task.currentUrl, null);
		PageLoader loader = Emulator.loader(page, (HEAD + "<wml><head><meta http-equiv=\"refresh\" content=\"0;url=r.wml\"/>"
				+ "</head><card ontimer=\"t.wml\"><timer value=\"300\"/></card></wml>").getBytes());
		loader.request = task;
		loader.loadWithMode(6);
		assertTrue(page.commands.elementAt(0) instanceof String);
		assertTrue(task.refresh);
		// The timer's t.wml, not the meta refresh's r.wml, is appended to currentUrl after a ';'.
		assertTrue(task.currentUrl, task.currentUrl.endsWith(";http://h/t.wml"));
		// 300 & 255 = 44: only the low byte of the timer value is compared with extraFlags.
		assertEquals(300 & 255, task.extraFlags & 255);
	}
}
