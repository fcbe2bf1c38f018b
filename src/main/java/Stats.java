class Stats {
    byte slot;
    byte[] drops;
    byte frames;
    short item;
    short gold;
    byte[][] skills;
    byte mp;
    byte hpMax;
    byte mpMax;
    byte atkMax;
    byte defMax;
    byte spdMax;
    byte lvMax;
    byte hp;
    byte atk;
    byte def;
    byte spd;
    byte lv;
    byte exp;
    short posX;
    short posY;
    /**
     * total is static, so one value is shared by every Stats object.
     */
    static byte total;
    byte state;

    byte phase;
}
