/*
 * Drives page commands end to end: each test writes a record stream of named commands into the
 * emulator's page folder, loads it through a request and checks the effect on the page, the
 * browser, the record stores or the server log. The emulator and browser are started once per
 * class and shared, so static state such as ext parameters must be cleared by the test that sets
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandTest {
	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start();
	}

	/** A record stream whose layout record holds the commands, each a name and a value. */
	static String serve(String name, Records layout, String... commands) throws Exception {
		// Each command is written as a type-34 record with code 80 holding its name and 81 its
		// value; the layout bytes follow all the commands, and a type-112 record and the -1 end
		// marker close the stream.
		Records r = new Records().head(20012, 1024, "").raw(new byte[4]);
		for (int i = 0; i < commands.length; i += 2)
			r.cmd(34, 80, commands[i], 81, commands[i + 1]);
		if (layout != null)
			r.raw(layout.toByteArray());
		Emulator.serve(name, r.cmd(112).end().toByteArray());
		return Emulator.url(name);
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		// Takes the record with the highest id, assumed to be the latest one added.
		byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
		rs.closeRecordStore();
		return data;
	}

	@Test
	public void commandsHaveTheirEffects() throws Exception {
		Browser browser = WebClient.browser;
		// The storage entry that show_lp looks up and shows.
		browser.getCache().put("tip", new DataNode());
		((DataNode) browser.getCache().get("tip")).value = "a tip".getBytes();
		String url = serve("cmds.pgs", new Records().cmd(4, 20, 1, 100, 3, 80, "x"),
				"pt", "Command title", "set_para", "upload_href=http://h/up", "favorec", "http://fav/",
				"show_model", "model text", "ucweb_ext_param", "k=v", "sleep_and_jump", "index.html",
				"show_lp", "tip", "download_prompt", "save");
		RequestTask task = new RequestTask(browser, url);
		task.load(url);
		PageView page = task.page;
		assertEquals("Command title", page.title);
		assertEquals("upload_href=http://h/up", RequestTask.uploadHref);
		assertEquals("http://fav/", new String(record(FavoriteStore.STORE)));
		// Only the last alert is visible, so download_prompt, the last command, decides this
		// value.
		assertEquals("save?", browser.shown.getString());
		assertTrue(task.ucExtParamSet);
		// the jump goes on, and the ext parameter goes with the requests to the page's host
		task.run();
		assertEquals(Emulator.url("index.html"), task.page.url);
		assertTrue(Emulator.server.log.contains("GET /index.html?k=v"));
		// The parameter map is static and would go with later tests' requests.
		UiCommands.clearExt();
		// ucfocus after the control exists gives it the focus; show_ad2 and show_lp show alerts
		url = serve("focus.pgs", new Records().cmd(4, 20, 1, 100, 3, 80, "x").cmd(34, 80, "ucfocus", 81, "3")
				.cmd(34, 80, "show_ad2", 81, "buy"), "show_lp", "tip");
		page = Emulator.load(url).page;
		assertEquals(0, page.focus);
		// Layout records are written after the commands, so show_ad2's "buy" is the last alert and
		// replaces the one from show_lp.
		assertEquals("buy", browser.shown.getString());
	}

	@Test
	public void downloadSequence() throws Exception {
		// The byte 255 checks that values above 127 survive the download.
		byte[] file = { 0, 1, 2, (byte) 255 };
		Emulator.serve("file.bin", file);
		serve("dl.pgs", null, "download_type", "download_by_ucweb", "dwurl", Emulator.url("file.bin"),
				"dwreferer", "http://ref/", "dwfilename", "saved.bin", "dl_method", "post", "dl_bodydata", "a=1",
				"dl_headers", "X-A: 1", "dwcookie", "c=1");
		Emulator.load(Emulator.url("dl.pgs"));
		byte[] saved = null;
		// The download runs in the background; the record store does not exist until it finishes,
		// so it is polled for up to 100 × 50 ms.
		for (int i = 0; i < 100 && saved == null; i++) {
			Thread.sleep(50);
			try {
				saved = record("saved.bin");
			} catch (Exception notYet) {
			}
		}
		assertArrayEquals(file, saved);
		assertTrue(Emulator.server.log.contains("POST /file.bin a=1"));
		// no type, an empty address, or the cookie before the address: nothing starts
		int before = Emulator.server.log.size();
		serve("dl2.pgs", null, "dwurl", Emulator.url("file.bin"), "dwcookie", "c");
		serve("dl3.pgs", null, "download_type", "download_by_ucweb", "dwurl", "", "dwcookie", "c");
		serve("dl4.pgs", null, "download_type", "download_by_ucweb", "dwcookie", "c", "dwurl", Emulator.url("file.bin"));
		Emulator.load(Emulator.url("dl2.pgs"));
		Emulator.load(Emulator.url("dl3.pgs"));
		Emulator.load(Emulator.url("dl4.pgs"));
		Thread.sleep(300);
		assertEquals(before + 3, Emulator.server.log.size());
	}

	@Test
	public void foldAndSiteBarBranches() throws Exception {
		String url = serve("fold.pgs", new Records().cmd(34, 80, "foldstart", 81, "menu").cmd(40, 80, "inside")
				.cmd(34, 80, "foldend", 81, "").cmd(40, 80, "outside").cmd(34, 80, "foldstart", 81, "more:open")
				.cmd(40, 80, "shown"), "show_site_bar", "Site");
		PageView page = Emulator.load(url).page;
		PageView.Item inside = Emulator.find(page, "inside");
		// Per these assertions the value "menu" gives a closed fold and "more:open" an open one,
		// and an item after foldend belongs to no fold.
		assertEquals("menu", inside.fold.text);
		assertTrue(inside.fold.closed);
		assertNull(Emulator.find(page, "outside").fold);
		assertEquals(false, Emulator.find(page, "shown").fold.closed);
		// A non-empty show_site_bar value moves the page top below the navigation bar, and the
		// page's view follows it.
		assertTrue(Browser.pageTop > Browser.navBarHeight);
		assertEquals(Browser.pageTop, page.viewTop);
		assertEquals(page, WebClient.browser.currentPage());
		assertTrue(WebClient.browser.navigationBar.indexOf(page) >= 0);
		// an empty value hides the bar and leaves the view as it was
		page = Emulator.load(serve("nobar.pgs", null, "show_site_bar", "")).page;
		// pageTop is static, so the empty value here must also restore the change made by the
		// first page.
		assertEquals(Browser.navBarHeight, Browser.pageTop);
		assertEquals(Browser.navBarHeight, page.viewTop);
	}
}
