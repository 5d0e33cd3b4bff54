/*
 * Builds a PageView from an incoming stream along three routes. loadWithMode sniffs the markup
 * with a WmlTokenizer and passes the positioned tokenizer to renderDocument (XHTML through a
 * NavigationLoader) or to loadWml (a ContentLoader). readStream walks a typed record stream:
 * layout records go through parseCommands and readCommand into page drawing calls, and image
 * payloads are matched back through resourceMap and timestamps. readPageRecord decodes
 * tag/wire-type encoded trees with readFields into the resource cache and the session storage.
 * restoreState should run before readStream so those two tables exist; finishLoad or closeStreams
 * ends every load by releasing both streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads WML and HTML pages from a connection and converts them into the internal rendering structures.
 */
public final class PageLoader {
	/**
	 * Target view; every load route draws into it and finishLoad completes it.
	 */
	private PageView page = null;
	/**
	 * Header stream read only by readPageRecord and its session branch.
	 */
	private DataInputStream input = null;
	/**
	 * Body stream that the tokenizers, ContentLoader and readRecords consume; nested chunked and
	 * content-block readers are also opened directly over it.
	 */
	private BoundedStream source = null;
	/**
	 * Chunk size taken from a layout record header; it sets the ChunkedStream chunk size and the
	 * memory reserved before parsing (65536 + 4 * blockSize).
	 */
	private int blockSize = 1;
	/**
	 * Running sum of resource payload lengths, starting at 1 rather than 0.
	 */
	private int totalBytes = 1;
	/**
	 * Counts the resource records seen by readRecords.
	 */
	private int chunkCount = 0;
	private Browser browser = null;
	private NavigationBar navigationBar = null;
	/**
	 * Public so the caller can attach it; it supplies the encoding, current URL, activity check,
	 * byte counters and the snapshot slots that parseCommands fills.
	 */
	public RequestTask request = null;
	/**
	 * Eight-slot array filled by the download commands: 0 URL, 1 referer, 2 cookie, 3 file name, 4
	 * the fixed "down:ser" marker, 5 method, 6 body, 7 headers.
	 */
	private String[] downloadParams = null;
	/**
	 * Stays -1 until a download_type command sets 0 or 1; while it is -1 the dwcookie command
	 * fills its slots but starts nothing.
	 */
	private int downloadType = -1;
	/**
	 * Held in fields, not only in locals, so release can stop a sub-loader that is still running.
	 */
	private NavigationLoader navigationLoader = null;
	private ContentLoader contentLoader = null;
	/**
	 * Option bits; value 1 tested with Utils.hasFlag keeps renderDocument from draining the loader
	 * source, and value 2 keeps show_site_bar from editing the navigation bar.
	 */
	private int flags = 0;
	/**
	 * Maps an image id string to {cache key, ttl in seconds}; addCacheEntry fills it and
	 * readRecords reads it to cache a payload when it arrives.
	 */
	private Hashtable timestamps = null;
	/**
	 * Computed once from request.currentUrl when the first cacheable image arrives, then reused
	 * for every later cache entry.
	 */
	private String baseUrl = null;
	/**
	 * Set by link command 33 when its href equals request.baseKey; while true, each block run
	 * started by a text command saves a page snapshot into the request.
	 */
	private boolean usesSnapshot = false;
	/**
	 * Maps an image id string to {int[]{resourceId}, imageName}; image command 2 fills it and
	 * readRecords uses it to drop a later payload into the right resource slot.
	 */
	private Hashtable resourceMap = null;
	/**
	 * Static list shared by all loaders and recreated at the start of every parseCommands; entries
	 * are {Integer id, value} pairs that later commands look up by id.
	 */
	private static Vector pendingItems = null;

	/**
	 * Creates a loader for a page, its input stream, and its source stream.
	 */
	public PageLoader(Browser browser, NavigationBar navigationBar, PageView page, DataInputStream input, BoundedStream source) {
		// Delegates with option bits 0.
		this(browser, navigationBar, page, input, source, 0);
	}

	/**
	 * Creates a loader for a page, its input stream, and its source stream, with loader option bits.
	 *
	 * @param browser the browser.
	 * @param navigationBar the navigation bar.
	 * @param page the page.
	 * @param input the input.
	 * @param source the source.
	 * @param flags loader option bits.
	 */
	public PageLoader(Browser browser, NavigationBar navigationBar, PageView page, DataInputStream input,
			BoundedStream source, int flags) {
		// Only stores references; no stream is read until a load method runs.
		this.page = page;
		this.input = input;
		this.source = source;
		this.browser = browser;
		this.navigationBar = navigationBar;
		this.flags = flags;
	}

	/**
	 * Restores the timestamp and resource tables from a saved state.
	 */
	public final void restoreState(Object[] state) {
		// state[0] becomes the timestamp table and state[1] the resource map; a null state leaves
		// both tables as they are.
		if (state != null) {
			this.timestamps = (Hashtable) state[0];
			this.resourceMap = (Hashtable) state[1];
		}
	}

	/**
	 * Releases the sub-loaders, the references and both streams.
	 */
	public final void release() {
		// Sub-loaders are released before the references they use are cleared; closeStreams then
		// closes and nulls both streams.
		if (navigationLoader != null) {
			navigationLoader.release();
			navigationLoader = null;
		}
		if (contentLoader != null) {
			contentLoader.release();
			contentLoader = null;
		}
		this.navigationBar = null;
		this.browser = null;
		this.downloadParams = null;
		this.baseUrl = null;
		closeStreams();
	}

	/**
	 * Close both streams.
	 */
	private final void closeStreams() {
		// Each stream is closed in its own try so a failing close of input still lets source be
		// closed; the finally blocks null the fields even then, so a second call does nothing.
		try {
			if (this.input != null)
				this.input.close();
		} catch (Exception _ex) {
		} finally {
			this.input = null;
		}

		try {
			if (this.source != null)
				this.source.close();
		} catch (Exception _ex) {
			// The return only ends the method; the finally below still runs and nulls source.
			return;
		} finally {
			this.source = null;
		}
	}

	/**
	 * Detects the document family and renders the document.
	 *
	 * @param mode the operation mode: 6 forces WML parsing, 1 to 5 default to XHTML; 3 to 5 always return 1.
	 */
	public final int loadWithMode(int mode) {
		// 1 means rendered, -1 no document family recognised, -2 an encoding or parse failure.
		int retCode = 1;
		WmlTokenizer docParser = null;
		int family = 0;

		// family is 0 for unknown, 1 for WML, 2 for XHTML; modes 1 to 5 start at XHTML so a
		// document without markers is still rendered, while other modes start at 0 and yield -1
		// unless a marker is found. Mode 6 never enters the sniffing and always goes to loadWml.
		if (mode > 0 && mode <= 5) {
			family = 2;
		}

		try {
			if (this.browser != null) {
				// Reserves 64 KB for mode 1 and 128 KB for every other mode before the tokenizer
				// allocates.
				this.browser.reserveMemory(mode == 1 ? 65536 : 131072);
			}
			// Mode 6 builds the tokenizer with argument 1, all other modes with 0.
			docParser = new WmlTokenizer(mode == 6 ? 1 : 0);
			// A null encoding when there is no request leaves the choice to the tokenizer.
			String encoding = this.request == null ? null : this.request.encoding;
			docParser.open(this.source, encoding);
			docParser.seek(0);
			docParser.advance();

			// The loop exists only so the sniffing cases can continue; after one dispatch below it
			// always breaks.
			while (true) {
				if (mode != 6) {
					int token;
					try {
						// Tokens 1, 2 and 3 break out of the switch and so end the sniffing; token
						// 998 and every other token are consumed and the loop reads the next one.
						switch (token = docParser.nextToken()) {
						case 1:
							break;
						case 2: {
							String tagName = docParser.tagName();
							// A first tag named wml in any letter case selects WML; any other tag
							// keeps the family found so far.
							if (Utils.hasText(tagName) && tagName.toLowerCase().equals("wml")) {
								family = 1;
							}
							break;
						}
						case 3:
							docParser.advance();
							break;
						// A token carrying attributes marks the document as XHTML; its encoding
						// attribute is applied to the source only when the tokenizer has none yet,
						// so an encoding already given by the request wins.
						case 998: {
							family = 2;
							int attrCount = docParser.attrCount();
							for (int idx = 0; idx < attrCount; idx++) {
								String attrName = docParser.attrName(idx);
								String attrValue = docParser.attrValue(idx);
								if ("encoding".equals(attrName)) {
									if (Utils.isUnset(docParser.encoding)) {
										docParser.setEncoding(this.source, attrValue);
										docParser.encoding = attrValue;
									}
								}
							}
							docParser.advance();
							continue;
						}
						default: {
							String text;
							// Only token 10 text is examined; "xhtml-mobile10.dtd" is tested after
							// "wml", so text holding both ends as XHTML (family 2).
							if (Utils.hasText(text = docParser.text()) && token == 10) {
								if (text.indexOf("wml") != -1) {
									family = 1;
								}
								if (text.indexOf("xhtml-mobile10.dtd") != -1) {
									family = 2;
								}
							}
							docParser.advance();
							continue;
						}
						}
					} catch (OutOfMemoryError memErr) {
						// The browser frees memory and the loop asks the tokenizer for the next
						// token instead of failing the load.
						if (this.browser != null) {
							this.browser.onOutOfMemory();
						}
						continue;
					}
				}
				// Runs once, after sniffing ends, whichever renderer is chosen.
				page.beginLoad(0);
				// Mode 6 or a WML result goes to loadWml with page mode (2, 2); XHTML goes to
				// renderDocument with mode (2, 3), reusing the tokenizer where sniffing stopped;
				// family 0 returns -1 without rendering.
				if (family != 1 && mode != 6) {
					if (family == 2) {
						page.setMode(2, 3);
						retCode = renderDocument(null, docParser);
					} else if (family == 0) {
						retCode = -1;
					}
				} else {
					page.setMode(2, 2);
					retCode = loadWml(docParser);
				}
				break;
			}
		} catch (Exception ex) {
			// Only an unsupported encoding, or a runtime exception in mode 6, turns into -2; other
			// exceptions keep the current code.
			if (ex instanceof UnsupportedEncodingException
					|| (mode == 6 && ex instanceof RuntimeException)) {
				retCode = -2;
			}
		} catch (OutOfMemoryError memErr2) {
			// Memory exhaustion outside the sniffing loop is reported to the browser and the code
			// stays as it was.
			this.browser.onOutOfMemory();
		} finally {
			// The tokenizer is closed here only when family stayed 0 (which includes every mode 6
			// run) or the result is -2.
			if (docParser != null && (family == 0 || retCode == -2))
				docParser.close();
			// Runs on every exit, so the page is completed and the streams closed even after an
			// exception.
			this.finishLoad();
		}

		// Modes 3 to 5 always report 1; for example a -2 from an unsupported encoding becomes 1.
		if (mode >= 3 && mode <= 5)
			return 1;
		return retCode;
	}

	/**
	 * Flushes the page through stopAll, completes it unless flag 7 is set, then closes both
	 * streams; it is the shared tail of every load route.
	 */
	public final void finishLoad() {
		this.stopAll();
		if (this.page != null && !this.page.hasFlag(7)) {
			this.page.complete();
		}
		this.closeStreams();
	}

	/**
	 * Read the document and display it.
	 */
	public final int loadDocument() {
		// No resource tree and no tokenizer, so renderDocument opens its own tokenizer over the
		// source from the start.
		return renderDocument(null, null);
	}

