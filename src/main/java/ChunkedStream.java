import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body sent as chunks: each a 4-byte big-endian length and that many bytes. A zero length
 * ends the body; a chunk longer than chunkSize is an error.
 */
public final class ChunkedStream extends InputStream {
	public int chunkSize = Integer.MAX_VALUE;
	private final InputStream in;
	private int left = 0;
	private boolean ended = false;

	public ChunkedStream(InputStream in) {
		this.in = in;
	}

	private boolean fill() throws IOException {
		while (!ended && left == 0) {
			int len = 0;
			for (int i = 0; i < 4; i++) {
				int b = in.read();
				if (b < 0)
					throw new IOException("truncated chunk");
				len = len << 8 | b;
			}
			if (len < 0 || len > chunkSize)
				throw new IOException("bad chunk " + len);
			left = len;
			ended = len == 0;
		}
		return !ended;
	}

	public int read() throws IOException {
		if (!fill())
			return -1;
		int b = in.read();
		if (b < 0)
			throw new IOException("truncated chunk");
		left--;
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (!fill())
			return -1;
		int n = in.read(buf, off, Math.min(len, left));
		if (n < 0)
			throw new IOException("truncated chunk");
		left -= n;
		return n;
	}
}
