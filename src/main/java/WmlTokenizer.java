/*
 * Splits a WML or HTML document, read wholly into memory, into tokens on demand. open decodes the
 * bytes; each advance moves pos past one token and leaves its type, tag name, attributes or text
 * for the getters until the next advance. A self-closing start tag sets pendingEnd, so the
 * following advance yields a matching end tag without reading input. setEncoding re-decodes the
 * unread rest of the document, and seek moves the position while clearing the pending state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A pull tokenizer for WML and HTML. Token types: 1 end of document, 2 start tag, 3 end tag, 4 text,
 * 9 comment, 10 DOCTYPE, 998 XML declaration. Mode 1 is strict WML: a stray '&lt;' stops it; mode 0
 * is lenient HTML.
 */
public final class WmlTokenizer {
	/** The encoding that was given or declared; null while the document has named none. */
	public String encoding = null;
	private final int mode;
	/**
	 * raw is kept so setEncoding can re-decode from a byte offset, and charset is the encoding doc
	 * is currently decoded in.
	 */
	private byte[] raw = null;
	private String charset = null;
	private String doc = null;
	private int pos = 0;
	private int token = 0;
	private String name = null;
	private String content = null;
	/**
	 * Flat name, value pairs, which is why attrCount halves the size and attrName and attrValue
	 * index 2i and 2i+1.
	 */
	private Vector attrs = new Vector();
	private String pendingEnd = null;
	/**
	 * Set only when strict mode meets a stray '<'; isRunnable then stays false.
	 */
	private boolean broken = false;

	public WmlTokenizer(int mode) {
		this.mode = mode;
	}

	/**
	 * Reads the whole document. Without an encoding, a document that declares one is read as
	 * ISO-8859-1 until setEncoding is called; any other as UTF-8.
	 */
	public void open(InputStream in, String enc) throws IOException {
		raw = Utils.readAll(in);
		encoding = enc;
		if (Utils.isUnset(enc)) {
			// The first 200 bytes are sniffed as ISO-8859-1, one char per byte, so the declaration
			// can be found whatever the real encoding. The encoding field keeps the caller's
			// value, possibly null, while charset gets the chosen one.
			String head = new String(raw, 0, Math.min(raw.length, 200), "ISO-8859-1");
			int end = head.indexOf("?>");
			enc = head.startsWith("<?xml") && end != -1 && head.substring(0, end).indexOf("encoding") != -1
					? "ISO-8859-1" : "UTF-8";
		}
		charset = enc;
		doc = new String(raw, enc);
	}

	/**
	 * Decodes the rest of the document, from the current position, in enc.
	 */
	public void setEncoding(InputStream in, String enc) throws UnsupportedEncodingException {
		String head = doc.substring(0, pos);
		// off is the byte length of the already-read prefix in the old charset, so decoding
		// restarts at the byte where tokenizing stopped; with ISO-8859-1 each char counts as one
		// byte.
		int off = head.getBytes(charset).length;
		doc = head + new String(raw, off, raw.length - off, enc);
		charset = enc;
	}

	public void seek(int pos) {
		this.pos = pos;
		// Clearing pendingEnd and token keeps an old self-closing tag from yielding its end tag at
		// the new position and stops the script/style skip, which looks at the previous token.
		pendingEnd = null;
		token = 0;
	}

	public int nextToken() {
		return token;
	}

	public String tagName() {
		return name;
	}

	public int attrCount() {
		return attrs.size() / 2;
	}

	public String attrName(int i) {
		return (String) attrs.elementAt(2 * i);
	}

	public String attrValue(int i) {
		return (String) attrs.elementAt(2 * i + 1);
	}

	/**
	 * The value of an attribute of the current tag, or null.
	 */
	public String attr(String attrName) {
		for (int i = 0; i < attrs.size(); i += 2)
			if (attrName.equalsIgnoreCase((String) attrs.elementAt(i)))
				return (String) attrs.elementAt(i + 1);
		return null;
	}

