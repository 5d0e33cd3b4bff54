/**
 * A card event of a WML page: its name (ontimer, onenterforward) and the id of the bucket in the
 * page's resources that holds its task, or -1.
 */
public final class TimerEvent {
	public String name;
	public int id;

	public TimerEvent(String name, int id) {
		this.name = name;
		this.id = id;
	}
}
