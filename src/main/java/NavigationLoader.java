/*
 * Turns parser tokens into page items. run dispatches start tags, end tags and text until the end
 * token or until the request stops, and startTag, endTag and text decide what each token becomes;
 * subclasses override them. Words collect in a segment for the current line and become one text
 * item at each flushText, which both tag handlers call first, so a style change starts a new item.
 * x, y and lineH track the pen, while place and lineBreak wrap boxes to the width. Nesting
 * counters give the style, and buffers hold title, option and textarea text until their end tags
 * use it.
 */
import java.util.Vector;

/**
 * Walks an XHTML document and puts its content into the page: text flows into lines as wide as the
 * view; links, images, breaks, form controls and the title are rendered, and a refresh asked for by
 * a meta element is left in commands as "refresh|&lt;url&gt;".
 */
public class NavigationLoader {
	public WmlTokenizer parser = null;
	/**
	 * Actions left for the caller, such as refresh|url strings.
	 */
	public Vector commands = new Vector();
	public PageLoader owner = null;
	public String url = null;
	public RequestTask source = null;
	public PageView view = null;
	protected Browser browser = null;
	/**
	 * The pen: x and y are where the next item goes, and lineH is the tallest item on the current
	 * line. width is 240 until run takes the view's width.
	 */
	protected int x = 0, y = 0, lineH = 0, width = 240;
	/**
	 * These are counters, so b nested inside strong stays bold until both elements close.
	 */
	private int bold = 0, italic = 0, underline = 0;
	/**
	 * Words of the current line that are not yet an item; segmentX is where they start.
	 */
	private StringBuffer segment = new StringBuffer();
	private int segmentX = 0;
	private StringBuffer title = null;
	private String selectName = null, selectLabel = null, optionValue = null;
	private StringBuffer optionText = null;
	private boolean selected = false;
	private String areaName = null;
	private StringBuffer areaText = null;

	public NavigationLoader(Browser browser, RequestTask request, PageView page) {
		this.browser = browser;
		this.source = request;
		this.view = page;
	}

	/**
	 * Renders the document from the parser's current token to its end.
	 */
	public void run() throws Exception {
		if (view.viewWidth > 0)
			width = view.viewWidth;
		// Token 1 ends the document, and 2, 3 and 4 are start tag, end tag and text. Checking the
		// request at each token lets a cancelled load stop part way, and what was rendered so far
		// is still ended below.
		for (int token; (token = parser.nextToken()) != 1; parser.advance()) {
			if (source != null && !source.isActive())
				break;
			if (token == 2)
				startTag(parser.tagName());
			else if (token == 3)
				endTag(parser.tagName());
			else if (token == 4)
				text(parser.text());
			else if (token == 998 && Utils.isUnset(parser.encoding) && parser.attr("encoding") != null) {
				parser.setEncoding(null, parser.attr("encoding"));
				parser.encoding = parser.attr("encoding");
			}
		}
		flushText();
		view.end();
		// lastY is the bottom of the last line.
		view.lastY = y + lineH;
	}

	protected boolean isBlock(String tag) {
		return "p".equals(tag) || "div".equals(tag) || "li".equals(tag) || "tr".equals(tag) || "ul".equals(tag)
				|| "ol".equals(tag) || "table".equals(tag) || "form".equals(tag) || "hr".equals(tag)
				|| tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6';
	}

	protected void startTag(String tag) {
		flushText();
		if (isBlock(tag))
			newLine();
		// h1 to h6 make the text bold as well as breaking the line.
		if (tag.length() == 2 && tag.charAt(0) == 'h' && isBlock(tag) || "b".equals(tag) || "strong".equals(tag)) {
			bold++;
		} else if ("i".equals(tag) || "em".equals(tag)) {
			italic++;
		} else if ("u".equals(tag)) {
			underline++;
		} else if ("br".equals(tag)) {
			// Unlike newLine, br always advances, so two in a row leave an empty line.
			flushText();
			lineBreak();
		} else if ("title".equals(tag)) {
			title = new StringBuffer();
		} else if ("a".equals(tag) && parser.attr("href") != null) {
			flushText();
			beginLink(parser.attr("href"), parser.attr("target"));
		} else if ("img".equals(tag)) {
			image();
		} else if ("meta".equals(tag) && "refresh".equalsIgnoreCase(parser.attr("http-equiv"))) {
			String content = parser.attr("content");
			// content such as 5; url=/next gives /next, resolved against the page. One surrounding
			// pair of quotes is removed.
			int at = content == null ? -1 : content.toLowerCase().indexOf("url=");
			if (at != -1) {
				String target = content.substring(at + 4).trim();
				if (target.startsWith("'") || target.startsWith("\""))
					target = target.substring(1, target.length() - 1);
				commands.addElement("refresh|" + UrlResolver.resolve(view.info, target));
			}
		} else if ("input".equals(tag)) {
			input(parser.attr("type"), parser.attr("name"), parser.attr("value"));
		} else if ("select".equals(tag)) {
			selectName = parser.attr("name");
			selectLabel = null;
		} else if ("option".equals(tag)) {
			// An option left open is closed when the next one starts.
			endOption();
			optionValue = parser.attr("value");
			selected = parser.attr("selected") != null;
			optionText = new StringBuffer();
		} else if ("textarea".equals(tag)) {
			areaName = parser.attr("name");
			areaText = new StringBuffer();
		}
	}

