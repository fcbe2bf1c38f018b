/**
 * Record of id, type and count, each narrowed from an int argument; the type constants are 0 and
 * 1.
 */
class Slot {
	static byte TYPE_KEY = 0;
	static byte TYPE_SAVE = 1;

	short id;
	byte type;
	byte count;

	Slot(int xPos, int yPos, int zPos) {
		this.id = (short) xPos;
		this.type = (byte) yPos;
		this.count = (byte) zPos;
	}

	Slot() {
	}
}