	/**
	 * Reads the document stream as XHTML, displays it and stores the attached resources.
	 */
	public final int renderDocument(DataNode resourceTree, WmlTokenizer htmlTokenizer) {
		// Stays 1 unless an unsupported encoding turns it into -2.
		int retCode = 1;

		// The loader is stored in a field so release can stop it, and gets this loader as owner so
		// it can read the option bits.
		NavigationLoader navLoader = new NavigationLoader(this.browser, this.request, this.page);
		this.navigationLoader = navLoader;
		this.navigationLoader.parser = htmlTokenizer;
		navLoader.owner = this;

		try {
			navLoader.url = this.page.url;

			// The loader source is drained unless option 1 is set.
			if (navLoader.source != null
					&& !Utils.hasFlag(navLoader.owner.flags, 1))
				navLoader.source.drain();

			// The view is reset unless flag 7 is set on it.
			if (!navLoader.view.hasFlag(7))
				navLoader.view.reset();

			NavigationBar.init(navLoader.view);

			try {
				// A tokenizer passed in from loadWithMode is already positioned after the sniffed
				// tokens; without one, a fresh tokenizer starts at offset 0 using the loader
				// source's encoding.
				if (navLoader.parser == null) {
					navLoader.parser = new WmlTokenizer(0);
					String streamEncoding = navLoader.source == null ? null : navLoader.source.encoding;
					navLoader.parser.open(this.source, streamEncoding);
					navLoader.parser.seek(0);
					navLoader.parser.advance();
				}
				// run parses the document and builds the page through the view.
				navLoader.run();
			} catch (Throwable t) {
				// Any parse failure marks the loader source invalid; only an unsupported encoding
				// is passed on, so the outer catch can return -2, while other failures still let
				// the resources below be stored.
				if (navLoader.source != null)
					navLoader.source.valid = false;
				if (t instanceof UnsupportedEncodingException)
					throw new UnsupportedEncodingException();
			}

			// resourceTree is a chain of nodes whose children 0 to 3 hold name, bytes, width and
			// height; it is only walked when the page has data.
			if (this.page.hasData() && resourceTree != null) {
				do {
					DataNode childNode = getChild(resourceTree, 0);
					DataNode dataChild = getChild(resourceTree, 1);
					DataNode widthChild = getChild(resourceTree, 2);
					DataNode heightChild = getChild(resourceTree, 3);
					// An entry without a name is skipped; continue in a do-while jumps to the loop
					// test, so the chain still advances.
					if (childNode.value == null) {
						resourceTree = resourceTree.next;
						continue;
					}

					String resourceName = (String) childNode.value;
					byte[] resourceData = (byte[]) dataChild.value;
					// A width or height that is missing or not an Integer counts as 0, which
					// forces the image check below.
					int width = widthChild.value instanceof Integer
							? ((Integer) widthChild.value).intValue() : 0;
					int height = heightChild.value instanceof Integer
							? ((Integer) heightChild.value).intValue() : 0;
					try {
						// Without both dimensions positive the bytes are decoded as an image; a
						// failure throws and the catch skips the entry, so only decodable data
						// without a size is stored.
						if (width <= 0 || height <= 0) {
							// decoding fails on broken image data, which skips the resource
							Image image = Utils.decodeImage(resourceData, resourceData.length);
							image.getWidth();
							image.getHeight();
						}
						// The resource is stored under the byte form of its name.
						this.page.resources.putResource(Utils.toBytes(resourceName), resourceData);
					} catch (Exception ex) {
						resourceTree = resourceTree.next;
						continue;
					}
					resourceTree = resourceTree.next;
				} while (resourceTree != null);

				Utils.freeNode(resourceTree);
			}
		} catch (Throwable t) {
			// The finally block still runs before this return, so the page is committed even on
			// failure.
			if (t instanceof UnsupportedEncodingException)
				retCode = -2;
			return retCode;
		} finally {
			// Waits for the image task, then flushes, commits and copies the loader's commands so
			// handleTimers can act on them; null means there is no ContentLoader base time. Errors
			// here are ignored so the loader is still released below.
			try {
				if (this.request != null) {
					waitForCompletion(this.request.child);
				}
				this.page.flush();
				this.page.commit(true);
				this.page.commands = navLoader.commands;
				handleTimers(null);
			} catch (Throwable t2) {
			}
			if (this.navigationLoader != null) {
				this.navigationLoader.release();
				this.navigationLoader = null;
			}
		}

		return retCode;
	}

	/**
	 * Loads the document as WML through a content loader.
	 */
	private int loadWml(WmlTokenizer parser) {
		// Stays 1 unless an encoding or parse failure turns it into -2.
		int retCode = 1;
		// The loader reuses the tokenizer from loadWithMode and is kept in a field so release can
		// stop it.
		ContentLoader loader = new ContentLoader(
				this.browser, this.request, this.page);
		this.contentLoader = loader;

		this.contentLoader.parser = parser;
		// The request encoding is used when there is a request; otherwise null lets the loader
		// choose.
		try {
			if (this.request == null) {
				loader.load(this.source, null);
			} else {
				loader.load(this.source, this.request.encoding);
			}
		} catch (Throwable th) {
			// A runtime exception counts as a -2 failure only when the parser is no longer
			// runnable; an unsupported encoding always does.
			if (th instanceof UnsupportedEncodingException || (!parser.isRunnable() && th instanceof RuntimeException)) {
				retCode = -2;
			}
		} finally {
			// Same tail as renderDocument, except that the ContentLoader is passed so an ontimer
			// refresh can carry its base time.
			try {
				if (this.request != null) {
					waitForCompletion(this.request.child);
				}
				this.page.commands = loader.commands;
				handleTimers(loader);
			} catch (Throwable t) {
			}
			if (this.contentLoader != null) {
				this.contentLoader.release();
				this.contentLoader = null;
			}
		}
		return retCode;
	}

	/**
	 * Wait for the images download task to complete.
	 */
	private void waitForCompletion(RequestTask imgTask) {
		// A request in mode 2 is finished before any image wait.
		if (this.request != null && this.request.mode == 2) {
			this.request.finish();
		}

		// Without a task or an item list there is nothing to wait for.
		if (imgTask == null || imgTask.items == null) {
			return;
		}

		// The request enters phase 3 only when there are items and debug mode is on.
		if (imgTask.items.size() > 0 && Globals.debugMode != 0) {
			this.request.setPhase(3);
		}

		try {
			// Setting state 1 and notifying under the task lock starts the image task; the loop
			// below polls until the task sets state 2.
			synchronized (imgTask.lock) {
				imgTask.state = 1;
				imgTask.lock.notify();
			}
		} catch (Exception _ex) {
		}

		// Once true, no further flushes happen during this wait.
		boolean needReflow = false;
		int lastProgress = 0;
		long lastTime = System.currentTimeMillis();
		boolean progressShown = false;
		this.page.flush();

		// The loop polls every 50 ms and leaves on state 2 or on any throwable, such as an
		// interrupt.
		while (imgTask.state != 2) {
			try {
				// Flushes when progress moved at all after more than 3 s, or by at least 3 after
				// more than 600 ms; for example progress 0 to 4 at 700 ms flushes, while 0 to 1
				// waits until 3000 ms.
				if ((System.currentTimeMillis() - lastTime > 3000L && imgTask.progress != lastProgress
						|| System.currentTimeMillis() - lastTime > 600L && imgTask.progress - lastProgress >= 3)
						&& !needReflow) {
					this.page.flush();
					lastProgress = imgTask.progress;
					lastTime = System.currentTimeMillis();
					// With 3 or fewer items the first flush is also the last one for this wait.
					needReflow = imgTask.items.size() <= 3;

					if (!progressShown) {
						if (this.navigationBar != null)
							this.navigationBar.showProgress();
						progressShown = true;
					}
				}
				Thread.sleep(50L);
			} catch (Throwable th) {
				break;
			}
		}

		// The child's byte count is folded into the request total and the child detached, so it is
		// counted once.
		if (this.request != null && this.request.child != null) {
			this.request.totalRead += this.request.child.totalRead;
			this.request.child = null;
		}
	}

	/**
	 * Handles the timer, enter-forward and refresh commands of the loaded page.
	 */
	private final void handleTimers(ContentLoader loader) {
		// Nothing to do when the page has no commands.
		if (this.page.commands == null
				|| this.page.commands.size() == 0)
			return;

		String url = null;
		boolean expired = false;
		TimerEvent timer = null;
		// The scan stops at the first ontimer or qualifying onenterforward event; refresh strings
		// are read until then, and a later refresh string replaces an earlier one.
		int count = this.page.commands.size();
		boolean navFlag = false;
		int ttlTick = 0;
		Object command = null;
		// timer keeps the last TimerEvent scanned, matching or not, and is used below when its id
		// is not -1.
		for (int j = 0; j < count; j++) {
			command = this.page.commands.elementAt(j);
			if (!(command instanceof TimerEvent)) {
				// A string command has the form type|url; for example "Refresh|page.wml" gives
				// type refresh and URL page.wml, while a string without a bar is skipped.
				String refStr;
				int pos;
				if (!(command instanceof String)
						|| (pos = (refStr = (String) command).indexOf('|')) == -1)
					continue;
				String refType = refStr.substring(0, pos).toLowerCase();
				String refUrl = refStr.substring(pos + 1, refStr.length());
				if (refType.equals("refresh")) {
					url = refUrl;
					expired = true;
				}
			} else {
				timer = (TimerEvent) command;
				// An ontimer event counts as expiry even when a refresh string came earlier.
				if ("ontimer".equals(timer.name)) {
					expired = true;
					break;
				}
				// An enter-forward event only counts when it carries a resource id.
				if ("onenterforward".equals(timer.name) && timer.id != -1) {
					navFlag = true;
					break;
				}
			}
		}

		// On expiry the page's own URL is submitted to RequestTask.
		if (expired) {
			RequestTask.submit(new UrlResolver(this.page.url).url, 0);
		}

		// The request is rewritten only when something fired; otherwise it is left untouched.
		if (expired || navFlag) {
			String refreshUrl = null;
			String[] keys = null;
			String[] values = null;
			// With a timer id the target comes from the page resources, otherwise from a refresh
			// string URL.
			if (timer != null && timer.id != -1) {
				Vector chain;
				if ((chain = this.page.resources.getBucket(timer.id)) != null) {
					// resolveAll returns an array whose slot 0 holds the target URL, slots 5 and 6
					// the argument names and values, and slot 9 an int array whose element 2 is
					// the tick value.
					Object[] ttlInfo = this.page.resources.resolveAll(chain);
					refreshUrl = UrlResolver.resolve(this.page.info, (String) ttlInfo[0]);
					// A target starting with this fixed prefix is replaced by the current URL and
					// marked for reload.
					if (refreshUrl != null && refreshUrl.startsWith("http://10.0.0.172")) {
						refreshUrl = this.request.currentUrl;
						this.request.forceReload = true;
					}
					// On an ontimer expiry under loadWml with a known base time, the URL is
					// prefixed with it, for example 1500 and "a.wml" give "1500;a.wml".
					if (loader != null && loader.baseTime != -1L && refreshUrl != null && expired) {
						refreshUrl = loader.baseTime + ";" + refreshUrl;
					}
					keys = (String[]) ttlInfo[5];
					values = (String[]) ttlInfo[6];
					ttlTick = ((int[]) ttlInfo[9])[2];
				}
			} else if (url != null) {
				refreshUrl = url;
			}

			// The current URL becomes the previous one before the new target, which may be null,
			// is set.
			this.request.previousUrl = this.request.currentUrl;
			this.request.currentUrl = refreshUrl;
			this.request.refresh = expired;
			this.request.forceReload = navFlag;
			this.request.argNames = keys;
			this.request.argValues = values;
			// Only the low 8 bits of the tick survive the byte cast, for example 300 becomes 44.
			this.request.extraFlags = (byte) ttlTick;
		}
	}

	/**
	 * Reads typed records from the source stream until the end marker, then closes the streams.
	 */
	public final void readStream() {
		// Any failure, including the end of the stream, just ends reading; the finally block
		// always closes both streams.
		try {
			readRecords(this.source);
		} catch (Throwable th) {
			return;
		} finally {
			this.closeStreams();
		}
	}

