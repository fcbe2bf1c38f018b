/**
 * Plain record holding four combination shorts, an item id, originY and a selfCombinable byte.
 */
public class Frame {
	short[] combinations = new short[4];
	short itemId;
	short originY;
	byte selfCombinable;
}
