/**
 * Plain holder of per-unit numbers: identity, level, current and maximum hp and mp, combat values
 * and rewards, with no behaviour.
 */
public class UnitStats {
    short id;
    byte kind;
    byte level;
    byte rank;
    byte element;
    byte growth;
    short hp;
    short maxHp;
    short mp;
    short maxMp;
    short attack;
    short defense;
    short magic;
    short speed;
    byte accuracy;
    byte evasion;
    byte luck;
    short experience;
    short gold;
    byte aiType;
    byte dropItem;
}
