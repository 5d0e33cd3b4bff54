/*
 * Exercises PageLoader's field codec and the session and bundle records built on it, against the
 * emulated browser started once for the class. Helpers build DataNode templates, fill their
 * children by index, and encode or decode them through DataOutputStream and DataInputStream. This
 * lets each test round-trip a tree or hand-craft bytes. Session and bundle records are built as a
 * four-byte header, twelve zero bytes and an encoded tree, then served over HTTP or fed to a
 * loader. The session test sets static Browser and UiCommands fields and clears them at the end,
 * so they do not carry into other tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {
	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start();
	}

	/**
	 * Index i is a position in the node's child array, not a field number; template puts field 14
	 * at index 12, for example.
	 */
	static DataNode child(DataNode node, int i) {
		return PageLoader.getChild(node, i);
	}

	/**
	 * A null value leaves that child untouched, which lets a caller skip a position, such as the
	 * nested message node, while still setting the ones after it. Returns the same node so calls
	 * can be chained.
	 */
	static DataNode fill(DataNode node, Object... values) {
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				child(node, i).value = values[i];
		return node;
	}

	/**
	 * codecEdgeCases counts these bytes as one tag byte plus the value's varint, so nothing else
	 * is written around the fields.
	 */
	static byte[] encode(DataNode node) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PageLoader.writeFields(new DataOutputStream(out), node);
		return out.toByteArray();
	}

	/**
	 * Decodes into the given template in place and returns it, so the values land on the
	 * template's own children.
	 */
	static DataNode decode(byte[] data, DataNode template) throws IOException {
		PageLoader.readFields(new DataInputStream(new ByteArrayInputStream(data)), template);
		return template;
	}

	/** A template of every type, a repeated int and a nested message; extra adds field 15. */
	static DataNode template(boolean extra) {
		// Indices 0 to 9 are fields 1 to 10 with the listed types, index 10 is the repeated field
		// 11, index 11 a nested message as field 12 and index 12 field 14. With extra, index 13
		// holds field number 13, which the other template lacks and so must skip when decoding.
		DataNode[] f = new DataNode[extra ? 14 : 13];
		int[] types = { 1, 2, 3, 4, 5, 9, 10, 11, 12, 13 };
		for (int i = 0; i < types.length; i++)
			f[i] = new DataNode(i + 1, types[i], false);
		f[10] = new DataNode(11, 1, true);
		// The nested message has one child, field 1, which fieldCodecRoundTrip fills with
		// "nested".
		f[11] = new DataNode(12, false, new DataNode[] { new DataNode(1, 12, false) });
		f[12] = new DataNode(14, 12, false);
		if (extra)
			f[13] = new DataNode(13, 5, false);
		return new DataNode(0, false, f);
	}

	/**
	 * The first item is the root's own child 0; each later item is child 0 of a fresh
	 * resListFormat tree, chained through next, so the root reaches every item. Item i gets key
	 * "key" + i, the given value and 5.
	 */
	static DataNode list(String... items) {
		DataNode root = UiCommands.resListFormat();
		DataNode last = null;
		for (int i = 0; i < items.length; i++) {
			DataNode item = i == 0 ? child(root, 0) : child(UiCommands.resListFormat(), 0);
			fill(item, "key" + i, items[i], Integer.valueOf(5));
			if (last != null)
				last.next = item;
			last = item;
		}
		return root;
	}

	@Test
	public void fieldCodecRoundTrip() throws Exception {
		// Encodes with the extra field 13 and decodes with the template that lacks it, so the
		// unknown field must be skipped while field 14's "after" still reads back.
		DataNode out = template(true);
		// Null at index 11 keeps the nested message node, filled on the next line; 300 needs two
		// varint bytes and the string has non-ASCII characters, so both multibyte paths are
		// exercised.
		fill(out, -7, 300, -2, 0x01020304, -1, Long.valueOf(-5L), Long.MAX_VALUE, Boolean.TRUE, "\u00e9t\u00e9",
				new byte[] { 9, 8 }, 1, null, "after", 99);
		fill(child(out, 11), "nested");
		// Further values of repeated field 11 are separate nodes with the same field number and
		// type, chained from the first through next; decoding rebuilds the chain 1, 2, 3.
		DataNode second = new DataNode(11, 1, true), third = new DataNode(11, 1, true);
		second.value = 2;
		third.value = 3;
		child(out, 10).next = second;
		second.next = third;
		DataNode in = decode(encode(out), template(false));
		Object[] expected = { -7, 300, -2, 0x01020304, -1, -5L, Long.MAX_VALUE, true, "\u00e9t\u00e9" };
		for (int i = 0; i < expected.length; i++)
			assertEquals("field " + i, expected[i], child(in, i).value);
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) child(in, 9).value);
		assertEquals(1, child(in, 10).value);
		assertEquals(2, child(in, 10).next.value);
		assertEquals(3, child(in, 10).next.next.value);
		assertEquals("nested", child(child(in, 11), 0).value);
		assertEquals("after", child(in, 12).value);
	}

	@Test
	public void codecEdgeCases() throws Exception {
		// a negative int is a 5-byte varint; 2^28 needs 5 bytes too
		DataNode t = template1();
		// Field 1's tag byte is 1 << 3 | 0 = 8, so -1 takes 1 + 5 = 6 bytes; 1 << 28 has 29
		// significant bits, one more than four 7-bit groups hold, so it also needs five.
		child(t, 0).value = -1;
		assertEquals(6, encode(t).length);
		child(t, 0).value = 1 << 28;
		byte[] five = encode(t);
		assertEquals(6, five.length);
		assertEquals(1 << 28, child(decode(five, template1()), 0).value);
		// a 10-byte negative varint from another writer stays aligned
		byte[] ten = { 8, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 16, 5 };
		DataNode two = new DataNode(0, false, new DataNode[] { new DataNode(1, 2, false), new DataNode(2, 2, false) });
		decode(ten, two);
		assertEquals(-1, child(two, 0).value);
		assertEquals(5, child(two, 1).value);
		// a varint of type 6 is consumed though no value is kept
		child(two, 0).type = 6;
		// Bytes 8, 5 are field 1 with value 5, and 16, 7 are field 2 with value 7.
		assertEquals(7, child(decode(new byte[] { 8, 5, 16, 7 }, two), 1).value);
		// a message cut after a whole field keeps that field
		DataNode cut = template(false);
		fill(cut, 1, 2);
		byte[] data = encode(cut);
		// The first two bytes hold field 1's tag and its one-byte value, so field 2 is cut off
		// entirely.
		DataNode partial = decode(java.util.Arrays.copyOf(data, 2), template(false));
		assertEquals(1, child(partial, 0).value);
		assertNull(child(partial, 1).value);
		// a wire type that cannot be skipped fails the read
		try {
			// Tag 20 << 3 | 3 names field 20, which the template lacks, with wire type 3.
			decode(new byte[] { (byte) (20 << 3 | 3), 0 }, template(false));
			fail();
		} catch (IOException expected) {
		}
	}

	static DataNode template1() {
		return new DataNode(0, false, new DataNode[] { new DataNode(1, 2, false) });
	}

	/**
	 * Fills child 0 of a fresh session tree with key, value, 100, two zeros and the reference
	 * flag, leaves index 6 untouched, and puts the data bytes at index 7 when data is given.
	 */
	static DataNode entry(String key, String value, String data, int reference) {
		return fill(child(UiCommands.newSessionTree(), 0), key, value, 100, 0, 0, reference, null,
				data == null ? null : data.getBytes());
	}

	@Test
	public void sessionRecordSetsUpTheSession() throws Exception {
		// The cache is seeded with a one-byte "old" entry, an lp_dialog entry with tag -1 and an
		// iu_url_input entry, so the asserts can see how loading the session removes, chains or
		// keeps each one.
		Browser browser = WebClient.browser;
		Hashtable storage = browser.getCache();
		DataNode old = new DataNode();
		old.value = new byte[] { 1 };
		storage.put("old", old);
		DataNode dialog = new DataNode();
		dialog.value = "first".getBytes();
		dialog.tag = -1;
		storage.put("lp_dialog", dialog);
		DataNode input = new DataNode();
		input.key = "iu_url_input";
		storage.put("iu_url_input", input);
		DataNode root = UiCommands.newSessionTree();
		// A value of "00000000" without data removes the stored entry; the others bring new dialog
		// data, typed input, an entry with reference 1, and a res-list whose encoded items are set
		// below.
		DataNode[] entries = { entry("old", "00000000", null, 0), entry("lp_dialog", "second", "second dialog", 0),
				entry("iu_url_input", "u", "typed", 0), entry("ref", "r", "data..", 1),
				entry("reslist", "", null, 0) };
		child(entries[4], 7).value = encode(list("http://res/one", "two"));
		((Object[]) root.value)[0] = entries[0];
		// Entries are chained through next from the root's first child, the same shape list
		// builds.
		for (int i = 1; i < entries.length; i++)
			entries[i - 1].next = entries[i];
		// Index 0 stays null so the chain set above is kept; the rest set the title, the test
		// server's loopback host and port, the path "/gw" later loads go through, and the values
		// read back as uaHost and uaType.
		fill(root, null, "Session title", "127.0.0.1:" + Emulator.server.port(), "/gw", "ua.host", "/ua", 3);
		fill(child(root, 7), "Label", 4, 0xffffff);
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		// Four header bytes and twelve zero bytes come before the encoded tree; bundle uses the
		// same layout with a 'b' header.
		record.write(new byte[] { '\\', 0, 0, (byte) 200 });
		record.write(new byte[12]);
		record.write(encode(root));
		Emulator.serve("session.pgr", record.toByteArray());
		try {
			Emulator.load(Emulator.url("session.pgr"));
			assertFalse(storage.containsKey("old"));
			// The new data is chained after the stored dialog node instead of replacing it.
			assertEquals("second dialog", new String((byte[]) ((DataNode) storage.get("lp_dialog")).next.value));
			assertEquals(storage.get("iu_url_input"), browser.getUiCommands().findEntry("iu_url_input"));
			assertEquals(-1, input.tag);
			// The entry with reference 1 is stored with wireType 2.
			assertEquals(2, ((DataNode) storage.get("ref")).wireType);
			assertEquals("Session title", browser.getUiCommands().title);
			assertEquals("ua.host", UiCommands.uaHost);
			assertEquals(3, UiCommands.uaType);
			assertEquals("Label", child(UiCommands.cachedRoot, 0).value);
			assertEquals("res/one", ((DataNode) storage.get("key0")).args[0]);
			assertTrue(browser.getUiCommands().isCached("two"));
			// With the session set, a plain page load asks /gw with the page URL encoded in its
			// url parameter, which PageServer maps back to the file.
			Emulator.load(Emulator.url("index.html"));
			assertTrue(Emulator.server.log.toString(), Emulator.server.log.get(Emulator.server.log.size() - 1)
					.startsWith("GET /gw?url=http%3A%2F%2F127.0.0.1%3A"));
		} finally {
			// Clears the statics the session set, so they do not carry into other tests.
			Browser.serverHost = Browser.serverPath = UiCommands.uaHost = null;
		}
	}

	/**
	 * Each triple is name, key and data; entry i gets i, 1, the name, the key and the data's
	 * bytes. Entries are chained like list and written after a 'b' header and twelve zero bytes.
	 */
	static byte[] bundle(String... entries) throws IOException {
		DataNode root = ResourceCache.getInstance().createTree();
		DataNode last = null;
		for (int i = 0; i < entries.length; i += 3) {
			DataNode e = i == 0 ? child(root, 0) : child(ResourceCache.getInstance().createTree(), 0);
			fill(e, i, 1, entries[i], entries[i + 1], entries[i + 2].getBytes());
			if (last != null)
				last.next = e;
			last = e;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'b', 0, 0, 0 });
		out.write(new byte[12]);
		out.write(encode(root));
		return out.toByteArray();
	}

	@Test
	public void bundleEntriesResolveStorageEntries() throws Exception {
		// The encoded list is carried as an ISO-8859-1 string so bundle can take it as an entry's
		// data.
		String listData = new String(encode(list("http://in/bundle")), "ISO-8859-1");
		PageView page = new PageView("http://h/p", null);
		// Only k1's entry, named "Page", lands in the resource cache; "other" and the lowercase
		// "page" with empty data do not.
		PageLoader loader = Emulator.loader(page, bundle("Page", "k1", listData, "other", "k2", "xx", "page", "k3", ""));
		loader.readPageRecord();
		assertNotNull(ResourceCache.getInstance().find("k1"));
		assertNull(ResourceCache.getInstance().find("k2"));
		assertNull(ResourceCache.getInstance().find("k3"));
		// A fresh table holds a one-byte stub with tag -1 for k1; findEntries must resolve it
		// through the cached bundle entry.
		Hashtable storage = new Hashtable();
		DataNode empty = new DataNode();
		empty.value = new byte[1];
		empty.tag = -1;
		storage.put("k1", empty);
		// a 1-byte entry goes on to the bundle's data, with a browser and without one
		for (Browser browser : new Browser[] { WebClient.browser, null }) {
			Vector found = PageLoader.findEntries(storage, "k1", UiCommands.resListFormat(), browser);
			assertEquals("http://in/bundle", child(child((DataNode) found.elementAt(0), 0), 1).value);
		}
		storage.put("k2", empty);
		// k2 also has a stub but no cached bundle entry, so nothing is found.
		assertNull(PageLoader.findEntries(storage, "k2", UiCommands.resListFormat()));
	}

	@Test
	public void findEntriesDecodesChainsAndChunkedEntries() throws Exception {
		DataNode first = new DataNode(), second = new DataNode();
		first.tag = second.tag = -1;
		// first holds an encoded list directly; second holds the same kind of data wrapped by
		// Records.chunk and followed by extra bytes, with copied set and wireType 2.
		first.value = encode(list("a"));
		ByteArrayOutputStream chunked = new ByteArrayOutputStream();
		chunked.write(Records.chunk(encode(list("b"))));
		chunked.write(new byte[] { 0, 0, 0, 0, 7, 7 });
		second.value = chunked.toByteArray();
		second.copied = true;
		second.wireType = 2;
		first.next = second;
		Hashtable storage = new Hashtable();
		storage.put("k", first);
		// Both entries have tag -1, so the chain yields one tree each.
		Vector trees = PageLoader.findEntries(storage, "k", UiCommands.resListFormat());
		assertEquals(2, trees.size());
		assertEquals("a", child(child((DataNode) trees.elementAt(0), 0), 1).value);
		// a further tree is a copy whose repeated field was not marked copied: its values follow
		assertEquals("b", child(child((DataNode) trees.elementAt(1), 0).next, 1).value);
		// an entry that is not complete ends the search
		second.tag = 0;
		assertNull(PageLoader.findEntries(storage, "k", UiCommands.resListFormat()));
	}
}
