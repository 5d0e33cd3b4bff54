import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes of another stream; closing it leaves that stream open.
 */
public final class BoundedStream extends InputStream {
	public InputStream in;
	public int remaining;
	/** When set, counts[0] grows by every byte read. */
	public int[] counts = null;

	public BoundedStream(InputStream in, int len) {
		this.in = in;
		this.remaining = len;
	}

	public int read() throws IOException {
		if (remaining <= 0)
			return -1;
		int b = in.read();
		if (b >= 0)
			count(1);
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		if (remaining <= 0)
			return -1;
		int n = in.read(buf, off, Math.min(len, remaining));
		if (n > 0)
			count(n);
		return n;
	}

	private void count(int n) {
		remaining -= n;
		if (counts != null)
			counts[0] += n;
	}

	public int available() throws IOException {
		return Math.min(in.available(), remaining);
	}

	public void close() {
		remaining = 0;
	}
}
