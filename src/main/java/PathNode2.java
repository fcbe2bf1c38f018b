/**
 * One cell of Monster.floodReachable's breadth-first search: its tile and the moves left there.
 */
public class PathNode2 {
	int x;
	int y;
	int remaining;

	PathNode2(int x, int y, int remaining) {
		this.x = x;
		this.y = y;
		this.remaining = remaining;
	}
}
