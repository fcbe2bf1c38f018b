/**
 * Plain record holding six tile values, a kind byte and a visibility flag.
 */
public class Cell {
	short[] tiles = new short[6];
	byte kind;
	boolean visible;
}
