/*
 * Moves a sprite along a waypoint graph. loadPath reads the nodes and edges, setTarget places the
 * walker on a node, and buildPath runs a breadth-first search from currentIndex and queues the
 * route. Each update call then steps along that route before drawing. The static currentIndex is
 * the node the walker counts as its position.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Walker {
	int startX;
	int startY;
	byte facing;
	byte dir;
	int frame;

	Vector nodes = new Vector();
	Vector edges = new Vector();
	Vector route = new Vector();

	int curX;
	int curY;
	boolean idle;

	static int currentIndex;
	static byte selectedRegion;

	/**
	 * idle true means no route is being followed; update steps along the path only while it is
	 * false.
	 */
	public Walker(int x, int y) {
		idle = true;
		startX = x;
		startY = y;
		facing = 2;
		dir = 3;
		GameRenderer.spriteSheet.load("/sprite/306.png",
				"/sprite/306.sprite", x, y);
	}

	/**
	 * Requires loadPath first, and the index must be below the node count.
	 */
	void setTarget(int index) {
		currentIndex = index;
		curX = getNode(currentIndex).x;
		curY = getNode(currentIndex).y;
	}

	void update() {
		if (!idle)
			followPath();
		// The last argument is true only while facing is 3, which setDirection sets when the
		// target lies to the left.
		frame = GameRenderer.drawAnimatedFrame(curX, curY, startX, startY, dir,
				frame, (facing == 3));
	}

	/**
	 * The first route entry is the next waypoint. A null entry stops and clears the route. An
	 * empty route restores idle and dir 3.
	 */
	void followPath() {
		if (!route.isEmpty()) {

			PathNode o2 = (PathNode) route.elementAt(0);
			if (o2 == null) {
				idle = true;
				route.removeAllElements();
			} else if (curX == o2.x && curY == o2.y) {
				route.removeElementAt(0);
			} else {

				PathNode o = o2;

				int x = curX - o.x;
				int y = curY - o.y;

				int s1 = (x < 0) ? -1 : 1;
				int s2 = (y < 0) ? -1 : 1;

				int x1 = (int) (s1 * -x * 4 / GameRenderer.intSqrt(x
						* x + y * y) + 0.6);
				int y1 = (int) (s2 * -y * 4 / GameRenderer.intSqrt(x
						* x + y * y) + 0.6);

				// x * s1 + y * s2 equals |x| + |y|, so within 6 the walker snaps onto the node;
				// for example, being 3 and 2 away gives 5.
				if (x * s1 + y * s2 < 6) {
					curX = o.x;
					curY = o.y;
				} else {

					curX += s1 * x1;
					curY += s2 * y1;

					moveTowards(o.x, o.y);
				}
			}
		} else {
			idle = true;
			dir = 3;
		}
	}

	void moveTowards(int targetX, int targetY) {
		// This uses integer division, so it is false once the horizontal gap is about twice the
		// vertical one. Gaps of 5 and 4 give 6/5 = 1 (vertical); gaps of 10 and 4 give 11/5 = 2
		// (horizontal). The +1 prevents division by zero when the vertical gap is 0.
		boolean isPrimaryDirection = (Math.abs(curX - targetX) + 1)
				/ (Math.abs(curY - targetY) + 1) <= 1;

		if (curY > targetY) {
			setDirection(0, targetX, targetY, isPrimaryDirection);
		} else {
			setDirection(2, targetX, targetY, isPrimaryDirection);
		}
	}

	private void setDirection(int direction, int targetX, int targetY,
			boolean isPrimaryDirection) {

		if (isPrimaryDirection) {
			dir = facing = (byte) direction;
		} else {
			if (curX > targetX) {
				facing = 3;
			} else {
				facing = 1;
			}
			dir = 1;
		}
	}

	void findNode(Actor anim, int w, int h) {
		for (short i = 0; i < nodes.size(); i++) {
			PathNode o2 = (PathNode) nodes.elementAt(i);
			// Matches nodes by grid cell; for example, node (35, 50) with w = h = 16 lies in cell
			// (2, 3). After a match, anim.x and anim.y hold pixel coordinates, so later nodes are
			// compared against those values instead.
			if (o2.x / w == anim.x && o2.y / h == anim.y) {

				anim.x = o2.x;
				anim.y = o2.y;
				anim.nodeId = i;

				if (i == currentIndex) {
					selectedRegion = (byte) (anim.id - 1000);
				}
			}
		}
	}

	void buildPath(int targetIndex) {

		// one entry per edge the search takes (a cycle reaches a node twice), plus the start
		PathNode[][] logs = new PathNode[edges.size() + 1][2];
		PathNode o2 = getNode(targetIndex);
		logs[0][0] = getNode(currentIndex);
		// currentIndex moves to the target before the search, whether or not a route is found.
		currentIndex = targetIndex;

		int count = 0;
		boolean finished = false;

		// breadth-first walk over the edges; logs holds (node, predecessor) pairs
		for (int i = 0; i < logs.length; i++) {

			for (int i2 = 0; i2 < edges.size(); i2++) {
				NodeLink o = (NodeLink) edges
						.elementAt(i2);

				// The visible flag marks an edge as already used, so each edge extends the search
				// once; all flags are cleared after the search.
				if (!o.visible && !finished) {

					if (o.backSprite == logs[i][0]) {
						logs[++count][0] = o.frontSprite;
						logs[count][1] = logs[i][0];
						o.visible = true;
					}

					else if (o.frontSprite == logs[i][0]) {
						logs[++count][0] = o.backSprite;
						logs[count][1] = logs[i][0];
						o.visible = true;
					}

					// When the target equals the start and at least one edge exists, this matches
					// logs[0] with count 0. The route then becomes {null, start}, which followPath
					// turns straight back into idle.
					if (logs[count][0] == o2) {
						o2 = null;
						finished = true;
						break;
					}
				}

				if (finished)
					break;
			}
		}

		for (int i2 = 0; i2 < edges.size(); i2++) {

			NodeLink temp = (NodeLink) edges
					.elementAt(i2);
			temp.visible = false;
		}

		if (finished) {
			idle = false;

			// The route is rebuilt backwards from the target's predecessor and inserted ahead of
			// anything route already holds. Its first entry is the start node, which followPath
			// drops at once while the walker stands on it.
			PathNode o = logs[count][1];

			route.insertElementAt(logs[count][0], 0);

			route.insertElementAt(o, 0);

			for (; count > 0; count--) {
				if (o == logs[count][0]) {
					o = logs[count][1];

					route.insertElementAt(o, 0);
				}
			}
		}
		logs = (PathNode[][]) null;
	}

	public void loadPath(int id) {
		if (nodes == null) {
			nodes = new Vector();
		} else {
			nodes.removeAllElements();
		}

		if (edges == null) {
			edges = new Vector();
		} else {
			edges.removeAllElements();
		}

		// File layout: an int node count, then x and y shorts per node; then an int edge count,
		// then two node indices per edge, each below the node count.
		DataInputStream dataInputStream = new DataInputStream(getClass()
				.getResourceAsStream(new StringBuffer().append("/bin/").append(id).append(".dat").toString()));
		try {
			int total = dataInputStream.readInt();
			for (short i = 0; i < total; i++) {
				PathNode o = new PathNode(this);
				o.index = i;
				o.x = (short) dataInputStream.readShort();
				o.y = (short) dataInputStream.readShort();
				nodes.addElement(o);
			}

			total = dataInputStream.readInt();
			for (short i = 0; i < total; i++) {
				NodeLink o = new NodeLink(this);
				o.originX = i;
				o.originY = (short) dataInputStream.readShort();
				o.flags = (short) dataInputStream.readShort();
				o.backSprite = getNode(o.originY);
				o.frontSprite = getNode(o.flags);
				edges.addElement(o);
			}
			dataInputStream.close();
		} catch (IOException e) {
			// On a read error, the nodes and edges read so far stay loaded.
			e.printStackTrace();
		}
	}

	public PathNode getNode(int index) {
		return (PathNode) nodes.elementAt(index);
	}
}
