import javax.microedition.rms.RecordStore;

/**
 * The favourites, kept in a record store, one address a record.
 */
public final class FavoriteStore {
	public static final String STORE = "favorites";

	private FavoriteStore() {
	}

	public static void add(String url) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			byte[] data = Utils.toBytes(url);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception _ex) {
		}
	}
}