	/**
	 * Reads records, each an int type followed by a length, an attribute string and a payload.
	 */
	private void readRecords(InputStream stream) {
		// The wrapper is created over the given stream, so the nested calls below read through
		// chunked or block views of the same source.
		DataInputStream dataStream = new DataInputStream(stream);
		try {
			// Reserves 128 KB before any record is read.
			WebClient.browser.reserveMemory(131072);
			int tag;
			while (true) {
				// Reading stops as soon as the request is no longer active, leaving the rest of
				// the stream unread.
				if (this.request != null && !this.request.isActive())
					return;

				// Each record starts with an int tag; -1 ends this level, and an end of stream
				// throws and is swallowed by the outer catch.
				tag = dataStream.readInt();
				switch (tag) {
				case -1:
					return;
				// Resource records carry an int length, a UTF attribute naming the resource, then
				// the payload bytes.
				case 2:
				case 10010:
				case 10011:
				case 10012: {
					// countBefore and resourceLength are kept outside the inner try so the failure
					// path can skip the unread part of the payload.
					int countBefore = 0;
					int resourceLength = 0;
					try {
						resourceLength = dataStream.readInt();
						this.totalBytes += resourceLength;
						++this.chunkCount;
						// The first resource moves a request from phase 2 to phase 3.
						if (this.request != null && this.request.phase == 2)
							this.request.setPhase(3);
						String contentAttr = dataStream.readUTF();

						// The payload is skipped when reserving 64 KB plus twice its length fails
						// and memory is still low; for a 10000-byte payload that is a reservation
						// of 85536 bytes and a low-memory test at 15120.
						if (!this.browser.reserveMemory(65536 + (resourceLength << 1))
								&& Browser.isLowMemory(5120 + resourceLength)) {
							dataStream.skipBytes(resourceLength);
							break;
						}
						try {
							// A snapshot of the request read counter, compared on failure with the
							// counter afterwards.
							countBefore = this.request.counts[0];
							// The read buffer is 8192 bytes for requests of kind 2 and 2048
							// otherwise.
							byte[] payload = Utils.readBytes(dataStream, resourceLength,
									this.request.kind == 2 ? 8192 : 2048);

							// A favicon is added as a new resource and becomes the page favicon;
							// break skips the image map and the cache.
							if (Utils.hasText(contentAttr) && contentAttr.startsWith("ext:favicon")) {
								this.page.faviconId = (short) this.page.resources.addResource(
										Utils.toBytes(contentAttr), payload);
								break;
							}

							Object[] imageSlot;
							// The attribute is an image id string registered by layout command 2;
							// its payload fills the resource slot reserved there.
							if ((imageSlot = (Object[]) this.resourceMap.get(contentAttr)) != null) {
								int resourceId = ((int[]) imageSlot[0])[0];
								this.page.resources.setResource(resourceId, payload);
							}

							// A cacheable payload is stored only when a cache key and ttl were
							// recorded for that id; the ttl is converted from seconds to
							// milliseconds.
							if (RequestTask.isCacheable(1, payload) && this.timestamps != null) {
								if (this.baseUrl == null)
									this.baseUrl = Utils.baseOf(this.request.currentUrl);

								long[] cacheInfo;
								if ((cacheInfo = (long[]) this.timestamps.get(contentAttr)) != null) {
									RequestTask.cacheEntry(1, new Long(cacheInfo[0]), payload,
											cacheInfo[1] * 1000L, this.baseUrl);
								}
							}
						} catch (OutOfMemoryError oom) {
							// On memory exhaustion, memory is reserved again and the record is
							// dropped; reading continues with the next record.
							this.browser.reserveMemory(131072 + (resourceLength << 1));
						}
					} catch (OutOfMemoryError oom) {
						this.browser.reserveMemory(131072 + (resourceLength << 1));
					} catch (Throwable th) {
						// Any other failure skips the rest of the payload: for example a counter
						// of 1000 before, a length of 500 and 1200 at failure skip 300 bytes.
						try {
							int remaining;
							if (countBefore != 0 && resourceLength != 0
									&& (remaining = countBefore + resourceLength - this.request.counts[0]) > 0)
								this.source.skip(remaining);
						} catch (Exception _ex) {
						}
					}
					break;
				}
				// 20008 and 20011 mark the page as pending and fall through to 20012; only 20008
				// reads the command body through a chunked stream.
				case 20008:
				case 20011:
					page.setPending(2);
				case 20012: {
					int chunkedBody = tag == 20008 ? 1 : 0;
					// The layout header holds the chunk size, then a UTF MIME string, then an int
					// that is read and ignored below.
					this.blockSize = dataStream.readInt();
					String mimeType = dataStream.readUTF();
					int docType = 1;
					// The document type is 2 for media:wml, 3 for media:xhtml and 1 for anything
					// else.
					if (mimeType.indexOf("media:wml") != -1)
						docType = 2;
					else if (mimeType.indexOf("media:xhtml") != -1)
						docType = 3;
					// The page is prepared before any command is parsed, so parseCommands always
					// starts from a reset page.
					page.beginLoad(0);
					page.setMode(1, docType);
					page.reset();
					try {
						dataStream.readInt();
						// Memory is reserved at four bytes per chunk byte plus 64 KB.
						WebClient.browser.reserveMemory(65536 + (this.blockSize << 2));
						DataInputStream cmdInput = dataStream;
						if (chunkedBody != 0) {
							ChunkedStream chunked = new ChunkedStream(this.source);
							chunked.chunkSize = this.blockSize;
							cmdInput = new DataInputStream(chunked);
						}
						// A parsing failure is swallowed here and reading goes on with the next
						// record.
						parseCommands(cmdInput);
					} catch (Throwable th) {
					}
					break;
				}
				// A chunked sub-stream: an int chunk size and an ignored UTF string, then records
				// read recursively until its own -1 tag or failure, after which this level
				// continues.
				case 40001: {
					try {
						int chunkSize = dataStream.readInt();
						dataStream.readUTF();
						ChunkedStream chunkStream = new ChunkedStream(this.source);
						chunkStream.chunkSize = chunkSize;
						readRecords(chunkStream);
					} catch (Exception _ex) {
					}
					break;
				}
				// A content block: an int and a UTF string are ignored, then records are read
				// recursively from a ContentBlock over the source.
				case 40004: {
					try {
						dataStream.readInt();
						dataStream.readUTF();
						readRecords(new ContentBlock(this.source));
					} catch (Exception _ex) {
					}
					break;
				}
				// Records of unknown tags are skipped by their declared length, keeping the stream
				// aligned.
				default: {
					int size = dataStream.readInt();
					dataStream.readUTF();
					dataStream.skip(size);
				}
				}
			}
		} catch (OutOfMemoryError oom) {
			// Memory exhaustion ends reading and is reported to the browser.
			browser.onOutOfMemory();
		} catch (Throwable th) {
		}
	}

	/**
	 * Stops the running page tasks and updates the progress display.
	 */
	public final void stopAll() {
		// Pushes pending drawing to the view before any resources are released.
		this.page.flush();
		// Only a page whose frame id is not -1 releases its resource table here.
		if (this.page.frameId != -1) {
			this.page.resources.release();
		}
		if (this.navigationBar != null)
			this.navigationBar.showProgress();
	}

	/**
	 * Turns the byte name and value of layout command 34 into strings; any failure is ignored.
	 */
	private void applyFromBytes(byte[] left, byte[] right) {
		try {
			handleCommand(Utils.toStr(left), Utils.toStr(right));
		} catch (Exception _ex) {
		}
	}

