import java.util.Vector;

/**
 * The page model that the browser paints: the items of a page, one per add or put call, each with
 * its box, and the state of the page's load and view.
 */
public final class PageView {
	public static final int TEXT = 1, IMAGE = 2, CHECK = 3, RADIO = 4, FIELD = 5, SELECT = 6, COMBO = 7,
			INPUT = 8, CELL = 9, CAPTION = 10, LINK = 11, BREAK = 12, BOX = 13, FOLD = 14, BLOCK = 15;
	/** Item flag of an image that belongs to no link run. */
	public static int detachedFlag = 0x100;

	/**
	 * One painted item.
	 */
	public static final class Item {
		public int kind;
		public String text;
		public String name;
		public String value;
		public int x, y, w, h;
		public int style, color, bg = -1, alpha, option, align;
		public int res = -1;
		public int ref = 0;
		public boolean checked;
		public boolean closed;
		/** The link descriptor of the run the item belongs to. */
		public byte[] link;
		public Item fold;
	}

	public String url = null;
	public UrlResolver info = null;
	public byte[] base = null;
	public String title = null;
	public ResourceTable resources = new ResourceTable();
	public Vector commands = null;
	public Vector lines = new Vector();
	public int flags = 0;
	public int pageFlags = 0;
	public int frameId = -1;
	public short faviconId = -1;
	public int kind = 0;
	public int docType = 0;
	public int viewTop = 0, viewWidth = 0, viewHeight = 0, scrollX = 0, scrollY = 0;
	public int pageWidth = 0, pageHeight = 0, contentHeight = 0, lastY = 0, lineLimit = 0;
	public int focus = -1;
	public Object snapshotData = null;
	public String jumpUrl = null;
	public Browser browser = null;
	public RequestTask task = null;
	private int style = 0, color = 0, bg = -1, alpha = 0, option = 0, align = 0;
	private byte[] link = null;
	private Item fold = null;
	private Item range = null;

	public PageView(String url, Browser browser) {
		this.url = url;
		this.info = new UrlResolver(url);
		this.base = Utils.toBytes(info.url);
		this.resources.base = this.base;
		this.browser = browser;
		if (browser != null)
			setViewport(0, Browser.navBarHeight, Browser.screenW, Browser.screenH - Browser.navBarHeight);
	}

	public boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	/**
	 * A load begins: the page is no longer complete.
	 */
	public void beginLoad(int state) {
		flags = flags & ~1 | state;
	}

	/**
	 * kind 1: a record stream, 2: markup; docType 1 plain, 2 WML, 3 XHTML.
	 */
	public void setMode(int kind, int docType) {
		this.kind = kind;
		this.docType = docType;
	}

	public void reset() {
		lines.removeAllElements();
		resources = new ResourceTable();
		resources.base = base;
		commands = null;
		style = color = alpha = option = align = 0;
		bg = -1;
		link = null;
		fold = range = null;
		focus = -1;
		contentHeight = lastY = lineLimit = scrollY = 0;
	}

	public boolean hasData() {
		return lines.size() > 0;
	}

	/**
	 * Asks the browser to repaint when this page is shown.
	 */
	public void flush() {
		if (browser != null && browser.currentPage() == this)
			browser.repaint();
	}

	/**
	 * Takes the content height from the items; done marks the page loaded.
	 */
	public void commit(boolean done) {
		contentHeight = Math.max(contentHeight, measureHeight(lines.size()));
		if (done)
			flags |= 1;
		flush();
	}

	public void complete() {
		commit(true);
	}

	public void setPending(int mask) {
		flags |= mask;
	}

	/**
	 * The browser goes on to url once the page has loaded.
	 */
	public void jump(String url) {
		jumpUrl = url;
	}

	private Item add(int kind, String text) {
		Item item = new Item();
		item.kind = kind;
		item.text = text;
		item.style = style;
		item.color = color;
		item.alpha = alpha;
		item.option = option;
		item.align = align;
		item.link = link;
		item.fold = fold;
		item.y = lastY;
		align = 0;
		lines.addElement(item);
		return item;
	}

	private Item control(int kind, int index, byte[] value, byte[] name, byte[] alt) {
		Item item = add(kind, Utils.toStr(alt));
		item.ref = index;
		item.value = Utils.toStr(value);
		item.name = Utils.toStr(name);
		return item;
	}

