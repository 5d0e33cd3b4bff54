import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The entries of the page server's bundles, by key, each with its flag: 1 a known type with data,
 * 2 any other. The least recently touched entries go first when the cache is full.
 */
public final class ResourceCache {
	/** The entry types that are kept as records. */
	public static String[] names = { "page", "dialog", "list" };
	private static final int LIMIT = 64;
	private static ResourceCache instance = null;
	private Hashtable entries = new Hashtable();
	private long clock = 0;

	public static synchronized ResourceCache getInstance() {
		if (instance == null)
			instance = new ResourceCache();
		return instance;
	}

	/**
	 * A bundle: repeated entries of id, version, type, key and data.
	 */
	public DataNode createTree() {
		return new DataNode(0, false, new DataNode[] { new DataNode(1, true, new DataNode[] {
				new DataNode(1, 1, false), new DataNode(2, 1, false), new DataNode(3, 12, false),
				new DataNode(4, 12, false), new DataNode(5, 13, false) }) });
	}

	public synchronized void store(String key, byte[] data, byte flag) {
		if (!entries.containsKey(key) && entries.size() >= LIMIT) {
			String oldest = null;
			long oldestTime = Long.MAX_VALUE;
			for (Enumeration e = entries.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				long t = ((long[]) ((Object[]) entries.get(k))[1])[0];
				if (t < oldestTime) {
					oldestTime = t;
					oldest = k;
				}
			}
			entries.remove(oldest);
		}
		entries.put(key, new Object[] { data, new long[] { ++clock }, new Byte(flag) });
	}

	public synchronized void touch(String key) {
		Object[] entry = (Object[]) entries.get(key);
		if (entry != null)
			((long[]) entry[1])[0] = ++clock;
	}

	/**
	 * The data of a flag-1 entry, or null.
	 */
	public synchronized byte[] find(String key) {
		Object[] entry = (Object[]) entries.get(key);
		return entry != null && ((Byte) entry[2]).byteValue() == 1 ? (byte[]) entry[0] : null;
	}

	public synchronized void clear() {
		entries.clear();
	}
}
