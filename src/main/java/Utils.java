import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Small helpers for strings, bytes, fonts, images and nodes.
 */
public final class Utils {
	private Utils() {
	}

	public static boolean hasText(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean isUnset(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean hasFlag(int value, int mask) {
		return (value & mask) != 0;
	}

	/**
	 * UTF-8 bytes of a string; null gives null.
	 */
	public static byte[] toBytes(String s) {
		if (s == null)
			return null;
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException _ex) {
			return s.getBytes();
		}
	}

	/**
	 * The string of UTF-8 bytes; null gives null.
	 */
	public static String toStr(byte[] b) {
		if (b == null)
			return null;
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException _ex) {
			return new String(b);
		}
	}

	public static char[] toChars(byte[] b) {
		return b == null ? null : toStr(b).toCharArray();
	}

	/**
	 * Splits at each separator; empty pieces are kept.
	 */
	public static String[] split(String s, String sep) {
		Vector parts = new Vector();
		int from = 0;
		int pos;
		while ((pos = s.indexOf(sep, from)) != -1) {
			parts.addElement(s.substring(from, pos));
			from = pos + sep.length();
		}
		parts.addElement(s.substring(from));
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		if (a == null || b == null || a.length != b.length)
			return a == b;
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	/**
	 * Big-endian short at off.
	 */
	public static void writeShort(byte[] buf, int off, int v) {
		buf[off] = (byte) (v >> 8);
		buf[off + 1] = (byte) v;
	}

	/**
	 * Reads len bytes in pieces of at most piece bytes.
	 */
	public static byte[] readBytes(DataInputStream in, int len, int piece) throws IOException {
		byte[] out = new byte[len];
		int off = 0;
		while (off < len) {
			int n = in.read(out, off, Math.min(piece, len - off));
			if (n < 0)
				throw new IOException();
			off += n;
		}
		return out;
	}

	/**
	 * Everything that is left in a stream.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] piece = new byte[4096];
		int n;
		while ((n = in.read(piece, 0, piece.length)) > 0)
			all.write(piece, 0, n);
		return all.toByteArray();
	}

	/**
	 * An unsigned 16-bit length, then that many bytes.
	 */
	public static byte[] readLengthPrefixed(DataInputStream in) throws IOException {
		byte[] out = new byte[in.readUnsignedShort()];
		in.readFully(out);
		return out;
	}

	public static Image decodeImage(byte[] data, int len) {
		return Image.createImage(data, 0, len);
	}

	/**
	 * Style bits: 1 bold, 2 italic, 4 underlined; the extra bit adds bold.
	 */
	public static byte mergeStyle(byte style, int extra) {
		return (byte) ((style & 7) | (extra != 0 ? 1 : 0));
	}

	public static Font fontOf(int style) {
		int face = ((style & 1) != 0 ? Font.STYLE_BOLD : 0) | ((style & 2) != 0 ? Font.STYLE_ITALIC : 0)
				| ((style & 4) != 0 ? Font.STYLE_UNDERLINED : 0);
		return Font.getFont(Font.FACE_SYSTEM, face, Font.SIZE_MEDIUM);
	}

	public static int measure(byte style, char[] chars) {
		return chars == null ? 0 : fontOf(style).charsWidth(chars, 0, chars.length);
	}

	public static int lineHeight(byte style) {
		return fontOf(style).getHeight();
	}

	/**
	 * The URL up to and including the last slash of its path.
	 */
	public static String baseOf(String url) {
		if (url == null)
			return null;
		int q = url.indexOf('?');
		String path = q == -1 ? url : url.substring(0, q);
		int slash = path.lastIndexOf('/');
		return slash < path.indexOf("//") + 2 ? path + "/" : path.substring(0, slash + 1);
	}

	/**
	 * Unlinks a node tree so that its parts can be collected; null is allowed.
	 */
	public static void freeNode(DataNode node) {
		while (node != null) {
			if (node.value instanceof Object[]) {
				Object[] children = (Object[]) node.value;
				for (int i = 0; i < children.length; i++)
					if (children[i] instanceof DataNode)
						freeNode((DataNode) children[i]);
			}
			DataNode next = node.next;
			node.next = null;
			node = next;
		}
	}

	/**
	 * Clears a storage entry that is removed from the storage.
	 */
	public static void recycle(DataNode node) {
		for (DataNode n = node; n != null; n = n.next) {
			n.value = null;
			n.args = null;
			n.tag = 0;
		}
	}

	/**
	 * Hands a large buffer that is no longer kept in full back to the collector.
	 */
	public static void freeBytes(byte[] data) {
		if (data.length > 4096)
			System.gc();
	}
}