	protected void endTag(String tag) {
		flushText();
		if (isBlock(tag))
			newLine();
		if (tag.length() == 2 && tag.charAt(0) == 'h' && isBlock(tag) || "b".equals(tag) || "strong".equals(tag)) {
			// The counters stay at 0 or above, so a stray end tag does not cancel a later start
			// tag.
			bold = Math.max(0, bold - 1);
		} else if ("i".equals(tag) || "em".equals(tag)) {
			italic = Math.max(0, italic - 1);
		} else if ("u".equals(tag)) {
			underline = Math.max(0, underline - 1);
		} else if ("title".equals(tag) && title != null) {
			UiCommands.showPt(view, title.toString().trim());
			title = null;
		} else if ("a".equals(tag)) {
			flushText();
			view.endRun();
		} else if ("option".equals(tag)) {
			endOption();
		} else if ("select".equals(tag) && selectName != null) {
			endOption();
			control(PageView.SELECT, selectName, selectLabel == null ? "" : selectLabel, 1);
			selectName = null;
		} else if ("textarea".equals(tag) && areaText != null) {
			control(PageView.FIELD, areaName, areaText.toString(), 1);
			areaText = null;
		}
	}

	private void endOption() {
		// The label is the text of the last selected option, or else the first option's text:
		// options A, B (selected) and C give B.
		if (optionText != null && (selected || selectLabel == null))
			selectLabel = optionText.toString().trim();
		optionText = null;
	}

	protected void text(String s) {
		if (title != null) {
			title.append(s);
		} else if (optionText != null) {
			optionText.append(s);
		} else if (areaText != null) {
			areaText.append(s);
		} else if (selectName == null) {
			flow(s);
		}
	}

	private byte style() {
		// Bits are 1 for bold, 2 for italic and 4 for underline; bold with underline gives 5.
		return (byte) ((bold > 0 ? 1 : 0) | (italic > 0 ? 2 : 0) | (underline > 0 ? 4 : 0));
	}

	/**
	 * Adds collapsed text to the current line, breaking lines at words.
	 */
	protected void flow(String s) {
		byte style = style();
		int start = 0;
		int len = s.length();
		// Whitespace runs collapse to one space, and leading whitespace counts only when the line
		// already has content. For example, "a  b " adds a, a space, b and a space.
		if (len > 0 && s.charAt(0) <= ' ' && (x > 0 || segment.length() > 0))
			addWord(" ", style);
		while (start < len) {
			while (start < len && s.charAt(start) <= ' ')
				start++;
			int end = start;
			while (end < len && s.charAt(end) > ' ')
				end++;
			if (end > start) {
				addWord(s.substring(start, end), style);
				if (end < len)
					addWord(" ", style);
			}
			start = end;
		}
	}

	private void addWord(String word, byte style) {
		// A space never starts a line.
		if (" ".equals(word) && segment.length() == 0 && x == 0)
			return;
		if (segment.length() == 0)
			segmentX = x;
		int w = Utils.measure(style, word.toCharArray());
		int used = Utils.measure(style, segment.toString().toCharArray());
		// A word wraps only when something is already on the line and the word is not a space, so
		// a word wider than the line sits alone on it, unbroken. With width 240, 230 px used and a
		// 20 px word, the word moves down.
		if (segmentX + used + w > width && segmentX + used > 0 && !" ".equals(word)) {
			newLine();
			segmentX = x;
		}
		segment.append(word);
	}

