/*
 * Builds record streams with the Records helper and checks the PageView that PageLoader makes of
 * them. Some tests run a full emulated load served by the test server; others use read, which
 * calls readStream directly on a loader. The tests cover layout commands for each item kind, and
 * resources in plain, chunked and skipped records. They also cover an image reused across loads, a
 * stream cut short, block-size chunking, and the rules for link descriptors and default colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StreamTest {
	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start();
	}

	/** The page that readStream builds from r, as RequestTask joins it. */
	static PageView read(Records r) throws Exception {
		// The task has no browser, and the page is returned with whatever readStream built, even
		// when a chunk was refused.
		PageView page = new PageView("http://h/p", null);
		PageLoader loader = Emulator.loader(page, r.toByteArray());
		loader.request = new RequestTask(null, "http://h/p");
		loader.readStream();
		return page;
	}

	/** The layout record's commands up to the end command. */
	static Records layout(Records r) throws Exception {
		// Command 33 carries next.html with id 5, which the 12 below points at through its own
		// 100, 5; the three 2 commands name ids 7, 8 and 9, served later as resources, and 35
		// names pic.png with id 20.
		return r.cmd(32, 60, Records.box(200, 300), 62, 0xeeeeee)
				.cmd(1, 60, Records.box(2, 4), 61, Records.box(50, 12), 62, 0xff0000, 81, "red text")
				.cmd(33, 80, "next.html", 100, 5)
				.cmd(12, 60, Records.box(2, 20), 81, "linked", 100, 5)
				.cmd(2, 60, Records.box(2, 40), 61, Records.box(20, 10), 100, 7, 101, -1, 63, 60, 64, 9, 65, 1)
				.cmd(2, 60, Records.box(30, 40), 61, Records.box(20, 10), 100, 8, 101, -1)
				.cmd(2, 60, Records.box(60, 40), 61, Records.box(20, 10), 100, 9, 101, -1)
				.cmd(7, 60, Records.box(2, 60), 61, Records.box(80, 14), 100, 11, 80, "typed")
				.cmd(37, 80, "hint", 81, "hint.html")
				.cmd(4, 60, Records.box(2, 80), 61, Records.box(12, 12), 20, 5, 100, 12, 80, "on", 21, 1)
				.cmd(4, 60, Records.box(20, 80), 61, Records.box(12, 12), 20, 4, 100, 13, 80, "r")
				.cmd(4, 60, Records.box(40, 80), 61, Records.box(60, 14), 20, 1, 100, 14, 80, "field")
				.cmd(5, 60, Records.box(2, 100), 61, Records.box(60, 14), 20, 3, 100, 15, 80, "choice", 102, 1)
				.cmd(6, 60, Records.box(70, 100), 61, Records.box(60, 14), 100, 16, 80, "combo")
				.cmd(13, 60, Records.box(2, 120), 61, Records.box(60, 14), 100, 1, 80, "cell")
				.cmd(14, 60, Records.box(2, 140), 61, Records.box(100, 14), 100, 2, 21, 0x44)
				.cmd(35, 100, 20, 80, "pic.png", 81, "alt")
				.cmd(36, 80, "caption", 100, 20)
				.cmd(39, 80, "")
				.cmd(40, 60, Records.box(2, 160), 80, "plain")
				.cmd(112);
	}

	@Test
	public void readStreamBuildsThePage() throws Exception {
		byte[] png = Emulator.png(20, 10);
		Emulator.serve("pic.png", png);
		// Resources 7, 8 and 9 arrive three ways: a plain resource record, a chunk inside a 40001
		// record, and a record after a zero-size 40004 head that follows an unknown 4711 head
		// whose three bytes must be skipped. The first head's "media:xhtml" goes with docType 3.
		Records r = layout(new Records().head(20012, 1024, "media:xhtml").raw(new byte[4]))
				.resource("7", png).resource("ext:favicon", png)
				.head(40001, 4096, "").raw(Records.chunk(new Records().resource("8", png).end().toByteArray()))
				.head(4711, 3, "unknown").raw(new byte[3])
				.head(40004, 0, "").resource("9", png).end().end();
		Emulator.serve("page.pgs", r.toByteArray());
		RequestTask task = Emulator.load(Emulator.url("page.pgs"));
		PageView page = task.page;
		// valid is true here; the cut stream test shows it false.
		assertTrue(task.valid);
		assertEquals(3, page.docType);
		PageView.Item red = Emulator.find(page, "red text");
		assertEquals(0xff0000, red.color);
		// y is 4, the second value of the box under key 60.
		assertEquals(4, red.y);
		assertEquals(Emulator.url("next.html"), PageView.linkUrl(Emulator.find(page, "linked").link));
		for (int i = 0; i < 3; i++)
			assertNotNull(page.resources.getImage(Emulator.kind(page, PageView.IMAGE, i).res, null));
		assertNotNull(page.resources.getImage(page.faviconId, null));
		assertEquals("typed", Emulator.kind(page, PageView.INPUT, 0).value);
		assertEquals("hint", Emulator.kind(page, PageView.LINK, 0).text);
		assertTrue(Emulator.kind(page, PageView.CHECK, 0).checked);
		assertEquals("field", Emulator.kind(page, PageView.FIELD, 0).value);
		assertEquals("choice", Emulator.kind(page, PageView.SELECT, 0).value);
		assertEquals("combo", Emulator.kind(page, PageView.COMBO, 0).value);
		assertEquals("cell", Emulator.kind(page, PageView.CELL, 0).text);
		assertEquals(0x44, Emulator.kind(page, PageView.FOLD, 0).bg);
		assertEquals("caption", Emulator.kind(page, PageView.CAPTION, 0).text);
		assertEquals("plain", Emulator.find(page, "plain").text);
		// The fourth image is the one command 35 named, pic.png, fetched from the server.
		assertNotNull(page.resources.getImage(Emulator.kind(page, PageView.IMAGE, 3).res, null));
	}

	@Test
	public void cachedImageFillsAnImageWithoutData() throws Exception {
		// The first stream sends the image data as resource 1 with 63, 60 and 64, 77; the second
		// sends no resource and 63, 0 but the same 64, 77, so its image comes from what the first
		// load kept.
		Records first = new Records().head(20012, 1024, "").raw(new byte[4])
				.cmd(2, 61, Records.box(20, 10), 100, 1, 101, -1, 63, 60, 64, 77, 65, 1).cmd(112)
				.resource("1", Emulator.png(20, 10)).end();
		Emulator.serve("cache1.pgs", first.toByteArray());
		Emulator.load(Emulator.url("cache1.pgs"));
		Records second = new Records().head(20012, 1024, "").raw(new byte[4])
				.cmd(2, 61, Records.box(20, 10), 100, 1, 101, -1, 63, 0, 64, 77, 65, 1).cmd(112).end();
		Emulator.serve("cache2.pgs", second.toByteArray());
		PageView page = Emulator.load(Emulator.url("cache2.pgs")).page;
		assertNotNull(page.resources.getImage(Emulator.kind(page, PageView.IMAGE, 0).res, null));
	}

	@Test
	public void cutStreamKeepsWhatWasBuilt() throws Exception {
		byte[] whole = new Records().head(20012, 1024, "").raw(new byte[4]).cmd(40, 80, "kept")
				.cmd(40, 80, "cut off here").toByteArray();
		// Dropping the last five bytes ends the stream inside the second command.
		byte[] cut = new byte[whole.length - 5];
		System.arraycopy(whole, 0, cut, 0, cut.length);
		Emulator.serve("cut.pgs", cut);
		RequestTask task = Emulator.load(Emulator.url("cut.pgs"));
		// The first command's line survives while the task is marked not valid.
		assertEquals("kept|null\n", Emulator.text(task.page));
		assertFalse(task.valid);
	}

	@Test
	public void chunkedLayoutReadsBlockSizeChunks() throws Exception {
		byte[] cmds = new Records().cmd(40, 80, "first chunk").cmd(40, 80, "second").cmd(112).toByteArray();
		// Splits the commands at byte 10 into two chunks; the block size is the second, larger
		// part, so both chunks fit.
		int half = 10;
		byte[] a = new byte[half], b = new byte[cmds.length - half];
		System.arraycopy(cmds, 0, a, 0, half);
		System.arraycopy(cmds, half, b, 0, b.length);
		Records r = new Records().head(20008, cmds.length - half, "").raw(new byte[4]).raw(Records.chunk(a))
				.raw(Records.chunk(b)).end();
		PageView page = read(r);
		assertEquals("first chunk|null\nsecond|null\n", Emulator.text(page));
		assertTrue(page.hasFlag(2));
		// a chunk larger than blockSize is refused
		r = new Records().head(20008, 4, "").raw(new byte[4]).raw(Records.chunk(cmds)).end();
		assertEquals(0, read(r).lines.size());
	}

	/**
	 * Two 33s share id 3, so "by id" gets the later b.html, while the id-less "latest" gets
	 * c.html, the last 33 read. The slot 62 + 10 and the int array are read and dropped without
	 * shifting the commands after them.
	 */
	@Test
	public void commandRules() throws Exception {
		// presence: a 12 without colour takes the default, a slot beyond the arrays and an int
		// array are read and dropped; the latest descriptor with an id wins, 0 is the latest 33
		Records r = new Records().head(20012, 1024, "").raw(new byte[4])
				.cmd(33, 80, "a.html", 100, 3).cmd(33, 80, "b.html", 100, 3).cmd(33, 80, "c.html")
				.cmd(12, 81, "by id", 100, 3, 109, 1, 0, new int[] { 1, 2 }, 62 + 10, 5)
				.cmd(40, 80, "between")
				.cmd(12, 81, "latest", 62, 0x123456)
				.cmd(1, 81, "plain one").cmd(112).end();
		PageView page = read(r);
		PageView.Item byId = Emulator.find(page, "by id");
		assertEquals("http://h/b.html", PageView.linkUrl(byId.link));
		// A 12 without 62 takes Globals.fallbackCodes[142], while a 1 without it keeps colour 0
		// and has no link.
		assertEquals(Globals.fallbackCodes[142], byId.color);
		assertEquals("http://h/c.html", PageView.linkUrl(Emulator.find(page, "latest").link));
		assertEquals(0x123456, Emulator.find(page, "latest").color);
		assertNull(Emulator.find(page, "plain one").link);
		assertEquals(0, Emulator.find(page, "plain one").color);
	}
}
