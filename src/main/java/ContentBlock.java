import java.io.IOException;
import java.io.InputStream;

/**
 * The view of the source that the nested records of a block record are read from. The records
 * end at their own end tag, so the block reads straight through; closing it leaves the source open.
 */
public final class ContentBlock extends InputStream {
	private final InputStream in;

	public ContentBlock(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		return in.read(buf, off, len);
	}
}
