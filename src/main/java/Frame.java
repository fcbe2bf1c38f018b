/**
 * Each frame allocates exactly four data shorts.
 */
public class Frame {
	short[] data = new short[4];
	short originX;
	short originY;
	byte layer;
}
