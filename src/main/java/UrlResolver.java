/**
 * An absolute http URL (without its fragment) and its host, and the resolution of references
 * against it.
 */
public final class UrlResolver {
	public String url;
	public String label;

	public UrlResolver(String url) {
		int hash = url.indexOf('#');
		this.url = hash == -1 ? url : url.substring(0, hash);
		int start = this.url.indexOf("//");
		start = start == -1 ? 0 : start + 2;
		int end = start;
		while (end < this.url.length() && "/?".indexOf(this.url.charAt(end)) == -1)
			end++;
		this.label = this.url.substring(start, end);
	}

	/**
	 * The absolute URL of ref against the page's URL; null when ref is null.
	 */
	public static String resolve(UrlResolver info, String ref) {
		if (ref == null)
			return null;
		ref = ref.trim();
		if (info == null || ref.indexOf("://") != -1 || ref.startsWith("mailto:") || ref.startsWith("tel:"))
			return ref;
		String base = info.url;
		int hostEnd = base.indexOf('/', base.indexOf("//") + 2);
		if (hostEnd == -1)
			hostEnd = base.length();
		if (ref.startsWith("//"))
			return base.substring(0, base.indexOf("//")) + ref;
		if (ref.startsWith("/"))
			return base.substring(0, hostEnd) + ref;
		if (ref.length() == 0 || ref.startsWith("#"))
			return base + ref;
		if (ref.startsWith("?")) {
			int q = base.indexOf('?');
			return (q == -1 ? base : base.substring(0, q)) + ref;
		}
		String dir = Utils.baseOf(base);
		StringBuffer path = new StringBuffer(dir.substring(hostEnd));
		while (true) {
			if (ref.startsWith("./")) {
				ref = ref.substring(2);
			} else if (ref.startsWith("../")) {
				ref = ref.substring(3);
				int cut = path.toString().lastIndexOf('/', path.length() - 2);
				if (cut >= 0)
					path.setLength(cut + 1);
			} else {
				break;
			}
		}
		return dir.substring(0, hostEnd) + path.toString() + ref;
	}

	public static byte[] resolveBytes(byte[] base, byte[] ref) {
		// With no base to resolve against, or no ref, ref is returned unchanged.
		if (ref == null || base == null)
			return ref;
		return Utils.toBytes(resolve(new UrlResolver(Utils.toStr(base)), Utils.toStr(ref)));
	}
}
