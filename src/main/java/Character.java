/**
 * Plain data record with no behaviour: per-character bytes and shorts plus fixed-length arrays of
 * 2, 3, 4 and 6 entries.
 */
public class Character {

    byte eventId; 
    byte[] equipSlots = new byte[3]; 
    byte hair; 

    short posX;
    short posY;
    short expCur;
    byte[] statusA = new byte[2];
    byte[] statusB = new byte[2];

    short[] attrs = new short[4];

    byte[] buffs = new byte[2];
    byte[] stance = new byte[2];

    short[] resists = new short[4]; 
    short cooldown;

    short[] equipped = new short[6]; 
    byte[] learned = new byte[6]; 
    byte mapId;

    byte race;
}