	/**
	 * The text of a text, comment or DOCTYPE token, entities decoded in text.
	 */
	public String text() {
		return content;
	}

	public boolean isRunnable() {
		return doc != null && !broken;
	}

	public void close() {
		raw = null;
		doc = null;
	}

	/**
	 * Moves to the next token.
	 */
	public void advance() {
		// Cleared on every advance so the getters describe only the current token.
		attrs.removeAllElements();
		content = null;
		if (pendingEnd != null) {
			name = pendingEnd;
			pendingEnd = null;
			token = 3;
			return;
		}
		// prev is a name only when the last token was a start tag; it triggers the raw
		// script/style skip below.
		String prev = token == 2 ? name : null;
		name = null;
		int len = doc.length();
		if (pos >= len) {
			token = 1;
			return;
		}
		// In lenient mode a script or style body is skipped up to its end tag, found
		// case-insensitively, and reported as one text token with empty content. An empty body or
		// a missing end tag falls through to normal tokenizing.
		if (prev != null && mode == 0 && ("script".equals(prev) || "style".equals(prev))) {
			int end = indexOfIgnoreCase("</" + prev, pos);
			if (end > pos) {
				token = 4;
				content = "";
				pos = end;
				return;
			}
		}
		if (doc.charAt(pos) != '<') {
			int end = doc.indexOf('<', pos);
			end = end == -1 ? len : end;
			token = 4;
			content = decode(doc.substring(pos, end));
			pos = end;
			return;
		}
		if (doc.startsWith("<!--", pos)) {
			token = 9;
			content = until("-->", pos + 4);
		} else if (doc.startsWith("<![CDATA[", pos)) {
			token = 4;
			content = until("]]>", pos + 9);
		} else if (doc.regionMatches(true, pos, "<!DOCTYPE", 0, 9)) {
			token = 10;
			content = until(">", pos + 9).trim();
		} else if (doc.startsWith("<?", pos)) {
			int end = doc.indexOf("?>", pos);
			end = end == -1 ? len : end;
			// "<?xml" must be followed by whitespace or a control char, so "<?xml-stylesheet" is
			// reported as a comment (type 9) while the real declaration gets its attributes, such
			// as encoding, read into attrs.
			if (doc.startsWith("<?xml", pos) && pos + 5 < len && doc.charAt(pos + 5) <= ' ') {
				token = 998;
				name = "xml";
				readAttrs(pos + 5, end);
			} else {
				token = 9;
				content = doc.substring(pos + 2, end);
			}
			pos = Math.min(len, end + 2);
		} else {
			boolean isEnd = doc.startsWith("</", pos);
			int start = pos + (isEnd ? 2 : 1);
			int i = start;
			while (i < len && isNameChar(doc.charAt(i)))
				i++;
			// A '<' not followed by a name char either stops strict mode with an exception or, in
			// lenient mode, becomes text up to the next '<': "a < b" yields the text "< b".
			if (i == start) {
				if (mode == 1) {
					broken = true;
					throw new IllegalStateException("stray '<' at " + pos);
				}
				token = 4;
				int end = doc.indexOf('<', pos + 1);
				end = end == -1 ? len : end;
				content = decode(doc.substring(pos, end));
				pos = end;
				return;
			}
			name = doc.substring(start, i).toLowerCase();
			int close = i;
			char quote = 0;
			// Quotes are tracked so that a '>' inside an attribute value does not end the tag: <a
			// title="x>y"> closes at its last '>'.
			while (close < len && (quote != 0 || doc.charAt(close) != '>')) {
				char c = doc.charAt(close);
				if (quote == 0 && (c == '"' || c == '\''))
					quote = c;
				else if (c == quote)
					quote = 0;
				close++;
			}
			token = isEnd ? 3 : 2;
			// For "<br/>" the char before '>' is '/', so the attributes are read without it and
			// pendingEnd makes the next advance return end tag "br".
			boolean empty = close > i && doc.charAt(close - 1) == '/';
			if (!isEnd)
				readAttrs(i, empty ? close - 1 : close);
			if (empty && !isEnd)
				pendingEnd = name;
			pos = Math.min(len, close + 1);
		}
	}

