/**
 * rgb and extraEquips are allocated per item with 3 and 6 entries; forms and texts stay null until
 * assigned.
 */
public class Item {
    short id;
    byte slotIdx;
    byte iconId; 
    short luck;
    short experience;
    short maxHp;
    short maxMp;
    byte tier; 
    byte formIndex;
    short mainEquip;
    short magicDefense;
    short accuracy;
    byte mode;
    short subEquip; 
    byte lv;
    byte color;
    byte power;
    byte[] rgb = new byte[3]; 
    short[][] forms;
    byte[][] texts;
    byte cost;
    byte target;
    byte element;
    byte rank;
    byte critRate;
    byte animId;
    short attack; 
    short defense;
    short magicAttack;
    byte speed;
    byte stackMax;
    short evasion;
    short[] extraEquips = new short[6]; 

	boolean usable;
    boolean visible;

    // Read by Monster.initFromTemplate and GameScreen.applyItemStats but not held in general.bin:
    // they start at 0 (movement, attribute and effect then follow the equipped items)
    byte defaultAttackRange;
    byte mpRegen;
    byte adjacentCount;
    short rewardGold;
    short rewardItem;
    byte dropChance;
    byte direction;
    boolean isBoss;
    short movement;
    byte attribute;
    byte baseAttribute;
    byte effect;
}
