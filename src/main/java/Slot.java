class Slot {
	static byte TYPE_KEY = 0;
	static byte TYPE_SAVE = 1;

	short xPos;
	byte yPos;
	byte zPos;

	/**
	 * Coordinates are narrowed: x to a short, y and z to bytes, so larger values wrap.
	 */
	Slot(int xPos, int yPos, int zPos) {
		this.xPos = (short) xPos;
		this.yPos = (byte) yPos;
		this.zPos = (byte) zPos;
	}

	Slot() {
	}
}
