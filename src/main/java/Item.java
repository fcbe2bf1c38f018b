/**
 * rgb and bonuses are allocated per item with 3 and 6 entries; effects and texts stay null until
 * assigned.
 */
public class Item {
    short id;
    byte slotIdx;
    byte iconId; 
    short price;
    short minDmg;
    short maxDmg;
    short delay;
    byte tier; 
    byte rangeType;
    short rangeX;
    short areaX;
    short areaY;
    byte mode;
    short extra; 
    byte lv;
    byte color;
    byte power;
    byte[] rgb = new byte[3]; 
    short[][] effects;
    byte[][] texts;
    byte cost;
    byte target;
    byte element;
    byte hitRate;
    byte critRate;
    byte animId;
    short cdSec; 
    short rangeMin;
    short rangeMax;
    byte flags;
    byte stackMax;
    short speed;
    short[] bonuses = new short[6]; 

	boolean usable;
    boolean visible;
}