	private static boolean isNameChar(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == ':' || c == '-'
				|| c == '_';
	}

	private int indexOfIgnoreCase(String s, int from) {
		for (int i = from; i + s.length() <= doc.length(); i++)
			if (doc.regionMatches(true, i, s, 0, s.length()))
				return i;
		return -1;
	}

	/**
	 * Returns the text from from up to marker and moves pos past the marker; a missing marker
	 * takes the rest of the document, and Math.min keeps from within bounds.
	 */
	private String until(String marker, int from) {
		int end = doc.indexOf(marker, from);
		end = end == -1 ? doc.length() : end;
		pos = Math.min(doc.length(), end + marker.length());
		return doc.substring(Math.min(from, end), end);
	}

	/**
	 * name, name=value, name="value" or name='value' pairs between from and to.
	 */
	private void readAttrs(int from, int to) {
		int i = from;
		while (i < to) {
			while (i < to && doc.charAt(i) <= ' ')
				i++;
			int start = i;
			while (i < to && doc.charAt(i) > ' ' && doc.charAt(i) != '=')
				i++;
			// A char that cannot start a name, such as '=' or a stray quote, is skipped one at a
			// time.
			if (i == start) {
				i++;
				continue;
			}
			String attrName = doc.substring(start, i).toLowerCase();
			while (i < to && doc.charAt(i) <= ' ')
				i++;
			// A bare attribute takes its own name as value, so "checked" gives checked="checked".
			String value = attrName;
			if (i < to && doc.charAt(i) == '=') {
				i++;
				while (i < to && doc.charAt(i) <= ' ')
					i++;
				char q = i < to ? doc.charAt(i) : 0;
				if (q == '"' || q == '\'') {
					int end = doc.indexOf(q, i + 1);
					// An unclosed quote, or one closing past the tag end, cuts the value at the
					// tag end.
					end = end == -1 || end > to ? to : end;
					value = doc.substring(i + 1, end);
					i = end + 1;
				} else {
					start = i;
					while (i < to && doc.charAt(i) > ' ')
						i++;
					value = doc.substring(start, i);
				}
			}
			attrs.addElement(attrName);
			attrs.addElement(decode(value));
		}
	}

	private static final String[] ENTITIES = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'",
			"nbsp", "\u00a0" };

	/**
	 * Decodes named and numeric entities; an unknown one stays as written.
	 */
	public static String decode(String s) {
		int amp = s.indexOf('&');
		if (amp == -1)
			return s;
		StringBuffer out = new StringBuffer(s.length());
		int from = 0;
		while (amp != -1) {
			out.append(s.substring(from, amp));
			int semi = s.indexOf(';', amp);
			// Only a name whose ';' lies within 10 chars of '&' is tried. "&#x41;" and "&#65;"
			// both give "A"; the cast to char keeps only the low 16 bits of the number.
			String ent = semi == -1 || semi - amp > 10 ? null : s.substring(amp + 1, semi);
			String rep = null;
			try {
				if (ent != null && ent.startsWith("#x"))
					rep = String.valueOf((char) Integer.parseInt(ent.substring(2), 16));
				else if (ent != null && ent.startsWith("#"))
					rep = String.valueOf((char) Integer.parseInt(ent.substring(1)));
			} catch (NumberFormatException _ex) {
			}
			for (int i = 0; rep == null && ent != null && i < ENTITIES.length; i += 2)
				if (ENTITIES[i].equals(ent))
					rep = ENTITIES[i + 1];
			// An unknown or malformed entity emits just '&' and resumes after it, so "&foo;" stays
			// "&foo;".
			if (rep == null) {
				out.append('&');
				from = amp + 1;
			} else {
				out.append(rep);
				from = semi + 1;
			}
			amp = s.indexOf('&', from);
		}
		out.append(s.substring(from));
		return out.toString();
	}
}
