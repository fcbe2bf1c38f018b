/**
 * One row of /bin/equipment.bin (GameData.itemInfos, indexed by item id). category 8 heals, 9
 * raises stats for good, 10 applies a status effect, 11 is gear; the stat fields are the bonuses an
 * equipped item gives (or, for categories 8 and 9, what using it gives).
 */
public class ItemInfo {
    short id;
    byte category;
    // Level a unit needs to equip it; also the type its inventory stack (Slot.type) is kept under
    byte slotType;
    byte iconFrame;
    // Skill (GameData.monsterTypes row) an equipped item teaches, -1 for none
    byte skillId;
    // Status effect (GameData.itemTypes row) a category 10 item applies
    byte effectId;
    short maxHp;
    short maxMp;
    short attack;
    short defense;
    short magicAttack;
    short magicDefense;
    short accuracy;
    short evasion;
    byte speed;
    byte movement;
    byte attribute;
    short luck;
    short price;
    byte effect;
    // Gear row in GameData.monsterTypes (its part, classType and iconFrame)
    byte gearIndex;
}