	/**
	 * Puts the text of the current line so far as one item.
	 */
	protected void flushText() {
		String s = segment.toString();
		segment.setLength(0);
		// A segment of only whitespace makes no item.
		if (s.trim().length() == 0)
			return;
		byte style = style();
		int w = Utils.measure(style, s.toCharArray());
		int h = Utils.lineHeight(style);
		view.setAttr(1, style);
		// Text takes the default colour code at index 142.
		view.setAttr(2, Globals.fallbackCodes[142]);
		view.putText(s.toCharArray());
		view.setBox(segmentX, y, w, h);
		x = segmentX + w;
		lineH = Math.max(lineH, h);
	}

	protected void newLine() {
		flushText();
		// A break happens only when the line has something on it, so nested blocks do not stack
		// empty lines.
		if (x > 0 || lineH > 0)
			lineBreak();
	}

	protected void lineBreak() {
		// An empty line still advances by one plain line height.
		y += lineH > 0 ? lineH : Utils.lineHeight((byte) 0);
		x = 0;
		lineH = 0;
	}

	/**
	 * Reserves a box of w by h on the current line for the last item.
	 */
	protected void place(int w, int h) {
		// A box wraps unless it is first on its line; boxes are 2 px apart.
		if (x > 0 && x + w > width)
			lineBreak();
		view.setBox(x, y, w, h);
		x += w + 2;
		lineH = Math.max(lineH, h);
	}

	protected void beginLink(String href, String target) {
		byte[] desc = view.makeLink(Utils.toBytes(UrlResolver.resolve(view.info, href)), Utils.toBytes(target), 0);
		// The last byte of the description goes to beginRun as a number from 0 to 255, and the
		// rest is the run's data. The open run is ended first, so links do not nest.
		byte[] data = new byte[desc.length - 1];
		System.arraycopy(desc, 0, data, 0, data.length);
		view.endRun();
		view.beginRun(null, data, desc[desc.length - 1] & 255);
	}

	private static int size(String value, int fallback) {
		try {
			// A missing or unparsable size gives the fallback.
			return value == null ? fallback : Integer.parseInt(value.trim());
		} catch (NumberFormatException _ex) {
			return fallback;
		}
	}

	protected void image() {
		flushText();
		String src = parser.attr("src");
		String alt = parser.attr("alt");
		view.addImage(src == null ? null : Utils.toBytes(UrlResolver.resolve(view.info, src)), (byte) 0,
				(byte) 0, Utils.toBytes(alt), null);
		// The unresolved src is kept in value, where Browser.paintItem passes it to
		// resources.getImage. An image without a size takes 32 by 32.
		view.last().value = src;
		place(size(parser.attr("width"), 32), size(parser.attr("height"), 32));
	}

	/**
	 * An input element; hidden inputs are not shown.
	 */
	protected void input(String type, String name, String value) {
		// A missing type means text.
		type = type == null ? "text" : type.toLowerCase();
		if ("checkbox".equals(type) || "radio".equals(type)) {
			flushText();
			boolean checked = parser.attr("checked") != null;
			if ("checkbox".equals(type))
				view.addCheck(0, Utils.toBytes(value), Utils.toBytes(name), null, 0, 0, checked, false, false, false);
			else
				view.addRadio(0, Utils.toBytes(value), Utils.toBytes(name), null, 0, 0, checked, false, false, false);
			// Check boxes and radios take a square one plain line high.
			int side = Utils.lineHeight((byte) 0);
			place(side, side);
		} else if (!"hidden".equals(type)) {
			// A button without a value shows its type, such as submit. Option 3 marks buttons and
			// option 2 marks passwords for the painter.
			boolean button = "submit".equals(type) || "button".equals(type) || "reset".equals(type);
			control(PageView.FIELD, name, value == null ? (button ? type : "") : value,
					button ? 3 : "password".equals(type) ? 2 : 1);
		}
	}

	/**
	 * A framed control showing its value.
	 */
	protected void control(int kind, String name, String value, int type) {
		flushText();
		byte[] v = Utils.toBytes(value);
		byte[] n = Utils.toBytes(name);
		if (kind == PageView.SELECT)
			view.addSelect(0, v, n, null, 0, 0, 1, type, 1, false, false, false, false);
		else
			view.addField(0, v, n, null, 0, 0, type, false, false, false);
		// The width is the value's width plus 12, but at least 40, so 60 px of text gives 72. The
		// height is one line plus 4.
		place(Math.max(40, Utils.measure((byte) 0, value.toCharArray()) + 12), Utils.lineHeight((byte) 0) + 4);
	}

	public void release() {
		// Closes the parser and drops every reference, so run cannot be used after this.
		if (parser != null)
			parser.close();
		parser = null;
		owner = null;
		source = null;
		view = null;
		browser = null;
		commands = null;
	}
}
