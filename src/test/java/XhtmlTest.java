/*
 * Loads XHTML and HTML pages through the emulator and checks the page model. The cases are GBK
 * text, links, images and form controls, and a meta refresh that loads another page. Others cover
 * an unknown encoding, a document with no element, which resources renderDocument keeps, and
 * WmlTokenizer's tokens on loose markup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class XhtmlTest {
	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start();
	}

	@Test
	public void gbkPageShowsTextLinkImageAndForm() throws Exception {
		Emulator.serve("pic.png", Emulator.png(20, 10));
		// The XML declaration names GBK and the bytes are GBK-encoded, so the title and text read
		// back only if the declared encoding is used.
		Emulator.serve("gbk.xhtml", ("<?xml version=\"1.0\" encoding=\"GBK\"?>\n<html><head><title>\u6807\u9898</title></head>"
				+ "<body><p>\u4f60\u597d &amp; hi</p><p><a href=\"second.html\">\u94fe\u63a5</a></p>"
				+ "<img src=\"pic.png\" alt=\"pic\" width=\"20\" height=\"10\"/><form><input type=\"text\" name=\"q\" value=\"abc\"/>"
				+ "<input type=\"checkbox\" name=\"c\" checked=\"checked\"/><select name=\"s\"><option>one</option>"
				+ "<option selected=\"selected\">two</option></select></form></body></html>").getBytes("GBK"));
		PageView page = Emulator.load(Emulator.url("gbk.xhtml")).page;
		String text = Emulator.text(page);
		assertEquals("\u6807\u9898", page.title);
		// &amp; is shown as &, and the select shows its selected option "two".
		assertTrue(text, text.contains("\u4f60\u597d & hi") && text.contains("abc") && text.contains("two"));
		assertEquals(Emulator.url("second.html"), PageView.linkUrl(Emulator.find(page, "\u94fe\u63a5").link));
		PageView.Item image = Emulator.kind(page, PageView.IMAGE, 0);
		// The width 20 comes from the PNG decoded from pic.png.
		assertEquals(20, page.resources.getImage(image.res, null).getWidth());
		assertTrue(Emulator.kind(page, PageView.CHECK, 0).checked);
	}

	@Test
	public void metaRefreshLoadsTheNamedPage() throws Exception {
		Emulator.serve("refresh.html", "<html><head><meta http-equiv=\"refresh\" content=\"0; url=index.html\"/></head><body>wait</body></html>".getBytes());
		// Run on the calling thread, the task follows the zero-second refresh before returning.
		RequestTask task = new RequestTask(WebClient.browser, Emulator.url("refresh.html"));
		int before = Emulator.server.log.size();
		task.run();
		assertEquals(Emulator.url("index.html"), task.page.url);
		assertEquals(Emulator.url("refresh.html"), task.previousUrl);
		// One request for refresh.html and one for index.html.
		assertEquals(2, Emulator.server.log.size() - before);
	}

	@Test
	public void unknownEncodingAndNoElement() throws Exception {
		Emulator.serve("enc.html", "<?xml version=\"1.0\" encoding=\"x-no-such\"?><html><body>x</body></html>".getBytes());
		Emulator.load(Emulator.url("enc.html"));
		// The status text is a private Browser field, read by reflection.
		java.lang.reflect.Field status = Browser.class.getDeclaredField("status");
		status.setAccessible(true);
		assertEquals("Page encoding not supported", status.get(WebClient.browser));
		PageView page = new PageView("http://h/a.html", null);
		// With no element in the input, loadWithMode returns -1.
		assertEquals(-1, Emulator.loader(page, "just text <!-- and a comment -->".getBytes()).loadWithMode(0));
	}

	@Test
	public void renderDocumentStoresOnlyDecodableResources() throws Exception {
		PageView page = new PageView("http://h/a.html", null);
		// good is a decodable 4x4 PNG, chained to bad, whose three bytes are not an image;
		// renderDocument returns 1 here.
		DataNode good = resource("good.png", Emulator.png(4, 4));
		good.next = resource("bad.png", new byte[] { 1, 2, 3 });
		assertEquals(1, Emulator.loader(page, "<html><body><p>x</p></body></html>".getBytes()).renderDocument(good, null));
		// named is a private Hashtable of ResourceTable, keyed by resource name, read by
		// reflection.
		java.lang.reflect.Field f = ResourceTable.class.getDeclaredField("named");
		f.setAccessible(true);
		Hashtable named = (Hashtable) f.get(page.resources);
		assertNotNull(named.get("good.png"));
		assertNull(named.get("bad.png"));
	}

	/**
	 * Child fields 1 and 2 get the name and the bytes; fields 3 and 4 are left empty.
	 */
	private static DataNode resource(String name, byte[] data) {
		DataNode node = new DataNode(1, false, new DataNode[] { new DataNode(1, 12, false), new DataNode(2, 13, false),
				new DataNode(3, 1, false), new DataNode(4, 1, false) });
		((DataNode) ((Object[]) node.value)[0]).value = name;
		((DataNode) ((Object[]) node.value)[1]).value = data;
		return node;
	}

	@Test
	public void tokenizerAndWalkErrorPaths() throws Exception {
		WmlTokenizer t = new WmlTokenizer(0);
		// The input has an unquoted attribute, an unknown entity, a numeric entity and an unclosed
		// b element.
		t.open(new java.io.ByteArrayInputStream("<p class=big>a &bogus; &#65;<b>bold".getBytes()), null);
		t.seek(0);
		t.advance();
		// At the p tag, the unquoted class value reads as "big".
		assertEquals(2, t.nextToken());
		assertEquals("big", t.attr("class"));
		t.advance();
		// &bogus; stays as written and &#65; becomes A.
		assertEquals("a &bogus; A", t.text());
		t.advance();
		// Two advances pass the b tag and reach its text.
		t.advance();
		assertEquals("bold", t.text());
		t.advance();
		// At the end of input nextToken gives 1.
		assertEquals(1, t.nextToken());
		// an unclosed tag and a stray '<' are rendered as far as they go
		PageView page = new PageView("http://h/a.html", null);
		Emulator.loader(page, "<html><body><p>one < two<b>three".getBytes()).loadWithMode(1);
		// The stray '<' stays in the text, and the unclosed b's text follows on the next line.
		assertTrue(Emulator.text(page), Emulator.text(page).contains("one < two|null\nthree"));
		// the XML declaration's encoding changes the decoding of the rest
		page = new PageView("http://h/a.html", null);
		// The é is one ISO-8859-1 byte, which decodes to é under the declared encoding.
		Emulator.loader(page, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><html><body>caf\u00e9</body></html>"
				.getBytes("ISO-8859-1")).loadDocument();
		assertTrue(Emulator.text(page), Emulator.text(page).contains("caf\u00e9"));
	}
}
