/*
 * Draws one looping multi-part animation centred on a 16-pixel tile. The constructor picks a row
 * of GameRenderer.animFrames, and each draw call paints the parts of the current frame inside the
 * 240 by 320 battle window, then advances one frame.
 */
import javax.microedition.lcdui.Graphics;

class Animator {

	int baseX;
	int baseY;
	int type;
	int drawX;
	int drawY;
	byte regionCount;
	byte frameCount;
	byte frameIndex;

	/**
	 * baseX takes the third argument and baseY the second. regionCount is read from frame 0, where
	 * each part has three entries (region index, x offset, y offset), and it is used for every
	 * frame.
	 */
	Animator(short onAnimFinished, int x, int y) {
		baseX = y;
		baseY = x;
		type = onAnimFinished;
		frameCount = (byte) GameRenderer.animFrames[type].length;
		regionCount = (byte) (GameRenderer.animFrames[type][frameIndex].length / 3);
	}

	public void draw(Graphics g) {
		g.setClip(BattleScreen.clipX, BattleScreen.clipY, 240, 320);
		for (int i = 0; i < regionCount; i++) {

			// Centres the region on its tile and adds the part's offset; for baseX 3, width 20 and
			// offset 0 this gives 48 - 10 + 0 + 8 = 46.
			drawX = baseX
					* 16
					- GameRenderer.regionRects[GameRenderer.animFrames[type][frameIndex][i * 3]][3]
					/ 2 + GameRenderer.animFrames[type][frameIndex][i * 3 + 1]
					+ 8;
			drawY = baseY
					* 16
					- GameRenderer.regionRects[GameRenderer.animFrames[type][frameIndex][i * 3]][4]
					/ 2 + GameRenderer.animFrames[type][frameIndex][i * 3 + 2]
					+ 8;

			// A part that lies wholly outside the window is skipped.
			if (drawX > BattleScreen.clipX
					- GameRenderer.regionRects[GameRenderer.animFrames[type][frameIndex][i * 3]][3]
					&& drawX < BattleScreen.clipX + 240
					&& drawY > BattleScreen.clipY
							- GameRenderer.regionRects[GameRenderer.animFrames[type][frameIndex][i * 3]][4]
					&& drawY < BattleScreen.clipY + 320) {
				g.drawRegion(
						GameRenderer.regionImages[GameRenderer.animFrames[type][frameIndex][i * 3]],
						0,
						0,
						GameRenderer.regionRects[GameRenderer.animFrames[type][frameIndex][i * 3]][3],
						GameRenderer.regionRects[GameRenderer.animFrames[type][frameIndex][i * 3]][4],
						GameRenderer.regionRects[GameRenderer.animFrames[type][frameIndex][i * 3]][5],
						drawX, drawY, 0);
			}
		}
		// Wraps back to 0 after the last frame.
		frameIndex = (byte) (++frameIndex % frameCount);
	}
}
