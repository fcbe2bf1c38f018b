/**
 * Works out battle effects for numbered move types and writes them into Monster fields such as
 * pendingDamage, HP, MP, experience, level and stats. It also sets static Monster modifiers that
 * later damage formulas read. applyMove first reads terrain for both monsters and the type
 * modifier from typeMatrix. Several cases reuse the damage cases 0 and 1 by calling applyMove
 * again. Cases 8-12 set shield, aiMode, priority, buffLevel and debuffLevel, so they must run
 * before the damage cases that use those values. Case 23 levels a monster up using baseStats and
 * copies the new stats into its Item.
 */
class MoveEffects {
    /**
     * Indexed [defender.rank][attacker.rank]. In the damage formulas the four modifiers are
     * multiplied and divided by 10000, so 10 is neutral. With the other three at 10, a 13 turns
     * attack 50 into 65 and a 7 turns it into 35.
     */
    public static byte[][] typeMatrix = {
        {10, 10, 10, 10},
        {10, 10, 13, 7},
        {10, 7, 10, 13},
        {10, 13, 7, 10}
    };
    /**
     * One row per monsterId with eight growth values. Case 23 adds each value divided by 10 to
     * maxHp, maxMp, attack, defense, speed, agility, luck and magic, in that order.
     */
    public static final byte[][] baseStats = {
        {50, 25, 45, 30, 40, 30, 25, 25},
        {45, 20, 40, 35, 30, 25, 25, 30},
        {40, 30, 30, 30, 45, 40, 30, 25},
        {55, 25, 45, 25, 40, 20, 30, 15},
        {35, 35, 35, 30, 45, 40, 20, 20},
        {40, 25, 40, 25, 40, 30, 30, 30},
        {40, 25, 40, 30, 35, 30, 30, 35},
        {95, 20, 45, 35, 25, 30, 20, 15},
        {35, 30, 40, 30, 45, 35, 30, 30}
    };

