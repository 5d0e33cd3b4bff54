import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The resources of a page: numbered image slots, named resources, the buckets that hold the tasks
 * of a WML card, and the characters attached to items.
 */
public final class ResourceTable {
	public byte[] base = null;
	/** Item index to the characters attached to it (the address of a jump menu). */
	public Hashtable chars = new Hashtable();
	private Vector slots = new Vector();
	private Hashtable named = new Hashtable();
	private Hashtable images = new Hashtable();
	private Vector buckets = new Vector();

	/**
	 * The address of name against base; null when name is empty.
	 */
	public static String joinName(byte[] base, String name) {
		if (!Utils.hasText(name))
			return null;
		return base == null ? name : Utils.toStr(UrlResolver.resolveBytes(base, Utils.toBytes(name)));
	}

	public void putResource(byte[] name, byte[] data) {
		named.put(Utils.toStr(name), data);
	}

	/**
	 * Stores a named resource and gives it a slot; returns the slot id.
	 */
	public int addResource(byte[] name, byte[] data) {
		putResource(name, data);
		int id = newSlot();
		setResource(id, data);
		return id;
	}

	/**
	 * An empty slot; returns its id.
	 */
	public synchronized int newSlot() {
		slots.addElement(null);
		return slots.size() - 1;
	}

	public synchronized void setResource(int id, byte[] data) {
		if (id >= 0 && id < slots.size()) {
			slots.setElementAt(data, id);
			images.remove(new Integer(id));
		}
	}

	/**
	 * The image of a slot, or else of the named resource; null while there is none or its data is
	 * broken.
	 */
	public synchronized Image getImage(int id, String name) {
		Integer key = new Integer(id);
		Object image = images.get(key);
		if (image == null) {
			byte[] data = id >= 0 && id < slots.size() ? (byte[]) slots.elementAt(id) : null;
			if (data == null && name != null)
				data = (byte[]) named.get(name);
			if (data == null)
				return null;
			try {
				image = Utils.decodeImage(data, data.length);
			} catch (Exception _ex) {
				image = key;
			}
			images.put(key, image);
		}
		return image instanceof Image ? (Image) image : null;
	}

	public void setChars(int line, char[] value) {
		chars.put(new Integer(line), value);
	}

	/**
	 * Adds a bucket: a chain of Object[10] task parts; returns its id.
	 */
	public synchronized int addBucket(Vector chain) {
		buckets.addElement(chain);
		return buckets.size() - 1;
	}

	public synchronized Vector getBucket(int id) {
		return id >= 0 && id < buckets.size() ? (Vector) buckets.elementAt(id) : null;
	}

	/**
	 * One task record made of the parts of a chain; a later part fills only the slots that an
	 * earlier one left null.
	 */
	public Object[] resolveAll(Vector chain) {
		Object[] out = new Object[10];
		for (int i = 0; i < chain.size(); i++) {
			Object[] part = (Object[]) chain.elementAt(i);
			for (int j = 0; j < out.length && j < part.length; j++)
				if (out[j] == null)
					out[j] = part[j];
		}
		return out;
	}

	/**
	 * Drops the decoded images; they are decoded again when painted.
	 */
	public synchronized void release() {
		images.clear();
	}
}
