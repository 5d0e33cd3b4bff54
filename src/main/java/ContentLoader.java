import java.io.InputStream;
import java.util.Vector;

/**
 * Renders the card of a WML deck whose id is the fragment of the page's address, or else the first
 * card, through the markup walk of NavigationLoader. The title, the timer and the ontimer and
 * onenterforward tasks come from that card; the tasks become TimerEvents in commands; each names a
 * bucket of the page's resources holding the task record: [0] href, [5] postfield names, [6] values,
 * [9] int[] whose [2] is the timer value in tenths of a second.
 */
public final class ContentLoader extends NavigationLoader {
	/** The load time when the card has a timer, else -1. */
	public long baseTime = -1L;
	/** 0 before the rendered card, 1 inside it, 2 after it. */
	private int card = 0;
	/** The id of the card to render; null for the first card. */
	private String target = null;
	private Vector timerChain = null;
	private int timerId = -1;
	private boolean hasTimer = false;
	private String eventType = null;
	private String goHref = null;
	private Vector names = null;
	private Vector values = null;
	private int anchorStart = -1;
	private String doLabel = null;

	public ContentLoader(Browser browser, RequestTask request, PageView page) {
		super(browser, request, page);
	}

	/**
	 * Renders the card; without a parser, one is opened on in with charset.
	 */
	public void load(InputStream in, String charset) throws Exception {
		if (parser == null) {
			parser = new WmlTokenizer(1);
			parser.open(in, charset);
			parser.seek(0);
			parser.advance();
		}
		String id = source == null || source.baseKey == null ? null : Utils.toStr(source.baseKey);
		while (id != null && parser.nextToken() != 1
				&& !(parser.nextToken() == 2 && "card".equals(parser.tagName()) && id.equals(parser.attr("id"))))
			parser.advance();
		if (id != null) {
			target = parser.nextToken() == 1 ? null : id;
			parser.seek(0);
			parser.advance();
		}
		run();
		if (timerChain != null && !hasTimer)
			timerChain.addElement(timerPart(0));
	}

	private static Object[] timerPart(int value) {
		Object[] part = new Object[10];
		part[9] = new int[] { 0, 0, value };
		return part;
	}

	private Vector timerChain() {
		if (timerChain == null)
			timerId = view.resources.addBucket(timerChain = new Vector());
		return timerChain;
	}

	private static String[] toArray(Vector v) {
		if (v == null || v.size() == 0)
			return null;
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/**
	 * Puts a task into its bucket and leaves its event in commands.
	 */
	private void addTask(String type, String href) {
		Object[] part = new Object[10];
		part[0] = href;
		part[5] = toArray(names);
		part[6] = toArray(values);
		int id;
		if ("ontimer".equals(type)) {
			timerChain().addElement(part);
			id = timerId;
		} else {
			Vector chain = new Vector();
			part[9] = new int[3];
			chain.addElement(part);
			id = view.resources.addBucket(chain);
		}
		commands.addElement(new TimerEvent(type, id));
	}

	protected void startTag(String tag) {
		if (card == 0 && "card".equals(tag) && (target == null || target.equals(parser.attr("id")))) {
			card = 1;
			names = values = null;
			if (parser.attr("title") != null)
				UiCommands.showPt(view, parser.attr("title"));
			if (parser.attr("ontimer") != null)
				addTask("ontimer", parser.attr("ontimer"));
			if (parser.attr("onenterforward") != null)
				addTask("onenterforward", parser.attr("onenterforward"));
		} else if (card != 1 && !"meta".equals(tag)) {
			return;
		} else if ("onevent".equals(tag)) {
			eventType = parser.attr("type");
			goHref = null;
		} else if ("go".equals(tag)) {
			goHref = parser.attr("href");
			names = new Vector();
			values = new Vector();
		} else if ("postfield".equals(tag) && names != null) {
			names.addElement(parser.attr("name"));
			values.addElement(parser.attr("value") == null ? "" : parser.attr("value"));
		} else if ("timer".equals(tag)) {
			hasTimer = true;
			baseTime = System.currentTimeMillis();
			String value = parser.attr("value");
			timerChain().addElement(timerPart(value == null ? 0 : Integer.parseInt(value.trim())));
		} else if ("anchor".equals(tag)) {
			flushText();
			goHref = null;
			anchorStart = view.lines.size();
		} else if ("do".equals(tag)) {
			goHref = null;
			doLabel = parser.attr("label") != null ? parser.attr("label") : parser.attr("type");
		} else {
			super.startTag(tag);
		}
	}

	protected void endTag(String tag) {
		if (card != 1)
			return;
		if ("card".equals(tag)) {
			flushText();
			card = 2;
		} else if ("onevent".equals(tag)) {
			if (goHref != null && ("ontimer".equals(eventType) || "onenterforward".equals(eventType)))
				addTask(eventType, goHref);
			eventType = null;
		} else if ("anchor".equals(tag)) {
			flushText();
			byte[] desc = link();
			for (int i = anchorStart; desc != null && i >= 0 && i < view.lines.size(); i++)
				((PageView.Item) view.lines.elementAt(i)).link = desc;
			anchorStart = -1;
		} else if ("do".equals(tag)) {
			control(PageView.FIELD, null, doLabel == null ? "" : doLabel, 3);
			view.last().link = link();
			doLabel = null;
		} else if (!"go".equals(tag) && !"postfield".equals(tag)) {
			super.endTag(tag);
		}
	}

	private byte[] link() {
		return goHref == null ? null
				: view.makeLink(Utils.toBytes(UrlResolver.resolve(view.info, goHref)), null, 0);
	}

	protected void text(String s) {
		if (card == 1)
			super.text(s);
	}
}