	public Item last() {
		return lines.size() == 0 ? null : (Item) lines.lastElement();
	}

	public void putText(char[] chars) {
		add(TEXT, new String(chars));
	}

	public void setText(String text) {
		add(TEXT, text);
	}

	/**
	 * An image slot filled later through its resource id; returns that id.
	 */
	public int addItem(byte[] src, byte[] imageSrc, Object unused, int w, int h, int itemFlags) {
		Item item = add(IMAGE, Utils.toStr(imageSrc));
		if ((itemFlags & detachedFlag) != 0)
			item.link = null;
		item.res = resources.newSlot();
		return item.res;
	}

	/**
	 * An image fetched from url by the image task; returns the item's index.
	 */
	public int addImage(byte[] url, byte imageAlign, byte imageMode, byte[] alt, Object unused) {
		Item item = add(IMAGE, Utils.toStr(alt));
		item.name = Utils.toStr(url);
		item.option = imageMode;
		item.align = imageAlign;
		item.res = resources.newSlot();
		if (url != null && task != null && task.child != null)
			task.child.items.addElement(new Object[] { item.name, new Integer(item.res), resources });
		return lines.size() - 1;
	}

	/**
	 * A check box; for check boxes and radio buttons the first flag is the checked state.
	 */
	public void addCheck(int index, byte[] value, byte[] name, byte[] alt, int w, int h, boolean checked,
			boolean required, boolean nowrap, boolean readonly) {
		control(CHECK, index, value, name, alt).checked = checked;
	}

	public void addRadio(int index, byte[] value, byte[] name, byte[] alt, int w, int h, boolean checked,
			boolean required, boolean nowrap, boolean readonly) {
		control(RADIO, index, value, name, alt).checked = checked;
	}

	/**
	 * A field; fieldType 1 text, 2 password, 3 button.
	 */
	public void addField(int index, byte[] value, byte[] name, byte[] alt, int w, int h, int fieldType,
			boolean required, boolean nowrap, boolean readonly) {
		control(FIELD, index, value, name, alt).option = fieldType;
	}

	public void addSelect(int index, byte[] value, byte[] name, byte[] alt, int w, int h, int size,
			int selectType, int mark, boolean required, boolean nowrap, boolean readonly, boolean multiple) {
		control(SELECT, index, value, name, alt).option = selectType;
	}

	public void addCombo(int index, byte[] value, byte[] name, byte[] alt, byte[] icon, byte[] href, int fg,
			int w, int h, int special, boolean checked) {
		Item item = control(COMBO, index, value, name, alt);
		item.option = special;
		if (fg != -1)
			item.color = fg;
		if (href != null)
			item.link = makeLink(href, null, 0);
	}

	/**
	 * An input that opens a range; the links added until endRange belong to it.
	 */
	public void addInput(int index, byte[] value, byte[] name, int w, int h, boolean required, boolean nowrap,
			boolean isEmail) {
		range = control(INPUT, index, value, name, null);
	}

	public void addCell(int n, byte cellAlign, byte heading, byte[] text) {
		Item item = add(CELL, Utils.toStr(text));
		item.align = cellAlign;
		if (heading != 0)
			item.style |= 1;
	}

	/**
	 * The caption of the image item at index ref.
	 */
	public void addCaption(byte[] text, byte[] name, byte[] href, int ref) {
		Item item = control(CAPTION, ref, null, name, text);
		if (href != null)
			item.link = makeLink(href, null, 0);
	}

	public void addLink(int rangeIndex, byte[] marks, byte[] href, Object unused, boolean vertical) {
		Item item = add(LINK, Utils.toStr(marks));
		item.ref = range == null ? rangeIndex : lines.indexOf(range);
		item.option = vertical ? 1 : 0;
		if (href != null)
			item.link = makeLink(href, null, 0);
	}

	public void addBreak(byte[] data) {
		add(BREAK, Utils.toStr(data));
	}

	public void setBox(int x, int y, int w, int h) {
		setRect(x, y, w, h);
		lastY = Math.max(lastY, y + h);
	}

	public void setRect(int x, int y, int w, int h) {
		Item item = last();
		if (item != null) {
			item.x = x;
			item.y = y;
			item.w = w;
			item.h = h;
		}
	}