    /**
     * Terrain and barrier are read only when both monsters are given. Otherwise the terrain
     * bonuses stay 0 and barrier keeps its previous value.
     */
    public static void applyMove(int moveType, Monster attacker, Monster defender, int level, int extra) {
        byte terrainAtk = 0, terrainDef = 0;
        if (attacker != null && defender != null) {
            terrainAtk = BattleScreen.terrain[attacker.tileY][attacker.tileX];
            terrainDef = BattleScreen.terrain[defender.tileY][defender.tileX];
            Monster.barrier = typeMatrix[defender.rank][attacker.rank];
        }

        switch (moveType) {
            case 0:
                // E.g. attack 50 with aiMode, shield and animPhase all 10 and barrier 13 gives 65;
                // minus defense 20 gives 45; equal terrain and priority 10 leave 45; the random
                // term then makes 43..47.
                defender.pendingDamage = (int) ((attacker.attack * Monster.aiMode * Monster.shield * Monster.animPhase * Monster.barrier / 10000 - defender.defense + 2 * terrainAtk - 2 * terrainDef) * Monster.priority / 10) + GameCanvas.randomInt(0, 4) - 2;
                break;
            case 1:
                // Also scales by (20 + template attack) / 20 and divides by level, so level must
                // not be 0; e.g. template attack 10 multiplies by 30/20.
                defender.pendingDamage = (int) ((attacker.attack * Monster.aiMode * Monster.shield * Monster.animPhase * Monster.barrier * (20 + GameData.monsterTypes[Monster.currentTemplateId].attack) / 200000 - defender.defense + 2 * terrainAtk - 2 * terrainDef) * Monster.priority / level / 10) + GameCanvas.randomInt(0, 3) - 2;
                break;
            case 2:
                applyMove(1, attacker, defender, level, 0);
                // Heals the attacker by the damage just dealt, but never above maxHp.
                attacker.currentHp = (short) (attacker.currentHp + defender.pendingDamage);
                attacker.currentHp = (short) Math.min(attacker.currentHp, attacker.maxHp);
                break;
            case 3:
                // The random term is subtracted here, so the result ends 2 to 6 below the base
                // value, not -2 to +2.
                defender.pendingDamage = (int) ((attacker.attack * Monster.aiMode * Monster.shield * Monster.animPhase * Monster.barrier / 10000 - defender.defense + 2 * terrainAtk - 2 * terrainDef) * Monster.priority * (20 + GameData.monsterTypes[Monster.currentTemplateId].attack) / (20 * level) / 10) - GameCanvas.randomInt(0, 4) - 2;
                break;
            case 4:
                defender.pendingDamage = 0;
                // E.g. attacker 3 levels above and template attack 20 gives 35. Each slot holding
                // an id >= 0 succeeds when a 0..100 roll is at most 35, and only the first success
                // is granted because of the return.
                int prob = 5 * (attacker.level - defender.level) + GameData.monsterTypes[Monster.currentTemplateId].attack;
                for (int i = 0; i < 4; i++) {
                    if (defender.itemIds[i] >= 0 && prob >= GameCanvas.randomInt(0, 100)) {
                        // Ids from 1000 up index materials after subtracting 1000; the
                        // material's base item id is then added alongside it.
                        if (defender.itemIds[i] >= 1000) {
                            short base = GameData.materials[defender.itemIds[i] - 1000].itemId;
                            GameRenderer.canvas.menu.addItem(defender.itemIds[i], 1, 1);
                            GameRenderer.canvas.menu.addItem(base, GameData.itemInfos[base].slotType, 1);
                        } else {
                            GameRenderer.canvas.menu.addItem(defender.itemIds[i], GameData.itemInfos[defender.itemIds[i]].slotType, 1);
                        }
                        // The reward list keeps the raw id, including ids from 1000 up.
                        Slot slot = new Slot(defender.itemIds[i], 1, 1);
                        BattleScreen.instance.rewardList.addElement(slot);
                        return;
                    }
                }
                break;
            case 5:
                // Compares the attacker's speed with the defender's agility and scales by template
                // attack, ignoring terrain and priority.
                defender.pendingDamage = (int) ((attacker.speed * Monster.aiMode * Monster.shield * Monster.animPhase * Monster.barrier / 10000 - defender.agility) * GameData.monsterTypes[Monster.currentTemplateId].attack / 10) + GameCanvas.randomInt(0, 4) - 2;
                break;
            case 6:
                defender.pendingDamage = (int) ((attacker.speed - attacker.level) / 10 + GameData.monsterTypes[Monster.currentTemplateId].attack) + GameCanvas.randomInt(0, 4) - 2;
                short beforeHp = defender.currentHp;
                defender.currentHp = (short) (defender.currentHp + defender.pendingDamage);
                defender.currentHp = (short) Math.min(defender.currentHp, defender.maxHp);
                // pendingDamage becomes the HP actually gained after the cap; e.g. HP 90 of 100
                // with 15 computed ends at 100, which records 10.
                defender.pendingDamage = defender.currentHp - beforeHp;
                break;
            case 7:
                defender.pendingDamage = (int) ((attacker.attack * Monster.aiMode * Monster.shield * Monster.animPhase * Monster.barrier / 10000 - defender.defense + 2 * terrainAtk - 2 * terrainDef) * Monster.priority / 10) + GameCanvas.randomInt(0, 4) - 2;
                // Drains template attack percent of maxMp; e.g. maxMp 50 and attack 20 take 10 MP,
                // and the min keeps MP at or below maxMp.
                defender.currentMp = (short) (defender.currentMp - defender.maxMp * GameData.monsterTypes[Monster.currentTemplateId].attack / 100);
                defender.currentMp = (short) Math.min(defender.currentMp, defender.maxMp);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // The result depends on where the attacker faces compared with the defender's
                // phase. The same value gives 12/20/20, the opposite value ((phase + 2) % 4) gives
                // 10/0/0, and anything else gives 11/10/10.
                if (attacker.direction == defender.phase) {
                    Monster.shield = 12;
                    Monster.buffLevel = 20;
                    Monster.debuffLevel = 20;
                } else if (attacker.direction == (defender.phase + 2) % 4) {
                    Monster.shield = 10;
                    Monster.buffLevel = 0;
                    Monster.debuffLevel = 0;
                } else {
                    Monster.shield = 11;
                    Monster.buffLevel = 10;
                    Monster.debuffLevel = 10;
                }
                // showHud forces the middle values for an enemy attacker and is then cleared, so
                // it affects one call only.
                if (Monster.showHud && attacker.team == Monster.TEAM_ENEMY) {
                    Monster.shield = 11;
                    Monster.buffLevel = 10;
                    Monster.debuffLevel = 10;
                }
                Monster.showHud = false;
                Monster.aiMode = Monster.isFleeing ? (byte) 13 : 10;
                // E.g. comboCount 3 gives priority 8, which scales case 0 damage by 8/10.
                Monster.priority = (byte) (11 - Monster.comboCount);
                // falls through to also compute the critical chance
            case 13:
                // Reached from cases 8-12 as well, so it uses the debuffLevel they just set; e.g.
                // evasion 85 plus 20 is capped at 100.
                Monster.critChance = (byte) Math.min(attacker.evasion + Monster.debuffLevel, 100);
                break;
            case 14:
                // Moves the modifier by half the level gap. E.g. mod 7 with the attacker 4 levels
                // above gives 9, and mod 13 gives 11; 10 stays 10, and the result is not clamped.
                byte mod = typeMatrix[defender.rank][attacker.rank];
                if (mod < 10) {
                    Monster.barrier = (byte) (typeMatrix[defender.rank][attacker.rank] + (attacker.level - defender.level) / 2);
                } else if (mod == 10) {
                    Monster.barrier = 10;
                } else if (mod > 10) {
                    Monster.barrier = (byte) (typeMatrix[defender.rank][attacker.rank] - (attacker.level - defender.level) / 2);
                }
                break;
            case 16:
                // E.g. luck 30, magic 20 and buffLevel 10 with equal levels and terrain give 20.
                Monster.hitChance = (short) (attacker.luck - defender.magic + Monster.buffLevel + 2 * (attacker.level - defender.level) - 3 * (terrainAtk - terrainDef));
                // Kept within 1..100, so a hit is never fully ruled out.
                Monster.hitChance = (short) Math.min(100, Math.max(Monster.hitChance, 1));
                break;
            case 18:
                // An active animState costs 2 first. Then a positive extra with at least 3 left
                // costs 3 and stores extra as the new animState; otherwise 1 is spent. The floor
                // below keeps the value at 0 or more.
                if (attacker.animState > 0) {
                    attacker.mpRegen -= 2;
                }
                if (extra > 0 && attacker.mpRegen >= 3) {
                    attacker.mpRegen -= 3;
                    attacker.animState = (byte) extra;
                } else {
                    attacker.mpRegen--;
                }
                if (attacker.mpRegen < 0) {
                    attacker.mpRegen = 0;
                }
                break;
            case 19:
                // Restores a fifth of maxMp, rounded down; e.g. maxMp 48 adds 9, capped at maxMp.
                attacker.currentMp = (short) (attacker.currentMp + attacker.maxMp / 5);
                if (attacker.currentMp > attacker.maxMp) {
                    attacker.currentMp = attacker.maxMp;
                }
                break;
            case 20:
                // Self damage is the item's attack percent of maxHp plus 1; e.g. 10 with maxHp 120
                // costs 13 HP, and HP is not floored here.
                attacker.pendingDamage = GameData.itemTypes[extra].attack * attacker.maxHp / 100 + 1;
                attacker.currentHp = (short) (attacker.currentHp - attacker.pendingDamage);
                break;
            case 21:
                // e.g. the defender 2 levels higher and down gives (12 + 6) * 5 = 90, added to
                // attacker.experience.
                Monster.selectedSkill = 0;
                if (!Monster.isSummon) {
                    Monster.selectedSkill = (short) (12 + 3 * (defender.level - attacker.level));
                    Math.max(Monster.selectedSkill, 1);
                    if (defender.currentHp <= 0) {
                        Monster.selectedSkill *= 5;
                    }
                } else {
                    Monster.selectedSkill = (short) (15 + 3 * (defender.level - attacker.level));
                    Math.max(Monster.selectedSkill, 1);
                    if (defender.currentHp <= 0) {
                        Monster.selectedSkill *= 5;
                    }
                }
                // A value of 0 or less becomes 5; otherwise a miss halves it, e.g. 18 becomes 9.
                if (Monster.selectedSkill <= 0) {
                    Monster.selectedSkill = 5;
                } else if (Monster.isMissed) {
                    Monster.selectedSkill /= 2;
                }
                attacker.experience += Monster.selectedSkill;
                break;
            case 23:
                // Raises the level, takes expPerLevel off experience, and grows each stat by its
                // baseStats value / 10, plus 1 when the new level is odd. E.g. row 0 HP 50 at new
                // level 3 adds 6. Only maxHp and maxMp are capped at 999.
                Item i = BattleScreen.instance.getItem(attacker.monsterId);
                i.element = ++attacker.level;
                attacker.experience -= attacker.expPerLevel;
                i.maxHp = attacker.maxHp = (short) Math.min(attacker.maxHp + baseStats[attacker.monsterId][0] / 10 + attacker.level % 2, 999);
                i.maxMp = attacker.maxMp = (short) Math.min(attacker.maxMp + baseStats[attacker.monsterId][1] / 10 + attacker.level % 2, 999);
                i.attack = attacker.attack = (short) (attacker.attack + baseStats[attacker.monsterId][2] / 10 + attacker.level % 2);
                i.defense = attacker.defense = (short) (attacker.defense + baseStats[attacker.monsterId][3] / 10 + attacker.level % 2);
                i.magicAttack = attacker.speed = (short) (attacker.speed + baseStats[attacker.monsterId][4] / 10 + attacker.level % 2);
                i.magicDefense = attacker.agility = (short) (attacker.agility + baseStats[attacker.monsterId][5] / 10 + attacker.level % 2);
                i.accuracy = attacker.luck = (short) (attacker.luck + baseStats[attacker.monsterId][6] / 10 + attacker.level % 2);
                i.evasion = attacker.magic = (short) (attacker.magic + baseStats[attacker.monsterId][7] / 10 + attacker.level % 2);
                // Only the Item copy is lowered by 20, luck included; the monster's own stats
                // keep their full values.
                if (attacker.animState == 1) {
                    i.maxHp -= 20;
                    i.maxMp -= 20;
                    i.attack -= 20;
                    i.defense -= 20;
                    i.magicAttack -= 20;
                    i.magicDefense -= 20;
                    i.accuracy -= 20;
                    i.evasion -= 20;
                    i.luck -= 20;
                }
                i = null;
                break;
            case 26:
                // The reward is the defender's exp plus a random 0..attacker.level.
                Monster.lastDamage = defender.exp + GameCanvas.randomInt(0, attacker.level);
                break;
            case 27:
                // Cases 27, 28 and 29 all deal case 0 damage and mirror it to the attacker as at
                // least 1.
                applyMove(0, attacker, defender, level, extra);
                attacker.pendingDamage = Math.max(1, defender.pendingDamage);
                break;
            case 28:
                applyMove(0, attacker, defender, level, extra);
                attacker.pendingDamage = Math.max(1, defender.pendingDamage);
                break;
            case 29:
                applyMove(0, attacker, defender, level, extra);
                attacker.pendingDamage = Math.max(1, defender.pendingDamage);
                break;
            case 30:
                // The template's maxHp picks the sub-move. A 2 runs case 1 with extra 0 and a 4
                // deals no damage; any other value is run as a move number with extra passed on.
                if (GameData.monsterTypes[Monster.currentTemplateId].maxHp == 2) {
                    applyMove(1, attacker, defender, level, 0);
                    attacker.pendingDamage = Math.max(1, defender.pendingDamage);
                } else if (GameData.monsterTypes[Monster.currentTemplateId].maxHp == 4) {
                    defender.pendingDamage = 0;
                } else {
                    applyMove(GameData.monsterTypes[Monster.currentTemplateId].maxHp, attacker, defender, level, extra);
                    attacker.pendingDamage = Math.max(1, defender.pendingDamage);
                }
                break;
            case 31:
                // Uses the case 6 formula without healing anyone, and copies the value to the
                // attacker as at least 1.
                defender.pendingDamage = (int) ((attacker.speed - attacker.level) / 10 + GameData.monsterTypes[Monster.currentTemplateId].attack) + GameCanvas.randomInt(0, 4) - 2;
                attacker.pendingDamage = Math.max(1, defender.pendingDamage);
                break;
            default:
                break;
        }
    }
}