	/**
	 * Executes a command embedded in the page stream as a name and value pair.
	 *
	 * @param cmd the command.
	 * @param rawValue the value.
	 */
	public final void handleCommand(String cmd, String rawValue) {
		// Unknown command names are ignored, and every exception, such as a null value for
		// download_prompt, is swallowed.
		try {
			// Names are compared in lower case, so "DwUrl" matches dwurl.
			cmd = cmd.toLowerCase();

			if ("sleep_and_jump".equals(cmd)) {
				page.jump(rawValue);
			} else if ("show_site_bar".equals(cmd)) {
				int pos;
				// The site bar is shown when there is no request, or when the page URL allows it.
				if (request == null || page != null && UiCommands.allowsSiteBar(page.url)) {
					// showSiteBar returns the bar position or -1; -1 leaves the page unchanged.
					if ((pos = browser.showSiteBar(rawValue, page)) != -1) {
						// The page gets flag 4 and its viewport starts below Browser.pageTop.
						page.pageFlags |= 4;
						page.setViewport(0, Browser.pageTop, Browser.screenW, Browser.screenH - Browser.pageTop);
						page.scrollTo(Browser.screenX, Browser.screenH - page.scrollY);
						// Unless option 2 is set, the current page is inserted at the bar
						// position, then selected where the page is found or removed when it is
						// not.
						if (!Utils.hasFlag(this.flags, 2)) {
							PageView current = browser.currentPage();
							navigationBar.insertPage(current, pos);
							if ((pos = navigationBar.indexOf(page)) == -1)
								navigationBar.remove(current);
							else
								navigationBar.select(pos, current);
						}
					}
				}
			} else if ("show_model".equals(cmd)) {
				browser.getUiCommands();
				UiCommands.showModel(page, rawValue);
			} else if ("show_ad2".equals(cmd)) {
				browser.getUiCommands().showAd(page, rawValue);
			} else if ("dwurl".equals(cmd)) {
				// Each download parameter goes to its fixed slot; the array is created on first
				// use.
				if (this.downloadParams == null)
					this.downloadParams = new String[8];
				this.downloadParams[0] = rawValue;
			} else if (cmd.equals("dwreferer")) {
				if (this.downloadParams == null)
					this.downloadParams = new String[8];
				this.downloadParams[1] = rawValue;
			} else if (cmd.equals("dwfilename")) {
				if (this.downloadParams == null)
					this.downloadParams = new String[8];
				this.downloadParams[3] = rawValue;
			} else if (cmd.equals("dl_method")) {
				if (this.downloadParams == null)
					this.downloadParams = new String[8];
				this.downloadParams[5] = rawValue;
			} else if (cmd.equals("dl_bodydata")) {
				if (this.downloadParams == null)
					this.downloadParams = new String[8];
				this.downloadParams[6] = rawValue;
			} else if (cmd.equals("dl_headers")) {
				if (this.downloadParams == null)
					this.downloadParams = new String[8];
				this.downloadParams[7] = rawValue;
			} else if (cmd.equals("dwcookie")) {
				if (this.downloadParams == null)
					this.downloadParams = new String[8];

				this.downloadParams[2] = rawValue;
				this.downloadParams[4] = "down:ser";

				// download_type must have come before dwcookie; 0 starts the download with type
				// byte 0, 1 with type byte 1.
				if (this.downloadType == 0) {
					this.browser.startDownload(this.navigationBar, this.downloadParams, (byte) 0);
				} else if (this.downloadType == 1)
					this.browser.startDownload(this.navigationBar, this.downloadParams, (byte) 1);
			} else if (cmd.equals("download_prompt")) {
				// Values are compared exactly, so one bit at most is set: prompt 1, install 2,
				// open 4, save 8, transform 16; any other value gives 0.
				int dwnFlags = 0;
				if (rawValue.equals("prompt"))
					dwnFlags |= 1;
				if (rawValue.equals("install"))
					dwnFlags |= 2;
				if (rawValue.equals("open"))
					dwnFlags |= 4;
				if (rawValue.equals("save"))
					dwnFlags |= 8;
				if (rawValue.equals("transform"))
					dwnFlags |= 16;
				browser.getUiCommands();
				UiCommands.showDownloadPrompt(page, dwnFlags);
			} else if (cmd.equals("set_para")) {
				// Only values starting with upload_href are kept, and then stored whole.
				if (rawValue.startsWith("upload_href"))
					RequestTask.uploadHref = rawValue;
			} else if (cmd.toLowerCase().equals("favorec")) {
				// The name is lower-cased again before this comparison, with the same result.
				FavoriteStore.add(rawValue);
			} else if (cmd.equals("pt")) {
				browser.getUiCommands();
				UiCommands.showPt(page, rawValue);
			} else if ("download_type".equals(cmd)) {
				// Other values leave the download type as it was.
				if ("download_by_ucweb".equals(rawValue))
					this.downloadType = 0;
				else if ("download_by_external_browser".equals(rawValue))
					this.downloadType = 1;
			} else if ("foldstart".equals(cmd)) {
				// A plain name gives fold state 1; "name:open" gives state 0 and any other suffix
				// keeps 1.
				int foldState = 1;
				String foldName = rawValue;
				if (foldName.indexOf(":") != -1) {
					String[] parts;
					foldName = (parts = Utils.split(foldName, ":"))[0];

					if ("open".equals(parts[1]))
						foldState = 0;
				}
				browser.getUiCommands();
				UiCommands.foldStart(page, foldName, foldState);
			} else if ("foldend".equals(cmd)) {
				page.endFold();
			} else if ("ucfocus".equals(cmd)) {
				// Focus requests are honoured only on pages whose frame id is -1.
				if (this.page.frameId == -1) {
					browser.getUiCommands();
					UiCommands.focusUc(page, rawValue);
				}
			} else if ("show_lp".equals(cmd)) {
				browser.getUiCommands().showLp(page, rawValue, browser);
			} else if ("ucweb_ext_param".equals(cmd) && page != null
					&& page.info != null) {
				// Existing extension parameters are cleared before the new ones are set with the
				// page label.
				UiCommands.clearExt();
				UiCommands.setExtParam(rawValue, page.info.label);
				request.ucExtParamSet = true;
			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * Maps signed ints to unsigned so small negatives stay short: 0 to 0, -1 to 1, 1 to 2, -2 to
	 * 3.
	 */
	private static int zigzagEncode(int value) {
		return value << 1 ^ value >> 31;
	}

	/**
	 * Computes the encoded size of the fields of a node.
	 */
	private static int computeSize(DataNode node) {
		// Must count exactly the bytes that writeFields writes, because the result becomes the
		// length prefix of a nested message.
		int total = 0;
		// Each child slot may hold a chain of repeated values linked through next.
		int count = childCount(node);
		for (int i = 0; i < count; i++) {
			DataNode child = getChild(node, i);
			if (child != null) {
				// A null value is skipped; continue in a do-while goes to the loop test, so the
				// chain still advances.
				do {
					Object v = child.value;
					if (v == null)
						continue;
					switch (child.type) {
					case 1:
						if (v instanceof Integer) {
							int w = ((Integer) v).intValue();
							// The key size depends only on the tag, since the 3 wire-type bits
							// never add a byte; a negative type 1 value is counted as 5 bytes,
							// matching what writeVarint emits for it.
							total += varintSize(child.tag << 3) + (w < 0 ? 5 : varintSize(w));
						}
						break;
					case 2:
						if (v instanceof Integer) {
							int w = ((Integer) v).intValue();
							total += varintSize(child.tag << 3) + varintSize(w);
						}
						break;
					case 3:
						if (v instanceof Integer) {
							int w = ((Integer) v).intValue();
							total += varintSize(child.tag << 3) + varintSize(zigzagEncode(w));
						}
						break;
					case 4:
						if (v instanceof Integer) {
							total += varintSize(child.tag << 3);
							total += 4;
						}
						break;
					case 5:
						if (v instanceof Integer) {
							total += varintSize(child.tag << 3);
							total += 4;
						}
						break;
					case 9:
						if (v instanceof Long) {
							total += varintSize(child.tag << 3);
							total += 8;
						}
						break;
					case 10:
						if (v instanceof Long) {
							total += varintSize(child.tag << 3);
							total += 8;
						}
						break;
					case 11:
						if (v instanceof Boolean) {
							total += varintSize(child.tag << 3);
							total += 1;
						}
						break;
					case 12:
						if (v instanceof String)
							total += sizeOfBytesField(child.tag, Utils.toBytes((String) v));
						break;
					case 13:
						if (v instanceof byte[])
							total += sizeOfBytesField(child.tag, (byte[]) v);
						break;
					case 14: {
						// A nested message costs its key, the varint of its length and the length
						// itself; for example an inner size of 200 with tag 3 gives 1 + 2 + 200 =
						// 203.
						int inner = computeSize(child);
						total += varintSize(child.tag << 3) + varintSize(inner) + inner;
						break;
					}
					default:
						break;
					}
				} while ((child = child.next) != null);
			}
		}
		return total;
	}

	/**
	 * Copies tag, type and the repeated marker, and for type 14 the child templates recursively;
	 * values and the next chain are not copied, so the result is an empty template.
	 */
	private static DataNode copyNode(DataNode src) {
		DataNode dest = new DataNode();
		dest.tag = src.tag;
		dest.type = src.type;
		dest.wireType = src.wireType;
		if (src.type == 14) {
			Object[] srcChildren = (Object[]) src.value;
			Object[] dstChildren = new Object[srcChildren.length];
			for (int i = 0; i < srcChildren.length; i++) {
				dstChildren[i] = copyNode((DataNode) srcChildren[i]);
			}
			dest.value = dstChildren;
		}
		return dest;
	}

	/**
	 * Makes a new root holding empty copies of each child template, giving findEntries a blank
	 * format for every further chain entry.
	 */
	private static DataNode copyChildren(DataNode src) {
		DataNode dest = new DataNode();
		Object[] srcChildren = (Object[]) src.value;
		Object[] dstChildren = new Object[srcChildren.length];
		for (int i = 0; i < srcChildren.length; i++) {
			dstChildren[i] = copyNode((DataNode) srcChildren[i]);
		}
		dest.value = dstChildren;
		return dest;
	}

	/**
	 * Writes a field key made of the tag and the wire type.
	 */
	private static void writeTag(int tag, int wt, DataOutputStream out) throws IOException {
		// The key packs the tag above 3 wire-type bits; for example tag 2 with wire type 2 gives
		// 18.
		writeVarint(tag << 3 | wt, out);
	}

	/**
	 * Writes a length-delimited field (wire type 2).
	 */
	private static void writeBytesField(int tag, byte[] data, DataOutputStream dos) throws IOException {
		// Order matters: key, then length varint, then the raw bytes.
		writeTag(tag, 2, dos);
		writeVarint(data.length, dos);
		dos.write(data, 0, data.length);
	}

	private static int sizeOfBytesField(int tag, byte[] value) {
		// Counts key, length varint and data; for example tag 1 with 200 bytes gives 1 + 2 + 200 =
		// 203.
		int len = value.length;
		return varintSize(tag << 3) + varintSize(len) + len;
	}

	/**
	 * Calculate the wire size of an int value encoded as a varint.
	 */
	private static int varintSize(int a) {
		// Each byte holds 7 bits, so values below 128 take 1 byte, below 16384 2, below 2^21 3,
		// below 2^28 4, and larger or negative values 5; for example 300 takes 2.
		return (a & 0xffffff80) == 0 ? 1
				: (a & 0xffffc000) == 0 ? 2
						: (a & 0xffe00000) == 0 ? 3
								: (a & 0xf0000000) == 0 ? 4 : 5;
	}

	/**
	 * Writes an int as a base-128 varint.
	 */
	private static void writeVarint(int v, DataOutputStream dos) throws IOException {
		// Non-negative values are built in a buffer with the continuation bit on every byte, and
		// the bit is then cleared on the last byte written.
		if ((v & 0x80000000) == 0) {
			byte[] bb = new byte[5];
			int i = 0;
			// For example 300 gives 0xAC then 0x82, and clearing the bit on the last byte leaves
			// 0xAC 0x02.
			bb[i++] = (byte) (v | 0x00000080);
			if (v >= 0x80) {
				bb[i++] = (byte) ((v >> 7) | 0x00000080);
				if (v >= 0x4000) {
					bb[i++] = (byte) ((v >> 14) | 0x00000080);
					if (v >= 0x200000) {
						bb[i++] = (byte) ((v >> 21) | 0x00000080);
						if (v >= 0x10000000) {
							bb[i++] = (byte) (v >> 28);
						} else {
							bb[i - 1] = (byte) (bb[i - 1] & 0x7F);
						}
					} else {
						bb[i - 1] = (byte) (bb[i - 1] & 0x7F);
					}
				} else {
					bb[i - 1] = (byte) (bb[i - 1] & 0x7F);
				}
			} else {
				bb[i - 1] = (byte) (bb[i - 1] & 0x7F);
			}
			dos.write(bb, 0, i);
		} else {
			// Negative values go through an unsigned shift loop and always take 5 bytes; for
			// example -1 gives FF FF FF FF 0F.
			while (true) {
				if ((v & 0xFFFFFFFFFFFFFF80L) == 0L) {
					dos.write(v);
					break;
				} else {
					dos.write((v & 0x7F) | 0x80);
					v >>>= 7;
				}
			}
		}
	}

	/**
	 * Writes the low byte first; for example 0x01020304 gives 04 03 02 01.
	 */
	private static void writeFixed32(DataOutputStream out, int value)
			throws IOException {
		out.writeByte(value & 0xff);
		out.writeByte(value >> 8 & 0xff);
		out.writeByte(value >> 16 & 0xff);
		out.writeByte(value >>> 24);
	}

	private static int readFixed32(DataInputStream in)
			throws IOException {
		// Reassembles four bytes with the first one lowest, the inverse of writeFixed32.
		return (in.readByte() & 0xff)
				| (in.readByte() & 0xff) << 8
				| (in.readByte() & 0xff) << 16
				| (in.readByte() & 0xff) << 24;
	}

	/**
	 * Decodes up to 5 bytes, 7 bits each, low group first; for example 0xAC 0x02 gives 44 | 2 << 7
	 * = 300.
	 */
	private static int readVarint(DataInputStream din) throws IOException {
		byte b = din.readByte();
		if (b >= 0)
			return b;
		int result = b & 0x7F;
		if ((b = din.readByte()) >= 0) {
			result |= b << 7;
		} else {
			result |= (b & 0x7F) << 7;
			if ((b = din.readByte()) >= 0) {
				result |= b << 14;
			} else {
				result |= (b & 0x7F) << 14;
				if ((b = din.readByte()) >= 0) {
					result |= b << 21;
				} else {
					result |= (b & 0x7F) << 21;

					// The fifth byte supplies bits 28 and up; bits beyond 32 are lost.
					result |= (b = din.readByte()) << 28;
					// A fifth byte with the continuation bit set means a 10-byte encoding, whose
					// remaining bytes are consumed up to the terminating one.
					if (b < 0) {
						// skip the remaining bytes of a 64-bit varint
						for (int i = 0; i < 5; i++)
							if (din.readByte() >= 0)
								return result;
					}
				}
			}
		}
		return result;
	}

	private static long readFixed64(DataInputStream in)
			throws IOException {
		// Eight bytes with the first one lowest, matching the inline write in writeFields.
		return (long) (in.readByte() & 0xff)
				| (long) (in.readByte() & 0xff) << 8
				| (long) (in.readByte() & 0xff) << 16
				| (long) (in.readByte() & 0xff) << 24
				| (long) (in.readByte() & 0xff) << 32
				| (long) (in.readByte() & 0xff) << 40
				| (long) (in.readByte() & 0xff) << 48
				| (long) (in.readByte() & 0xff) << 56;
	}

	/**
	 * A negative length is rejected before any allocation.
	 */
	private static byte[] readLengthBytes(DataInputStream in, int len) throws IOException {
		if (len < 0)
			throw new IOException();
		// Buffers grow from at most 4096 bytes, so a large declared length does not allocate its
		// full size up front.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 4096));
		byte[] chunk = new byte[Math.min(len, 4096)];
		int left = len;
		// Reads in chunks until the declared length is met; a length of 0 returns an empty array.
		while (left > 0) {
			int n = in.read(chunk, 0, Math.min(left, chunk.length));
			// The stream ending before the declared length is an error rather than a short result.
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			left -= n;
		}
		return buf.toByteArray();
	}

	/**
	 * Turns a read failure into 0, which readFields treats as the end of the message.
	 */
	private static int readVarintSafe(DataInputStream din) {
		try {
			return readVarint(din);
		} catch (IOException _ex) {
			// An end of stream therefore ends the field loop quietly instead of throwing.
			return 0;
		}
	}

	/**
	 * The node value must be an Object[] of children; an index outside it, or a slot holding
	 * something other than a DataNode, gives null.
	 */
	public static DataNode getChild(DataNode node, int index) {
		Object[] children = (Object[]) node.value;
		if (index >= children.length || index < 0)
			return null;
		Object child = children[index];
		if (child instanceof DataNode) {
			return (DataNode) child;
		}
		return null;
	}

	/**
	 * Counts every slot, including empty ones that getChild reports as null.
	 */
	private static int childCount(DataNode node) {
		Object[] children = (Object[]) node.value;
		return children.length;
	}

	/**
	 * Reads encoded fields into the matching child nodes of a template node; unknown fields are skipped.
	 *
	 * @param in the input stream
	 * @param node the template node
	 * @throws IOException
	 *             on a read error or an unknown wire type
	 */
	public static void readFields(DataInputStream in, DataNode node) throws IOException {
		// Null input or template does nothing.
		if (in == null || node == null)
			return;

		int key;
		// A key of 0, or a failed read, ends this message.
		while ((key = readVarintSafe(in)) != 0) {
			// For example key 18 gives tag 2 and wire type 2.
			int fieldTag = key >> 3;
			DataNode subNode = null;
			Object[] children = (Object[]) node.value;
			// The first child template with a matching tag receives the value.
			for (int i = 0, cnt = children.length; i < cnt; i++) {
				if (!(children[i] instanceof DataNode))
					continue;

				DataNode child = (DataNode) children[i];
				if (fieldTag != child.tag)
					continue;

				subNode = child;
				break;
			}

			if (subNode != null) {
				int wireType = key & 7;
				int wt;
				// Maps the template type to the wire type it expects: varint types give 0, types 4
				// and 5 give 5 (four bytes), 9 and 10 give 1 (eight bytes), and 12 to 14 give 2
				// (length-delimited).
				switch (subNode.type) {
				case 1:
				case 2:
				case 3:
				case 6:
				case 7:
				case 8:
				case 11:
					wt = 0;
					break;
				case 4:
				case 5:
					wt = 5;
					break;
				case 9:
				case 10:
					wt = 1;
					break;
				case 12:
				case 13:
				case 14:
					wt = 2;
					break;
				default:
					wt = -1;
					break;
				}

				// A known tag with an unexpected wire type falls through to the skip below, like
				// an unknown tag.
				if (wireType == wt) {
					DataNode target = subNode;
					DataNode last = null;
					// A template whose wireType is 3 takes repeated values.
					boolean repeated = subNode.wireType == 3;
					if (repeated) {
						// repeated fields append a copy of the template to the chain
						if (!subNode.copied) {
							// Walks to the end of the chain so the new copy is appended after all
							// earlier values.
							for (last = subNode; last.next != null; last = last.next) {
							}
							// Each occurrence fills a fresh copy; only a template with its copied
							// flag set is filled in place, and that flag is cleared so the next
							// occurrence makes a copy.
							target = copyNode(subNode);
						} else {
							subNode.copied = false;
						}
					}
					switch (target.type) {
					case 1:
					case 2:
						target.value = new Integer(readVarint(in));
						break;
					case 3: {
						int v = readVarint(in);
						// Zigzag decoding, the inverse of zigzagEncode: 3 gives 1 ^ -1 = -2.
						target.value = new Integer(v >>> 1 ^ -(v & 1));
						break;
					}
					case 6:
					case 7:
					case 8:
						// No value is kept for these types, as writeFields writes none, but the
						// varint is consumed so that the next key is read in its place.
						readVarint(in);
						break;
					case 4:
					case 5:
						target.value = new Integer(readFixed32(in));
						break;
					case 9:
					case 10:
						target.value = new Long(readFixed64(in));
						break;
					case 11:
						target.value = new Boolean(readVarint(in) != 0);
						break;
					case 12:
					case 13: {
						// Type 13 keeps the raw bytes, type 12 converts them to a string.
						byte[] arr = readLengthBytes(in, readVarint(in));
						if (target.type == 13) {
							target.value = arr;
						} else {
							target.value = Utils.toStr(arr);
						}
						break;
					}
					case 14: {
						// A nested message is read through a stream bounded to its length.
						int len = readVarint(in);
						BoundedStream boundedStream = new BoundedStream(in, len);
						readFields(new DataInputStream(boundedStream), target);
						// Bytes left after the inner loop ends, for example at an early zero key,
						// are skipped so the outer stream stays aligned.
						if (boundedStream.remaining > 0) {
							in.skip(boundedStream.remaining);
						}
						break;
					}
					default:
						break;
					}
					// The filled copy is linked only after reading succeeded, so a failed read
					// leaves the chain unchanged.
					if (repeated && last != null)
						last.next = target;
					continue;
				}
			}

			// Skips the value by wire type: varint, eight bytes, a length-delimited run, or four
			// bytes; any other wire type cannot be skipped and ends the read with an IOException.
			switch (key & 7) {
			case 0:
				readVarint(in);
				break;
			case 1:
				readFixed64(in);
				break;
			case 2:
				in.skip(readVarint(in));
				break;
			case 5:
				readFixed32(in);
				break;
			default:
				throw new IOException();
			}
		}
	}

	/**
	 * Writes the fields of the child nodes of a node.
	 *
	 * @param out the out.
	 * @param node the node.
	 * @throws IOException
	 */
	public static void writeFields(DataOutputStream out, DataNode node)
			throws IOException {
		// Writes in child slot order and walks each repeated chain through next.
		DataNode child;
		for (int i = 0, cnt = childCount(node); i < cnt; i++) {
			if ((child = getChild(node, i)) != null) {
				do {
					int tag = child.tag;
					Object v = child.value;
					// A null value writes nothing; continue in a do-while goes to the loop test,
					// so the chain still advances.
					if (v == null)
						continue;
					switch (child.type) {
					case 1:
						if (v instanceof Integer) {
							writeTag(tag, 0, out);
							writeVarint(((Integer) v).intValue(), out);
						}
						break;
					case 2:
						if (v instanceof Integer) {
							writeTag(tag, 0, out);
							writeVarint(((Integer) v).intValue(), out);
						}
						break;
					case 3:
						if (v instanceof Integer) {
							writeTag(tag, 0, out);
							writeVarint(zigzagEncode(((Integer) v).intValue()), out);
						}
						break;
					case 4:
						if (v instanceof Integer) {
							writeTag(tag, 5, out);
							writeFixed32(out, ((Integer) v).intValue());
						}
						break;
					case 5:
						if (v instanceof Integer) {
							writeTag(tag, 5, out);
							writeFixed32(out, ((Integer) v).intValue());
						}
						break;
					case 9:
					case 10:
						// Both eight-byte types are written low byte first, the layout readFixed64
						// expects.
						if (v instanceof Long) {
							writeTag(tag, 1, out);
							long lv = ((Long) v).longValue();
							out.write((int) lv & 0xFF);
							out.write((int) (lv >> 8) & 0xFF);
							out.write((int) (lv >> 16) & 0xFF);
							out.write((int) (lv >> 24) & 0xFF);
							out.write((int) (lv >> 32) & 0xFF);
							out.write((int) (lv >> 40) & 0xFF);
							out.write((int) (lv >> 48) & 0xFF);
							out.write((int) (lv >> 56) & 0xFF);
						}
						break;
					case 11:
						if (v instanceof Boolean) {
							writeTag(tag, 0, out);
							writeVarint(((Boolean) v).booleanValue() ? 1 : 0, out);
						}
						break;
					case 12:
						if (v instanceof String) {
							writeBytesField(tag, Utils.toBytes((String) v), out);
						}
						break;
					case 13:
						if (v instanceof byte[]) {
							writeBytesField(tag, (byte[]) v, out);
						}
						break;
					case 14: {
						// The size is computed first because the length prefix must come before
						// the nested body.
						int len = computeSize(child);
						writeTag(tag, 2, out);
						writeVarint(len, out);
						writeFields(out, child);
						break;
					}
					default:
						break;
					}
				} while ((child = child.next) != null);
			}
		}
	}

	/**
	 * Reads a record header and handles a session record or a resource bundle.
	 *
	 * @return true if session entries were stored or removed
	 */
	public final boolean readPageRecord() {
		// Only a session record can make this true; resource bundles always leave it false.
		boolean valid = false;
		try {
			// A 4-byte header: byte 0 selects the record kind, bytes 1 and 2 are ignored, byte 3
			// is a status code.
			int version = 0xff & this.input.readByte();
			this.input.readByte();
			this.input.readByte();
			int mode = 0xff & this.input.readByte();
			switch (version) {
			// A resource bundle: 12 more header bytes, then an encoded tree whose child 0 chain
			// holds one entry per resource.
			case 'b': {
				DataNode root = null;
				ResourceCache cache = ResourceCache.getInstance();
				try {
					this.input.skipBytes(12);
					root = cache.createTree();
					readFields(this.input, root);
					for (DataNode entryNode = getChild(root, 0); entryNode != null; entryNode = entryNode.next) {
						// Child 2 is the entry type, compared in lower case with
						// ResourceCache.names.
						String type = String.valueOf(getChild(entryNode, 2).value);
						boolean isUpdate = false;
						if (type != null) {
							String lowerType = type.toLowerCase();
							for (int ti = 0; ti < ResourceCache.names.length; ++ti) {
								if (lowerType.equals(ResourceCache.names[ti])) {
									isUpdate = true;
									break;
								}
							}
						}
						DataNode keyNode = getChild(entryNode, 3);
						DataNode dataNode = getChild(entryNode, 4);
						String key = String.valueOf(keyNode.value);
						byte[] tree = (byte[]) dataNode.value;

						if (Utils.hasText(key)) {
							// A non-empty payload of a listed type is stored with mode 1, anything
							// else with mode 2; the key is then touched.
							cache.store(key, tree, tree.length != 0 && isUpdate ? (byte) 1 : (byte) 2);
							cache.touch(key);
						}
					}
				} finally {
					Utils.freeNode(root);
				}
				break;
			}
			// A session record is read only with status 200.
			case '\\':
				if (200 == mode)
					valid = this.readSessionRecord(this.input);
				break;
			default:
				break;
			}
		} catch (Exception _ex) {
		}
		// Every exception above is swallowed, leaving false.
		return valid;
	}

	/**
	 * Skips 12 header bytes, decodes the session tree, stores its entries in the browser cache,
	 * then applies the title, host, path and user agent settings it carries.
	 */
	private boolean readSessionRecord(DataInputStream dataInput) {
		DataNode root = null;
		try {
			dataInput.skipBytes(12);
			this.browser.getUiCommands();
			root = UiCommands.newSessionTree();
			readFields(dataInput, root);

			Hashtable storage = this.browser.getCache();
			// The return value reports whether entries were stored or removed.
			boolean changed = storeEntries(storage, root);

			// Root children 1 to 6 hold title, server host, server path, agent host, agent path
			// and agent type; empty or non-string values are ignored.
			Object value = getChild(root, 1).value;
			String title = value instanceof String ? (String) value : null;
			if (Utils.hasText(title)) {
				this.browser.getUiCommands().title = title;
			}

			// Set when any host or path changes, so the global refresh below runs at most once.
			boolean force = false;
			value = getChild(root, 2).value;
			String host = value instanceof String ? (String) value : null;
			if (Utils.hasText(host)) {
				Browser.serverHost = host;
				force = true;
			}

			value = getChild(root, 3).value;
			String path = value instanceof String ? (String) value : null;
			if (Utils.hasText(path)) {
				Browser.serverPath = path;
				force = true;
			}

			value = getChild(root, 4).value;
			host = value instanceof String ? (String) value : null;
			if (Utils.hasText(host)) {
				UiCommands.uaHost = host;
				force = true;
			}

			value = getChild(root, 5).value;
			path = value instanceof String ? (String) value : null;
			if (Utils.hasText(path)) {
				UiCommands.uaPath = path;
				force = true;
			}

			DataNode typeNode = getChild(root, 6);
			Integer uaType = typeNode != null && typeNode.value instanceof Integer ? (Integer) typeNode.value : null;
			if (uaType != null)
				UiCommands.uaType = uaType.byteValue();

			// A user agent that was unset or differs from the browser's also forces a refresh and
			// is recorded as changed.
			if (Utils.isUnset(UiCommands.uaAgent) || !Browser.userAgent.equals(UiCommands.uaAgent)) {
				force = true;
				UiCommands.uaChanged = true;
				UiCommands.uaAgent = Browser.userAgent;
			}

			if (force)
				Globals.refreshAll();

			// Child 7 holds settings; when its first child is a string, any earlier cached copy is
			// freed and replaced by a fresh copy carrying the values of children 0 to 2.
			DataNode settings = getChild(root, 7);
			if (getChild(settings, 0).value instanceof String) {
				if (UiCommands.cachedRoot != null) {
					Utils.freeNode(UiCommands.cachedRoot);
					UiCommands.cachedRoot = null;
				}
				getChild(UiCommands.cachedRoot = copyChildren(settings), 0).value = getChild(settings, 0).value;
				getChild(UiCommands.cachedRoot, 1).value = getChild(settings, 1).value;
				getChild(UiCommands.cachedRoot, 2).value = getChild(settings, 2).value;
			}

			// The resource list is decoded from its own cache entry with the list format from
			// UiCommands.
			if (storage.containsKey("reslist")) {
				this.browser.getUiCommands();
				Vector list;
				// Only the first decoded blob is used.
				if ((list = findEntries(storage, "reslist", UiCommands.resListFormat(), null)) != null
						&& !list.isEmpty()) {
					DataNode itemBlob = (DataNode) list.elementAt(0);
					DataNode entry = getChild(itemBlob, 0);
					Vector refs = new Vector();
					// The current URL always leads the reference list.
					refs.addElement(this.request.currentUrl);
					do {
						DataNode urlNode = getChild(entry, 1);
						String out = urlNode.value instanceof String ? (String) urlNode.value : null;
						if (Utils.hasText(out)) {
							if (out.startsWith("http://")) {
								out = out.substring(7);
							}
							refs.addElement(out);
						}

						// A URL that UiCommands has not cached gets a placeholder node keyed by
						// the entry's child 0, with key and url set to "null", args holding the
						// URL and time 0, and a default expiry of 86400.
						if (Utils.hasText(out) && !this.browser.getUiCommands().isCached(out)) {
							DataNode keyNode2 = getChild(entry, 0);
							DataNode expiryNode2 = getChild(entry, 2);
							int expiry2 = expiryNode2.value instanceof Integer
									? ((Integer) expiryNode2.value).intValue() : 86400;
							String storedKey2 = (String) keyNode2.value;
							DataNode cache = new DataNode();
							cache.key = "null";
							cache.url = "null";
							cache.args = new Object[] { out, new Long(0L) };
							cache.expiry = expiry2;
							this.browser.getCache().put(storedKey2, cache);
						}
					} while ((entry = entry.next) != null);

					if (refs.size() > 0) {
						// All references, including the current URL, are handed to UiCommands in
						// one call.
						this.browser.getUiCommands().addAll(refs);
					}
					refs.removeAllElements();
					Utils.freeNode(itemBlob);
				}
			}
			return changed;
		} catch (Exception _ex) {
			return false;
		} finally {
			Utils.freeNode(root);
		}
	}

	/**
	 * Walks the entry chain under child 0; each entry has its own try and the finally advances, so
	 * a bad entry does not stop the rest.
	 */
	private boolean storeEntries(Hashtable storage, DataNode root) {
		boolean valid = false;
		DataNode entry = getChild(root, 0);
		long now = System.currentTimeMillis();
		do {
			try {
				DataNode key = getChild(entry, 0);
				DataNode val = getChild(entry, 1);
				DataNode exp = getChild(entry, 2);
				DataNode hasCookie = getChild(entry, 3);
				DataNode isPrivate = getChild(entry, 4);
				DataNode isReference = getChild(entry, 5);
				DataNode data = getChild(entry, 7);
				String storedKey = key.value instanceof String ? (String) key.value : null;
				String storedValue = val.value instanceof String ? (String) val.value : null;
				// Missing expiry defaults to 86400, and the three flags are true only for an
				// Integer value of 1.
				int expiry = exp.value instanceof Integer ? ((Integer) exp.value).intValue() : 86400;
				boolean hasCookieFlag = hasCookie.value instanceof Integer ? ((Integer) hasCookie.value).intValue() == 1 : false;
				boolean privateFlag = isPrivate.value instanceof Integer ? ((Integer) isPrivate.value).intValue() == 1 : false;
				boolean referenceFlag = isReference.value instanceof Integer ? ((Integer) isReference.value).intValue() == 1 : false;
				byte[] payload = data.value instanceof byte[] ? (byte[]) data.value : null;
				if (Utils.hasText(storedKey)) {
					// A key whose stored value equals this fixed marker string is recycled and
					// removed from the table instead of being stored.
					if ("00000000".equals(storedValue) && storage.containsKey(storedKey)) {
						Utils.recycle((DataNode) storage.get(storedKey));
						storage.remove(storedKey);
						valid = true;
					} else if (payload != null) {
						// These two keys also refresh the navigation UI.
						if (storedKey.equals("lp_navi") || storedKey.equals("sl_side_bar")) {
							UiCommands.refreshNav();
						}
						DataNode cacheEntry;
						DataNode previous = null;
						if (storage.containsKey(storedKey)) {
							DataNode existing = (DataNode) storage.get(storedKey);
							// A dialog arriving while a non-trivial one is held gets a new node at
							// the end of the chain, so dialogs are kept in arrival order; the
							// head's url takes the new value.
							if ("lp_dialog".equals(storedKey) && existing.value != null
									&& ((byte[]) existing.value).length > 1) {
								// dialogs are queued at the end of the chain
								existing.url = storedValue;
								while (existing.next != null) {
									existing = existing.next;
								}
								cacheEntry = new DataNode();
								existing.next = cacheEntry;
							} else if ("iu_url_input".equals(storedKey)) {
								previous = existing;
								existing.tag = -1;
								cacheEntry = new DataNode();
								storage.put(storedKey, cacheEntry);
							} else {
								// Any other existing key is overwritten in place.
								cacheEntry = existing;
							}
						} else {
							cacheEntry = new DataNode();
							storage.put(storedKey, cacheEntry);
						}
						cacheEntry.key = storedKey;
						cacheEntry.url = storedValue;
						// args records the page URL and the time the entry was stored.
						cacheEntry.args = new Object[] { this.request.currentUrl, new Long(now) };
						cacheEntry.expiry = expiry;
						cacheEntry.type = hasCookieFlag ? (byte) 0 : (byte) 1;
						// The private flag lands in copied, which makes findEntries read the blob
						// through a ChunkedStream.
						cacheEntry.copied = privateFlag;
						// wireType counts trailing bytes that findEntries ignores: 0 normally, 2
						// for reference payloads.
						cacheEntry.wireType = 0;
						if (referenceFlag) {
							try {
								Utils.freeBytes(payload);
							} catch (Exception _ex) {
							}
							cacheEntry.wireType = 2;
						}
						cacheEntry.value = payload;
						// Tag -1 marks the node as decodable; findEntries refuses any node with
						// another tag.
						cacheEntry.tag = -1;

						if ("iu_url_input".equals(storedKey)) {
							this.browser.uiCommands.replaceEntry(previous, cacheEntry);
						}
						valid = true;
					}
				}
			} catch (Exception _ex) {
			} finally {
				entry = entry.next;
			}
		} while (entry != null);

		return valid;
	}

	/**
	 * Find a cache entry and try to deserialize it.
	 */
	public static Vector findEntries(Hashtable storage,
			String key, DataNode format) {
		// Without a browser, only the global lookup replaces an empty blob.
		return findEntries(storage, key, format, null);
	}

	/**
	 * Decodes each node of the chain stored under the key into a copy of the format and returns
	 * the decoded trees in chain order; null when the key is absent or nothing decodes.
	 */
	public static Vector findEntries(Hashtable storage,
			String key, DataNode format, Browser browser) {
		Vector builder = null;

		if (storage.containsKey(key)) {
			DataNode valueNode = (DataNode) storage.get(key);
			do {
				byte[] blob = (byte[]) valueNode.value;
				// A blob of 1 byte or less is replaced by a node found through UiCommands or
				// Globals; when neither has one the whole lookup returns null, and if the found
				// node is empty too, the walk moves to its next node.
				if (blob == null || blob.length <= 1) {
					valueNode = browser == null ? null : browser.getUiCommands().findEntry(key);
					if (valueNode == null)
						valueNode = Globals.findNode(key);
					if (valueNode == null)
						return null;
					if ((blob = (byte[]) valueNode.value) == null || blob.length <= 1) {
						valueNode = valueNode.next;
						continue;
					}
				}

				// Any node without tag -1 aborts the whole lookup with null, even after earlier
				// entries decoded.
				if (valueNode.tag != -1)
					return null;

				// The last wireType bytes of the blob are not decoded; for a 10-byte blob with
				// wireType 2 only 8 bytes are read.
				ByteArrayInputStream bais = new ByteArrayInputStream(blob, 0, blob.length - valueNode.wireType);
				ChunkedStream cin = null;
				DataInputStream dataInput;
				// Private entries are read through a ChunkedStream with no chunk limit.
				if (valueNode.copied) {
					cin = new ChunkedStream(bais);
					cin.chunkSize = Integer.MAX_VALUE;
					dataInput = new DataInputStream(cin);
				} else {
					dataInput = new DataInputStream(bais);
				}

				// A failed decode drops only that entry; the walk continues with the next node.
				try {
					readFields(dataInput, format);
					if (builder == null)
						builder = new Vector();
					builder.addElement(format);
				} catch (Exception _ex) {
				} finally {
					// A further node gets a fresh copy of the format so the returned trees share
					// no values.
					if ((valueNode = valueNode.next) != null) {
						format = copyChildren(format);
					}
					try {
						bais.close();
						if (cin != null)
							cin.close();
						dataInput.close();
					} catch (Exception _ex) {
					}
				}
			} while (valueNode != null);

			return builder;
		}

		return null;
	}

	/**
	 * Reads the layout commands of a page and builds the page from them.
	 *
	 * @param input Stream to read from.
	 */
	private void parseCommands(DataInputStream input) {
		// These arrays are reused for every command; readCommand clears and refills them, so a
		// value only lasts for one command.
		boolean[] parameters = new boolean[4];
		byte[] styleValues = new byte[4];
		int[] numerics = new int[7];
		short[] commandIds = new short[4];
		// Positions and sizes are packed two to an int: the high 12 bits hold x or width and the
		// low 20 bits y or height; for example (10 << 20) | 300 gives x 10 and y 300.
		byte[][] payloads = new byte[5][];
		// Final page bounds from the page command 32, applied by the end command 112.
		int finalWidth = -1;
		int finalHeight = -1;
		byte[] presence = new byte[5];
		int commandCount = 0;
		int rangeIndex = 0;
		boolean foldOpen = false;
		boolean blockPushed = false;
		boolean linkFlag = false;
		// Id of the link block that is currently open as a run, -1 when none is.
		short currentBlockId = -1;
		// Descriptor of the latest link from command 33; id 0 in later commands refers to it.
		byte[] descBuffer = null;

		// Starts a fresh id table for this page; commands 33 and 35 add to it and later commands
		// refer to their ids.
		PageLoader.pendingItems = new Vector(10);

		try {
			while (true) {
				// An end of stream throws here and is handled by the catch below.
				byte command = readCommand(input, payloads, numerics, styleValues, parameters,
						commandIds, presence);
				commandCount++;

				// An open link run closes as soon as a command other than text block 12 or image 2
				// arrives.
				if (blockPushed && command != 12 && command != 2) {
					blockPushed = false;
					currentBlockId = -1;
					page.endRun();
				}

				// An open input range closes unless the next command is 7, 37 or 38.
				if (linkFlag && command != 7 && command != 37 && command != 38) {
					linkFlag = false;
					page.endRange(rangeIndex);
					rangeIndex = 0;
				}

				// Stops when the request is cancelled, or on every 128th command when memory stays
				// below 1024 even after trying to reserve 128 KB; the finally block still marks
				// the page.
				if (request != null && !request.isActive()
						|| (commandCount & 127) == 0 && Browser.isLowMemory(1024) && !browser.reserveMemory(131072)
								&& Browser.isLowMemory(1024)) {
					return;
				}

				// Every 32 commands the navigation bar ticks, if at least 400 ms have passed since
				// Browser.lastTick.
				if ((commandCount & 31) == 0
						&& System.currentTimeMillis() - Browser.lastTick > 400L
						&& navigationBar != null)
					navigationBar.tick();

				switch (command) {
				case 1:
				case 12: {
					// Commands 1 and 12 place text; 12 can also open a link run around it.
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;
					int width = numerics[1] >>> 20;
					int height = numerics[1] & 1048575;
					byte[] textPayload = payloads[1];
					// Command 12 without a colour parameter (presence bit 4 for numerics[2]) uses
					// a default colour from Globals; command 1 uses numerics[2] even when absent,
					// giving 0.
					int color = command != 1 && !Utils.hasFlag(presence[0], 4)
							? Globals.fallbackCodes[142]
							: numerics[2];
					byte styleFlag = styleValues[0];
					byte formatFlag = styleValues[1];

					// Id 0 reuses the latest link descriptor; another id opens the link block
					// registered under it, unless it is already the current block.
					if (command == 12) {
						short idx = commandIds[0];
						if (idx == 0 && descBuffer != null) {
							if (!blockPushed) {
								// A descriptor's last byte is a count passed separately and the
								// bytes before it are the block data; for example a 6-byte
								// descriptor gives 5 data bytes and count descriptor[5] & 255.
								byte[] blockData = new byte[descBuffer.length - 1];
								System.arraycopy(descBuffer, 0, blockData, 0, blockData.length);
								int flagsCount = descBuffer[descBuffer.length - 1] & 255;
								page.beginRun(null, blockData, flagsCount);
								if (usesSnapshot) {
									request.snapshot = page.snapshot();
									request.snapshotData = page.snapshotData;
								}
								blockPushed = true;
							}
						} else {
							byte[] elem;
							if ((elem = (byte[]) PageLoader.lookupPendingItem(idx)) != null
									&& elem[0] == 14 && currentBlockId != idx) {
								currentBlockId = idx;
								page.endRun();
								byte[] blockData = new byte[elem.length - 1];
								System.arraycopy(elem, 0, blockData, 0, blockData.length);
								int flagsCount = elem[elem.length - 1] & 255;
								page.beginRun(null, blockData, flagsCount);
								if (usesSnapshot) {
									request.snapshot = page.snapshot();
									request.snapshotData = page.snapshotData;
								}
								blockPushed = true;
							}
						}
					}

					// Bit 1 of the format byte feeds the style; bit 16 centres and bit 32
					// right-aligns the line.
					byte styleCode = Utils.mergeStyle(styleFlag, formatFlag & 1);
					char[] textChars = Utils.toChars(textPayload);
					// A zero width or height is replaced by the measured text width or the line
					// height for the style.
					if (width == 0)
						width = Utils.measure(styleCode, textChars);
					if (height == 0)
						height = Utils.lineHeight(styleCode);

					if ((formatFlag & 16) != 0) {
						page.alignCenter();
					} else if ((formatFlag & 32) != 0) {
						page.alignRight();
					}

					// Empty text draws nothing, but the alignment above has already been applied.
					if (textChars != null && textChars.length > 0) {
						page.setAttr(1, styleCode);
						page.setAttr(2, color);
						page.putText(textChars);
						page.setBox(x, y, width, height);
					}
					break;
				}
				// Places an image; its id links the resource slot to a later payload record and to
				// the cache.
				case 2: {
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;
					int width = numerics[1] >>> 20;
					int height = numerics[1] & 1048575;
					short imageId = commandIds[0];
					byte[] imageName = payloads[0];
					byte[] imageSrc = payloads[1];
					int itemFlags = 0;
					int trans = numerics[6];

					short refId = commandIds[1];
					// Reference -1 closes any run and marks the image detached, 0 joins the latest
					// link, and any other id opens the link block registered under it.
					if (refId == -1) {
						if (blockPushed) {
							blockPushed = false;
							currentBlockId = -1;
							page.endRun();
						}
						itemFlags = PageView.detachedFlag;
					} else if (refId == 0 && descBuffer != null) {
						if (!blockPushed) {
							byte[] blockData = new byte[descBuffer.length - 1];
							System.arraycopy(descBuffer, 0, blockData, 0, blockData.length);
							int flagsCount = descBuffer[descBuffer.length - 1] & 255;
							page.beginRun(null, blockData, flagsCount);
							blockPushed = true;
						}
					} else {
						byte[] elem;
						if ((elem = (byte[]) PageLoader.lookupPendingItem(refId)) != null
								&& elem[0] == 14 && currentBlockId != refId) {
							currentBlockId = refId;
							page.endRun();
							byte[] blockData = new byte[elem.length - 1];
							System.arraycopy(elem, 0, blockData, 0, blockData.length);
							int flagsCount = elem[elem.length - 1] & 255;
							page.beginRun(null, blockData, flagsCount);
							blockPushed = true;
						}
					}

					// A non-zero value packs alpha in the high 12 bits and an option in the low 20
					// bits.
					if (trans != 0) {
						int alpha = trans >>> 20;
						int option = trans & 1048575;
						page.setAttr(14, alpha);
						page.setAttr(15, option);
					}

					// The image id is written as a short into a 4-byte buffer that serves as the
					// item source.
					byte[] srcBytes = new byte[4];
					Utils.writeShort(srcBytes, 0, imageId);
					int resourceId = page.addItem(srcBytes, imageSrc, null, 0, 0, itemFlags);

					page.setBox(x, y, width, height);
					// numerics[4] and numerics[5] are the halves of the cache key and numerics[3]
					// the ttl in seconds.
					addCacheEntry(numerics[4], numerics[5], imageId, resourceId, numerics[3]);

					// Registered by id string so readRecords can fill this resource slot when the
					// payload record arrives.
					resourceMap.put(Integer.toString(imageId), new Object[] {
							new int[] { resourceId }, imageName });
					break;
				}
				// A box without a colour parameter is drawn as a clear box.
				case 3: {
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;
					int width = numerics[1] >>> 20;
					int height = numerics[1] & 1048575;
					int fg = Utils.hasFlag(presence[0], 4) ? numerics[2] : -1;
					if (fg == -1) {
						page.addClearBox();
					} else {
						page.setAttr(3, fg);
						page.addBox();
					}
					page.setBox(x, y, width, height);
					break;
				}
				// Form controls: type 5 is a check box, 4 a radio button, 1, 7 and 8 a field of
				// mode 3, 2 a field of mode 2, and 3, 6 and 9 a field of mode 1; the control name
				// is the decimal form of the id.
				case 4: {
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;
					int width = numerics[1] >>> 20;
					int height = numerics[1] & 1048575;
					byte controlType = styleValues[0];
					short n = commandIds[0];
					byte[] name = String.valueOf(n).getBytes();
					byte[] value = payloads[0];
					byte[] alt = payloads[1];
					int options = styleValues[1];
					short refId = commandIds[1];
					// Option bits from styleValues[1] and styleValues[2]: 1 and 2 in each.
					boolean multiple = (options & 1) != 0;
					boolean required = (options & 2) != 0;

					options = styleValues[2];
					boolean nowrap = (options & 1) != 0;
					boolean readonly = (options & 2) != 0;

					// Types outside 1 to 9 add nothing, not even a box.
					if (controlType <= 0 || controlType >= 10)
						break;

					// The index is an Integer registered by image command 35 under the reference
					// id, and 0 when the id is unknown.
					Object refObj = PageLoader.lookupPendingItem(refId);
					int index = refObj != null && refObj instanceof Integer ? ((Integer) refObj).intValue() : 0;

					switch (controlType) {
					case 5:
						page.addCheck(index, value, name,
								alt, width, height, multiple,
								required, nowrap, readonly);
						break;
					case 4:
						page.addRadio(index, value, name,
								alt, width, height, multiple,
								required, nowrap, readonly);
						break;
					case 1:
					case 7:
					case 8:
						page.addField(index, value, name,
								alt, width, height, 3, required,
								nowrap, readonly);
						break;
					case 2:
						page.addField(index, value, name,
								alt, width, height, 2, required,
								nowrap, readonly);
						break;
					case 3:
					case 6:
					case 9:
						page.addField(index, value, name,
								alt, width, height, 1, required,
								nowrap, readonly);
						break;
					default:
						break;
					}
					page.setBox(x, y, width, height);
					break;
				}
				case 5: {
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;
					int width = numerics[1] >>> 20;
					int height = numerics[1] & 1048575;
					byte controlType = styleValues[0];
					short n = commandIds[0];
					byte[] name = String.valueOf(n).getBytes();
					byte[] value = payloads[0];
					byte[] alt = payloads[1];
					short refId = commandIds[1];
					short size = commandIds[2];
					int options = styleValues[1];
					boolean multiple = (options & 1) != 0;
					boolean required = (options & 2) != 0;

					options = styleValues[2];
					boolean nowrap = (options & 1) != 0;
					boolean readonly = (options & 2) != 0;

					// Selects accept types 1 to 3 only.
					if (controlType <= 0 || controlType >= 4)
						break;

					Object refObj = PageLoader.lookupPendingItem(refId);
					int index = refObj != null && refObj instanceof Integer ? ((Integer) refObj).intValue() : 0;

					switch (controlType) {
					case 1:
					case 2: {
						page.addSelect(index, value, name,
								alt, width, height, size, 1,
								controlType == 2 ? 3 : 1, required, nowrap, readonly,
								multiple);
						String resolved;
						// For types 1 and 2 the value name resolved against the resource base is
						// also stored as characters on the last line added.
						if (Utils.hasText(resolved = ResourceTable.joinName(
								page.resources.base, Utils.toStr(value)))) {
							page.resources.setChars(page.lines.size() - 1, resolved.toCharArray());
						}
						break;
					}
					case 3:
						page.addSelect(index, value, name,
								alt, width, height, size, 2, controlType == 2 ? 3 : 1,
								required, nowrap, readonly, multiple);
						break;
					default:
						break;
					}

					page.setBox(x, y, width, height);
					break;
				}
				// Buttons: flag 4 when both icon and alt are non-empty; otherwise, with
				// Browser.hasCapability, 1 for a camera model payload and 2 for anything else; 0
				// without the capability.
				case 6: {
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;
					int width = numerics[1] >>> 20;
					int height = numerics[1] & 1048575;
					byte[] name = String.valueOf(commandIds[0]).getBytes();
					byte[] value = payloads[0];
					byte[] icon = payloads[3];
					byte[] alt = payloads[1];
					short refId = commandIds[1];

					boolean isCamera = payloads[2] != null
							&& "cameraModel".equals(Utils.toStr(payloads[2]));

					boolean isTwoArrowButton = icon != null && icon.length > 0
							&& alt != null && alt.length > 0;

					Object refObj = PageLoader.lookupPendingItem(refId);
					int index = refObj != null && refObj instanceof Integer ? ((Integer) refObj).intValue() : 0;

					byte[] href = payloads[4];
					int f = Utils.hasFlag(presence[0], 4) ? numerics[2] : -1;

					int specialFlag = isTwoArrowButton ? 4 : Browser.hasCapability() ? isCamera ? 1 : 2 : 0;

					page.addCombo(index, value, name,
							isTwoArrowButton ? alt : null, icon, href, f, width,
							height, specialFlag, false);
					page.setBox(x, y, width, height);
					break;
				}
				case 7: {
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;
					int width = numerics[1] >>> 20;
					int height = numerics[1] & 1048575;
					byte[] name = String.valueOf(commandIds[0]).getBytes();
					boolean isEmail = styleValues[0] == 1;
					int options = styleValues[1];
					boolean required = (options & 1) != 0;
					boolean nowrap = (options & 2) != 0;

					byte[] value = payloads[0];
					Object refObj = PageLoader.lookupPendingItem(commandIds[2]);
					int index = refObj != null && refObj instanceof Integer ? ((Integer) refObj).intValue() : 0;

					// A new input closes the range of the previous one before opening its own at
					// the new index.
					if (linkFlag)
						page.endRange(rangeIndex);
					rangeIndex = index;

					page.addInput(index, value, name,
							width, height, required, nowrap, isEmail);
					// The range stays open for the link commands 37 and 38 that follow.
					linkFlag = true;
					page.setBox(x, y, width, height);
					break;
				}
				case 13: {
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;
					int width = numerics[1] >>> 20;
					int height = numerics[1] & 1048575;
					byte alignFlag = styleValues[0];
					byte headingFlag = styleValues[1];
					short n = commandIds[0];
					byte[] item = payloads[0];
					page.addCell(n, alignFlag, headingFlag, item);
					page.setBox(x, y, width, height);
					break;
				}
				case 14: {
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;
					int width = numerics[1] >>> 20;
					int height = numerics[1] & 1048575;
					short id = commandIds[0];
					byte styleColor = styleValues[1];
					// Only one fold is open at a time: a new one closes the previous one first.
					if (foldOpen) {
						page.endFold();
					}
					foldOpen = true;
					page.beginFold(id, styleColor);
					page.setRect(x, y, width, height);
					break;
				}
				// Page header: sets the viewport below the navigation bar, then the page size,
				// background and final bounds.
				case 32: {
					page.setViewport(0, Browser.navBarHeight, Browser.screenW, Browser.screenH);
					page.scrollTo(Browser.screenX, Browser.screenH);

					int pageWidth = numerics[0] >>> 20;
					// The low 20 bits are used as height only when the width exceeds twice the
					// view height; otherwise page.pageWidth is used. For example width 800 with
					// view height 300 takes the packed height, with view height 500 it does not.
					int pageHeight = pageWidth > page.viewHeight << 1
							? numerics[0] & 1048575
							: page.pageWidth;
					int background = numerics[2];
					page.setSize(pageWidth, pageHeight);
					if (page.fitsWidth()) {
						page.layoutChild();
						page.lastY = pageHeight = Math.max(page.measureHeight(page.lineLimit), page.lastY);
					} else if (page.contentHeight > page.viewHeight) {
						page.scrollTo(-1, page.lineLimit - Browser.lineSpacing);
					}

					finalWidth = numerics[3] >>> 20;
					finalHeight = numerics[3] & 1048575;
					// Without a background parameter the value 16777215 is used.
					page.setAttr(3, Utils.hasFlag(presence[0], 4) ? background : 16777215);
					page.beginBlock();
					page.setRect(0, 0, pageWidth, pageHeight);
					break;
				}
				case 33: {
					byte[] href = payloads[0];
					short itemId = commandIds[0];

					// An Integer registered under the reference id that is non-zero turns the link
					// into an anchor with href "wml:anchor".
					Object refObj = PageLoader.lookupPendingItem(commandIds[1]);
					int anchorFlag = refObj != null && refObj instanceof Integer ? ((Integer) refObj).intValue() : 0;
					if (anchorFlag != 0) {
						href = Utils.toBytes("wml:anchor");
					}

					byte[] target = payloads[2];

					// The snapshot flag is recomputed on every link, so only the latest link
					// decides it.
					usesSnapshot = href != null && href.length == request.keyLen
							&& Utils.bytesEqual(request.baseKey, href);

					// The href is resolved against the page base before the descriptor is built;
					// ids 0 and 12's default use this latest descriptor.
					byte[] newUrl = UrlResolver.resolveBytes(page.base, href);
					descBuffer = page.makeLink(newUrl, target, anchorFlag);

					// Id 0 is not registered, because it already means the latest link.
					if (itemId != 0) {
						PageLoader.pendingItems.addElement(
								new Object[] { new Integer(itemId), descBuffer });
					}
					break;
				}
				case 34:
					this.applyFromBytes(payloads[0], payloads[1]);
					break;
				case 35: {
					short itemId = commandIds[0];
					byte[] imageUrl = payloads[0];
					byte imageAlign = styleValues[0];
					byte imageMode = styleValues[1];
					byte[] imageAlt = payloads[1];

					// The image URL is resolved against the page base, and the returned index is
					// registered under the id for controls, captions and anchors that follow.
					if (imageUrl != null) {
						imageUrl = UrlResolver.resolveBytes(page.base, imageUrl);
					}
					int imageIndex = page.addImage(imageUrl, imageAlign, imageMode, imageAlt, null);

					PageLoader.pendingItems.addElement(new Integer[] { new Integer(itemId),
							new Integer(imageIndex) });
					break;
				}
				case 36: {
					byte[] text = payloads[0];
					byte[] href = payloads[1];
					short captionId = commandIds[0];
					byte[] name = String.valueOf(commandIds[0]).getBytes();

					// The caption index comes from the same id table and is 0 when the id is
					// unknown.
					Object refObj = PageLoader.lookupPendingItem(captionId);
					int captionIndex = refObj != null && refObj instanceof Integer ? ((Integer) refObj).intValue() : 0;
					page.addCaption(text, name, href, captionIndex);
					break;
				}
				// Adds a link to the range opened by the last input command; orientation 1 is
				// passed as true.
				case 37: {
					byte orientation = styleValues[0];
					byte[] marks = payloads[0];
					byte[] href = payloads[1];
					page.addLink(rangeIndex, marks, href, null, orientation == 1);
					break;
				}
				case 39:
					page.addBreak(payloads[0]);
					break;
				case 40: {
					byte[] text = payloads[0];
					int x = numerics[0] >>> 20;
					int y = numerics[0] & 1048575;

					page.setText(Utils.toStr(text));
					page.setBox(x, y, 0, 0);
					break;
				}
				// End of page: closes an open fold and finishes the page; bounds are set only when
				// at least one final dimension is positive.
				case 112: {
					if (foldOpen) {
						page.endFold();
					}
					page.end();
					page.endWith(page.lastY);
					if (finalWidth <= 0 && finalHeight <= 0)
						return;
					page.setBounds(finalWidth, finalHeight);
					return;
				}
				// Unknown commands are ignored; their parameters were already consumed by
				// readCommand.
				default:
					break;
				}
			}
		} catch (Throwable th) {
			// Any failure, including the end of the stream before command 112, marks the request
			// invalid.
			if (this.request != null) {
				this.request.valid = false;
			}
		} finally {
			// Runs on every exit, including the return after command 112: the page gets flag 1 and
			// the request is finished.
			page.flags |= 1;
			if (this.request != null)
				this.request.finish();
		}
	}

	/**
	 * Reads a command byte and its parameters into the given arrays.
	 *
	 * @param input the input.
	 * @param payloads byte array parameters.
	 * @param numerics int parameters.
	 * @param optionTypes byte parameters.
	 * @param flags boolean parameters.
	 * @param references short parameters.
	 * @param presence bit sets of the parameters that were read, one per kind.
	 */
	private static byte readCommand(DataInputStream input, byte[][] payloads, int[] numerics,
			byte[] optionTypes, boolean[] flags, short[] references, byte[] presence) throws IOException {

		// Clear the flags
		for (int i = 0; i < presence.length; i++)
			presence[i] = 0;

		// Clear the parameter arrays
		for (int i = 0; i < payloads.length; i++)
			payloads[i] = null;
		// All parameter arrays and presence bits are cleared first, so nothing leaks from the
		// previous command.
		for (int i = 0; i < numerics.length; i++)
			numerics[i] = 0;
		for (int i = 0; i < optionTypes.length; i++)
			optionTypes[i] = 0;
		for (int i = 0; i < flags.length; i++)
			flags[i] = false;
		for (int i = 0; i < references.length; i++)
			references[i] = 0;

		// A command is one byte, an unsigned short count of parameter bytes, then parameters, each
		// led by a type byte.
		byte cmd = input.readByte();
		int size = input.readUnsignedShort();

		// size counts down the bytes consumed; for example a size of 8 holding type 101 with a
		// short (3 bytes) and type 60 with an int (5 bytes) ends at exactly 0.
		while (size > 0) {
			byte extType = input.readByte();
			size--;

			// Type -1 ends the parameter list early; other negative types match no branch and
			// consume only their type byte.
			if (extType == -1)
				break;

			// Types 100 and up carry a short into references[type - 100] and set presence[1]; an
			// index outside the array is read but dropped.
			if (extType >= 100) {
				byte index = (byte) (extType - 100);
				short shortVal = input.readShort();
				size -= 2;
				if (index >= 0 && index < references.length) {
					references[index] = shortVal;
					presence[1] |= (1 << index);
				}
			} else if (extType >= 80) {
				// Types 80 to 99 carry a length-prefixed byte string into payloads[type - 80] and
				// set presence[4]; size drops by 2 plus the length.
				byte index = (byte) (extType - 80);
				byte[] bytesVal = Utils.readLengthPrefixed(input);
				size -= (2 + bytesVal.length);
				if (index >= 0 && index < payloads.length) {
					payloads[index] = bytesVal;
					presence[4] |= (1 << index);
				}
			} else if (extType >= 60) {
				// Types 60 to 79 carry an int into numerics[type - 60] and set presence[0]; for
				// example type 62 fills numerics[2] and sets bit 4.
				byte index = (byte) (extType - 60);
				int intVal = input.readInt();
				size -= 4;
				if (index >= 0 && index < numerics.length) {
					numerics[index] = intVal;
					presence[0] |= (1 << index);
				}
			} else if (extType >= 40) {
				// Types 40 to 59 are flags with no data byte and set presence[3].
				byte index = (byte) (extType - 40);
				if (index >= 0 && index < flags.length) {
					flags[index] = true;
					presence[3] |= (1 << index);
				}
			} else if (extType >= 20) {
				// Types 20 to 39 carry one byte into optionTypes[type - 20] and set presence[2].
				byte index = (byte) (extType - 20);
				byte byteVal = input.readByte();
				size -= 1;
				if (index >= 0 && index < optionTypes.length) {
					optionTypes[index] = byteVal;
					presence[2] |= (1 << index);
				}
			} else if (extType >= 0) {
				// int arrays are read and discarded
				int count = input.readInt();
				size -= 4;
				// Types 0 to 19 carry an int count and that many ints; a negative count ends the
				// command with an error.
				if (count < 0)
					throw new IOException();

				for (int i = 0; i < count; i++) {
					input.readInt();
					size -= 4;
				}
			}
		}

		return cmd;
	}

	/**
	 * Registers an image for caching or fills it from the cache.
	 */
	private final void addCacheEntry(int keyLow, int keyHigh, int imgId, int resourceId, int ttl) {
		// Without a key nothing is recorded, but the cache is still released in the finally block.
		Long key = null;
		try {
			if (keyLow != 0 && keyHigh != 0) {
				// keyHigh fills the high 32 bits and keyLow the low 32 bits. For example, keyLow 5
				// and keyHigh 1 give 4294967301. A zero half means no cache key.
				key = new Long(((long) keyHigh) << 32 | (keyLow & 0xffffffffL));
			}

			// With a positive ttl the key and ttl are recorded so readRecords can cache the
			// payload when it arrives; otherwise a copy already in the cache fills the resource at
			// once.
			if (key != null) {
				Object[] args = RequestTask.findCache(key);
				if (ttl > 0) {
					timestamps.put(Integer.toString(imgId), new long[] {
							key.longValue(), ttl });
				} else if (args != null) {
					page.resources.setResource(resourceId, (byte[]) args[0]);
				}
			}
		} catch (Throwable th) {
			return;
		} finally {
			// Runs on every exit, even when key is null.
			RequestTask.releaseCache(key);
		}
	}

	/**
	 * Returns the value registered under an id, the byte descriptor of a link or the Integer index
	 * of an image, or null for -1, an empty table or an unknown id.
	 */
	private static Object lookupPendingItem(int refId) {
		if (refId == -1 || PageLoader.pendingItems == null)
			return null;

		// The table is cleared at each parseCommands, so ids only resolve within one page.
		int max = PageLoader.pendingItems.size();
		if (max == 0)
			return null;

		// Searches newest first, so an id registered twice resolves to its latest value.
		for (int i = max - 1; i >= 0; i--) {
			Object[] pendingItem = (Object[]) PageLoader.pendingItems.elementAt(i);
			if (((Integer) pendingItem[0]).intValue() == refId) {
				return pendingItem[1];
			}
		}
		return null;
	}
}
