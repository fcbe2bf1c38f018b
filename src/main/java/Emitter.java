/**
 * A placed map effect: render converts mapX and mapY through Monster.toScreen, draws an animated
 * frame there and stores the returned frame for the next call.
 */
public class Emitter {
	int id;
	int mapX;
	int mapY;
	int kind;
	int w;
	int h;
	int frame;

	Emitter(int index, int x, int y, int w2, int h2, int type) {
		id = index;
		mapX = x;
		this.mapY = y;
		w = w2;
		h = h2;
		kind = type;
	}

	public void render() {
		int[] pos = Monster.toScreen(mapX, mapY, 0, 0);

		frame = GameRenderer.drawAnimatedFrame(pos[0], pos[1], 308, 308, 0,
				frame, false);
	}
}
