/**
 * Settings and look-ups shared by the whole browser.
 */
public final class Globals {
	/** Non-zero shows the image-loading phase in the bar. */
	public static int debugMode = 0;
	/** Colour codes; [142] is the default text colour. */
	public static int[] fallbackCodes = new int[256];

	static {
		fallbackCodes[142] = 0x000000;
	}

	private Globals() {
	}

	/**
	 * The data that a bundle stored under key with a known type, as a complete node; else null.
	 */
	public static DataNode findNode(String key) {
		byte[] data = ResourceCache.getInstance().find(key);
		if (data == null)
			return null;
		DataNode node = new DataNode();
		node.key = key;
		node.value = data;
		node.tag = -1;
		return node;
	}

	/**
	 * After a server or user-agent change, drops what the old server gave: cached images and
	 * bundles.
	 */
	public static void refreshAll() {
		RequestTask.clearCache();
		ResourceCache.getInstance().clear();
	}
}
