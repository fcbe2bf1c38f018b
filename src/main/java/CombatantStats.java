/**
 * Plain data holder with no range checks on any field.
 */
public class CombatantStats {
    byte kind;
    byte subKind;
    byte tier;
    byte slot;
    byte flag;
    short attack;
    short defense;
    short speed;
    short accuracy;
    short evasion;
    short hp;
    short mp;
    short maxHp;
    byte status;
    short level;
    byte rank;
    short exp;
    short gold;
    short weight;
}