	/**
	 * Current attributes: 1 style, 2 colour, 3 background, 14 alpha, 15 image option.
	 */
	public void setAttr(int n, int v) {
		if (n == 1)
			style = v;
		else if (n == 2)
			color = v;
		else if (n == 3)
			bg = v;
		else if (n == 14)
			alpha = v;
		else if (n == 15)
			option = v;
	}

	public void alignCenter() {
		align = 1;
	}

	public void alignRight() {
		align = 2;
	}

	/**
	 * A box filled with the current background.
	 */
	public void addBox() {
		add(BOX, null).bg = bg;
	}

	/**
	 * Clears the background and adds an unfilled box.
	 */
	public void addClearBox() {
		bg = -1;
		add(BOX, null);
	}

	/**
	 * Begins a fold: a header item; the items until endFold belong to it.
	 */
	public void beginFold(int id, int foldColor) {
		fold = null;
		Item header = add(FOLD, null);
		header.ref = id;
		header.bg = foldColor;
		fold = header;
	}

	/**
	 * A link descriptor: 14, the address's length (2 bytes), the address, the target, then the flag
	 * count in the last byte.
	 */
	public byte[] makeLink(byte[] url, byte[] target, int anchor) {
		int len = url == null ? 0 : url.length;
		int targetLen = target == null ? 0 : target.length;
		byte[] desc = new byte[4 + len + targetLen];
		desc[0] = 14;
		Utils.writeShort(desc, 1, len);
		if (len > 0)
			System.arraycopy(url, 0, desc, 3, len);
		if (targetLen > 0)
			System.arraycopy(target, 0, desc, 3 + len, targetLen);
		desc[desc.length - 1] = (byte) anchor;
		return desc;
	}

	/**
	 * The address in a descriptor (with or without its flag byte).
	 */
	public static String linkUrl(byte[] desc) {
		if (desc == null || desc.length < 3 || desc[0] != 14)
			return null;
		int len = (desc[1] & 255) << 8 | desc[2] & 255;
		return len == 0 ? null : Utils.toStr(subBytes(desc, 3, len));
	}

	private static byte[] subBytes(byte[] b, int off, int len) {
		byte[] out = new byte[len];
		System.arraycopy(b, off, out, 0, len);
		return out;
	}

	/**
	 * Begins a link run; the items until endRun belong to it.
	 */
	public void beginRun(Object unused, byte[] data, int flagCount) {
		link = data;
	}

	public void endRun() {
		link = null;
	}

	public void endRange(int rangeIndex) {
		range = null;
	}

	/**
	 * The page's background block.
	 */
	public void beginBlock() {
		add(BLOCK, null).bg = bg;
	}

	public void endFold() {
		fold = null;
	}

	public void end() {
		link = null;
		range = null;
		fold = null;
	}

	public void endWith(int y) {
		contentHeight = y;
	}

	public void setBounds(int w, int h) {
		if (w > 0)
			pageWidth = w;
		if (h > 0)
			contentHeight = h;
	}

	/**
	 * The index of the next item; snapshotData is the run it begins.
	 */
	public Object snapshot() {
		snapshotData = link;
		return new Integer(lines.size());
	}

	public void setViewport(int x, int top, int width, int height) {
		viewTop = top;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Scrolls so that y is at the bottom of the screen; x -1 keeps the horizontal position.
	 */
	public void scrollTo(int x, int y) {
		if (x != -1)
			scrollX = x;
		scrollY = Math.max(0, y - Browser.screenH);
	}

	public void setSize(int w, int h) {
		pageWidth = w;
		pageHeight = h;
	}

	public boolean fitsWidth() {
		return pageWidth <= viewWidth;
	}

	/**
	 * The items so far are laid out: lineLimit counts them.
	 */
	public void layoutChild() {
		lineLimit = lines.size();
	}

	/**
	 * The bottom of the first count items.
	 */
	public int measureHeight(int count) {
		int bottom = 0;
		for (int i = 0; i < count && i < lines.size(); i++) {
			Item item = (Item) lines.elementAt(i);
			if (item.kind != BLOCK)
				bottom = Math.max(bottom, item.y + item.h);
		}
		return bottom;
	}
}
