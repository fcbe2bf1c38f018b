/**
 * Holds one record of small integer values: an id and kind, a slot type, a duration and chance,
 * attack, per-stat deltas, a formula id, gold and weight, with no behaviour of its own.
 */
public class CombatantStats {
    byte kind;
    byte id;
    byte slotType;
    byte duration;
    byte chance;
    short attack;
    short hpDelta;
    short mpDelta;
    short attackDelta;
    short defenseDelta;
    short speedDelta;
    short agilityDelta;
    short luckDelta;
    short magicDelta;
    byte moveDelta;
    short evasionDelta;
    byte formulaId;
    short gold;
    short weight;
}
