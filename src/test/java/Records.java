import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the page server's record streams for the tests.
 */
public final class Records {
	public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	/**
	 * A layout command: its type, then pairs of a parameter code and its value (a Number, a String
	 * or byte[] for codes 80 to 99, an int[] for codes 0 to 19, anything for flags).
	 */
	public Records cmd(int type, Object... params) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(body);
		for (int i = 0; i < params.length; i += 2) {
			int code = (Integer) params[i];
			Object v = params[i + 1];
			b.writeByte(code);
			if (code >= 100)
				b.writeShort(((Number) v).intValue());
			else if (code >= 80) {
				byte[] data = v instanceof String ? ((String) v).getBytes("UTF-8") : (byte[]) v;
				b.writeShort(data.length);
				b.write(data);
			} else if (code >= 60)
				b.writeInt(((Number) v).intValue());
			else if (code >= 20 && code < 40)
				b.writeByte(((Number) v).intValue());
			else if (code < 20) {
				b.writeInt(((int[]) v).length);
				for (int n : (int[]) v)
					b.writeInt(n);
			}
		}
		out.writeByte(type);
		out.writeShort(body.size());
		out.write(body.toByteArray());
		return this;
	}

	/**
	 * A record header: tag, an int (length, block or chunk size) and the attribute.
	 */
	public Records head(int tag, int n, String attr) throws IOException {
		out.writeInt(tag);
		out.writeInt(n);
		out.writeUTF(attr);
		return this;
	}

	public Records resource(String attr, byte[] data) throws IOException {
		head(2, data.length, attr);
		out.write(data);
		return this;
	}

	public Records raw(byte[] data) throws IOException {
		out.write(data);
		return this;
	}

	public Records end() throws IOException {
		out.writeInt(-1);
		return this;
	}

	/**
	 * data as one chunk of a ChunkedStream.
	 */
	public static byte[] chunk(byte[] data) throws IOException {
		return new Records().raw(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16),
				(byte) (data.length >> 8), (byte) data.length }).raw(data).bytes.toByteArray();
	}

	public static int box(int x, int y) {
		return x << 20 | y;
	}

	public byte[] toByteArray() {
		return bytes.toByteArray();
	}
}
