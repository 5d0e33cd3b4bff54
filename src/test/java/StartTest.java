/*
 * Starts the emulator and checks that its first page is index.html, titled Start, showing the
 * start page's text and its next link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheStartPage() throws Exception {
		Emulator.start();
		PageView page = WebClient.browser.currentPage();
		assertEquals(Emulator.url("index.html"), page.url);
		assertEquals("Start", page.title);
		String text = Emulator.text(page);
		assertTrue(text, text.contains("Hello") && text.contains("Start page text.") && text.contains("next"));
	}
}
