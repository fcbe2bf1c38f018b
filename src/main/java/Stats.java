class Stats {
    byte rangeId;
    byte[] drops;
    byte animEntryCount;
    short item;
    short mpCost;
    // Rows {unit id, skill animation step} for the units that play this skill
    byte[][] animTable;
    byte classType;
    byte requiredLevel;
    byte passiveEffect;
    byte statusEffectId;
    byte attack;
    byte maxHp;
    byte lvMax;
    byte targetMode;
    byte formulaId;
    byte hitCount;
    byte part;
    byte iconFrame;
    byte category;
    short effectSpriteSet;
    short effectSpriteIndex;
    /**
     * total is static, so one value is shared by every Stats object.
     */
    static byte total;
    byte state;

    byte phase;
}
