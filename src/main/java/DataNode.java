/**
 * A field of an encoded record, or a storage entry.
 *
 * As a field, tag and type describe it (type 14 holds its children in value as an Object[]),
 * wireType 3 marks a repeated field and next chains its values. As a storage entry, value holds
 * the encoded data and key, url, args and expiry describe where it came from.
 */
public final class DataNode {
	public int tag = 0;
	public int type = 0;
	public int wireType = 0;
	public boolean copied = false;
	public Object value = null;
	public DataNode next = null;
	public String key = null;
	public String url = null;
	public Object[] args = null;
	public int expiry = 0;

	public DataNode() {
	}

	/**
	 * A template field; a repeated field starts with copied set, so that its first value fills it.
	 */
	public DataNode(int tag, int type, boolean repeated) {
		this.tag = tag;
		this.type = type;
		if (repeated) {
			this.wireType = 3;
			this.copied = true;
		}
	}

	/**
	 * A template message with its fields in read order.
	 */
	public DataNode(int tag, boolean repeated, DataNode[] fields) {
		this(tag, 14, repeated);
		this.value = fields;
	}
}
