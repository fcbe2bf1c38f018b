/**
 * Graph node holding its list index and coordinates, tied to the Walker that loaded it.
 */
public class PathNode {
	short index;
	short y;
	short x;
	private final Walker walker;

	public PathNode(Walker walker) {
		this.walker = walker;
	}
}
