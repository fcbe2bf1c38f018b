/*
 * Models one battle unit: its stats, tile position, facing, animation state and the results of
 * attacks made on it. Many static fields hold turn-wide combat state that all units share, such as
 * the selected skill, the critical and miss flags, the effect images and the chain count. A
 * constructor fills the stats either from an Item template found in GameRenderer.units or from a
 * fixed-size record in /bin/monster.bin. Each frame, update() advances a numeric state (walking in
 * 4, height drops in 12, hit resolution in 6, 8 and 9, death in 14), while paint() draws that
 * state and advances the tick counters that update reads, so both must run every frame. Movement
 * runs computeReachable, then setPath, then stepPath once per frame; combat runs performAttack,
 * castSkill or useItem, which set pendingDamage on the target and hand off to startHitAnimation.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster {
    /**
     * Static and shared by every unit. Together with a unit's aggressive flag it holds that unit's
     * animFrame, facing and mirroring still: update, stepPath, stepClimb and moveAlongPath skip
     * those writes, and paintUnit takes mirroring from highlighted instead of direction.
     */
    static boolean paused;
    boolean aggressive;
    /**
     * While paused is also set, paintUnit does not advance animTick, so the current frame and
     * every animTick check in update stand still.
     */
    boolean frozen;
    boolean highlighted;
    boolean active;
    byte auraId;
    /**
     * Frame position of the 307 overlay that is drawn while auraId is positive; paintUnit stores
     * drawAnimatedFrame's return value back into it each frame.
     */
    int auraSprite;
    short monsterId;
    short portraitId;
    short frameY;
    short spriteSet;
    short spriteIndex;
    // Set by the dialog pages (pageInfo column 5); nothing draws by it yet
    byte expression;
    byte unitType;
    byte level;
    byte rank;
    byte tier;
    short currentHp;
    short currentMp;
    short attack;
    short defense;
    short speed;
    short agility;
    short luck;
    short magic;
    byte moveRange;
    short evasion;
    byte attackRange;
    byte baseMoveRange;
    /**
     * Three effect slots holding GameData.itemTypes ids, -1 when empty. skillCooldowns holds each
     * slot's remaining turns, which onTurnStart counts down. applyEffect puts odd slotType effects
     * in slot 2 and even ones in slots 0 and 1.
     */
    byte[] skillSlots = new byte[3];
    byte[] skillCooldowns = new byte[3];
    /**
     * Facing 0 to 3. setPath assigns 0 for a step that increases x, 1 for increasing y, 2 for
     * decreasing x and 3 for decreasing y.
     */
    int direction;
    int phase;
    /**
     * Skill ids. Template units get 9 entries: the targetCount equipment skills come first, then
     * targetTotal more are appended by unlockRuleSkills. Units loaded from monster.bin get 3
     * entries, each paired with an entry of skillLevels.
     */
    byte[] targetIds;
    byte targetCount;
    byte width;
    byte height;
    byte[] skillLevels;
    short exp;
    short[] itemIds;
    byte[] itemCounts;
    byte animState;
    boolean isBoss;
    /**
     * -1 means no countdown; onTurnStart grows mpRegen for a player boss only while this is
     * negative and decrements it while it is positive.
     */
    byte moveTimer;
    /**
     * Above 0, lets a player unit path through enemy tiles in floodReachable and canEnter; passive
     * effect 3 raises it.
     */
    byte adjacentCount;
    /**
     * Number of rule skills that unlockRuleSkills has appended after the targetCount equipment
     * skills.
     */
    byte targetTotal;
    /**
     * One row per template texts entry: column 0 holds a skill id (negative for none) and column 1
     * the level at which unlockRuleSkills adds that skill.
     */
    byte[][] aiRules;
    short rewardGold;
    byte rewardExp;
    short rewardItem;
    byte dropChance;
    byte spawnIndex;
    /**
     * Passive skills granted by equipment, with spawnIndex rows in use. Column 0 is the skill id;
     * performAttack applies a row's formula only while its column 1 is positive.
     */
    byte[][] skillTargets;
    short maxHp;
    short maxMp;
    short experience;
    short expPerLevel;
    byte mpRegen;
    byte mpRegenCap;
    static byte flagByte;
    /**
     * Index of the selected skill in GameData.monsterTypes; canTarget treats negative values as no
     * skill. castSkill, paintHit and update's state 2 also read it.
     */
    static short currentTemplateId;
    /**
     * Attack animation step that enemy units use in update's state 2.
     */
    static byte attackStep;
    static short selectedSkill;
    static byte selectedTarget;
    static byte turnPhase;
    static boolean autoPlay;
    /**
     * Makes every player unit's critical roll succeed, which also rules out its miss roll.
     */
    static boolean alwaysHit;
    static boolean showHud;
    static boolean hasDrops;
    static boolean isTutorial;
    /**
     * Percent threshold for rollMiss, where a roll above it misses. critChance plays the same role
     * for rollCritical, where a roll at or below it is critical.
     */
    static short hitChance;
    /**
     * Results of the last rolls, shared by all units; the hit display reads them until update
     * clears them after the numbers have been shown.
     */
    static boolean isCritical;
    static boolean isMissed;
    static short critChance;
    static byte animPhase;
    static boolean isFleeing;
    static byte aiMode;
    boolean isTargeted;
    static byte priority;
    /**
     * Number of player units that countChain links to the current target. Above 1, the 310 overlay
     * is loaded and paintUnit plays it on each unit marked isTargeted. It is reset to 0 at the
     * start of each attack, each skill and each settled hit.
     */
    static byte buffLevel;
    static boolean isCounter;
    static byte comboCount;
    static byte debuffLevel;
    static byte shield;
    static byte barrier;
    /**
     * Shared switches that select the effect sprite and hit state in startHitAnimation and change
     * the targeting, facing and chaining rules.
     */
    static boolean isSummon;
    static boolean isControlled;
    static boolean isStunned;
    /**
     * Index into effectImages for the damage number: 2 after applyDamage, 3 when HP was restored,
     * 4 when only MP changed. paintDamage draws with this image.
     */
    static int animIndex;
    /**
     * Images from /attack/<n>.png, loaded on first use and shared by all units. effectTimers
     * counts the loadEffectImage calls per index; each settled hit in update decrements every
     * counter and drops the image whose counter reaches exactly 0. Index 0 is the miss mark, 1 the
     * critical mark and 5 the status icon.
     */
    static Image[] effectImages = new Image[6];
    static int[] effectTimers = new int[6];
    static int money;
    static int lastDamage;
    static byte TEAM_PLAYER = 0;
    static byte TEAM_ENEMY = 1;
    /**
     * Filled by computeReachable with int[3] entries {x, y, moves left on arrival}, one per
     * reachable tile, the unit's own tile included.
     */
    static Vector reachableTiles = new Vector();
    static Vector pendingEvents = new Vector();
    static Vector highlightCells = new Vector();
    /**
     * Shared by tileCost and canEnter. tileCost leaves the blocking unit here only when it returns
     * 1000 because an opposing unit holds the tile, and null in every other case.
     */
    static Monster occupant;
    /**
     * Last position computed by toScreen for any unit. paint and its helpers draw at these values,
     * so toScreen must be called for this unit before it is painted.
     */
    static int screenPosX;
    static int screenPosY;
    int moveProgress;
    int animTick;
    int animFrame;
    int auraAnim;
    int frameCounter;
    /**
     * paintUnit draws the aura animation only while this is positive and the unit's auraAnim is
     * non-negative.
     */
    static int auraTimer;
    /**
     * Keys of the current hit or death effect sprite. Values of 200 or more mean a sheet was
     * loaded; after a release the keys become -1 once the sheet's refCounts entry reaches 0.
     */
    static short spriteId;
    static short spriteSubId;
    static short auraSpriteId;
    static short auraSpriteSub;
    /**
     * Frames the damage display has run, incremented once per paintDamage call. update allows 36
     * frames per number: 36 for a single number, or 36 for each entry of damageList.
     */
    int idleTimer;
    int overlayFrame;
    int chargeTick;
    /**
     * TEAM_PLAYER or TEAM_ENEMY, chosen from the constructor's id range. It decides who may
     * target, block or be chained with whom.
     */
    byte team;
    byte lastAction;
    /**
     * Set when stepPath runs past the last path row and cleared by setPath.
     */
    boolean pathFinished;
    /**
     * Set when a hit is settled on a living unit or when a death animation finishes.
     */
    static boolean isDoneTurn;
    /**
     * Numeric state read by update and paint: 1 and 2 play attack frames, 3 follows an action, 4
     * walks a path, 5 is idle, 6, 8 and 9 resolve a hit, 12 crosses a height drop, 14 dies, 15
     * waits for the aura, and 17 and 18 play an effect before moving to 3 or 2.
     */
    byte state;
    /**
     * State that a unit returns to after a hit that leaves it alive.
     */
    byte restTime;
    int tileX;
    int tileY;
    /**
     * setState sets these to the tile held at the state change; moveAlongPath then overwrites them
     * with the tile being entered.
     */
    int moveFromX;
    int moveFromY;
    /**
     * Pixel offset added to the tile position while the unit slides toward the next path tile; it
     * is zero whenever the unit rests on a tile.
     */
    int offsetX;
    int offsetY;
    int pathTick;
    int distance;
    /**
     * One raw monster.bin record, filled by readMonsterRecord and parsed by loadStats.
     */
    byte[] rawData;
    int spawnCount;
    /**
     * Path rows {x, y, facing}. Row 0 is the starting tile and pathIndex is the row being walked
     * to.
     */
    int[][] path;
    int pathIndex;
    /**
     * Refers to the last tile entry added by floodReachable, so it is the same array as the last
     * element of reachableTiles. findBestTarget writes scores into its index 2, so it must be
     * non-null before that call.
     */
    int[] scratchPos;
    Vector searchQueue = new Vector();
    PathNode2 searchNode;
    /**
     * Per-hit amounts for multi-hit skills, which paintDamage shows one by one; null means a
     * single number taken from pendingDamage.
     */
    public int[] damageList;
    /**
     * Amount to display: the HP lost after applyDamage, or the HP gained after healing. update
     * waits for this, pendingMpDamage, damageList and isMissed to clear before it settles the hit.
     */
    public int pendingDamage;
    public int pendingMpDamage;
    public byte lastResult;
    boolean hasBuffA;
    boolean hasBuffB;
    boolean hasBuffC;

    Monster() {
    	this.pathFinished = false;
    	// auraAnim -1 means no aura animation is running, so paintUnit and state 15 skip the aura.
    	// Every constructor sets it.
    	this.auraAnim = -1;
    }

    /**
     * Copies only monsterId; all stats, position and state keep their defaults.
     */
    Monster(Monster sourceMonster) {
    	this.pathFinished = false;
    	this.auraAnim = -1;
        monsterId = sourceMonster.monsterId;
    }

    /**
     * gridY comes before gridX. Ids below 100 are player templates from GameRenderer.units, and
     * ids of 100 and up are read from /bin/monster.bin. restTime 5 is the idle state the unit
     * returns to after being hit.
     */
    Monster(short entityDefIndex, byte gridY, byte gridX) {
    	this.pathFinished = false;
    	this.auraAnim = -1;
        tileX = gridX;
        tileY = gridY;
        // state and restTime both start at 5, so the first update shows the standing frame for the
        // current facing.
        state = 5;
        restTime = 5;
        active = true;
        // The id range picks both the team and the data source.
        if (entityDefIndex < 100) {
            team = TEAM_PLAYER;
            spawnById(entityDefIndex);
        } else {
            team = TEAM_ENEMY;
            loadStats(entityDefIndex);
        }
	}

    Monster(Item classDefinition) {
    	this.pathFinished = false;
    	this.auraAnim = -1;
        initFromTemplate(classDefinition);
    }

    /**
     * Scans every entry of GameRenderer.units. Each entry whose id matches re-initialises the unit
     * and reloads its sprite, so with duplicate ids the last entry wins, and with no match the
     * stats stay at their defaults.
     */
    void spawnById(short unitId) {
        Enumeration e = GameRenderer.units.elements();
        while (e.hasMoreElements()) {
            Item i = (Item) e.nextElement();
            if(i.id == unitId){
            	initFromTemplate(i);
            	refreshSprite();                
            } 
        }
    }

    void setTile(int gridX, int gridY) {
        tileX = gridX;
        tileY = gridY;
    }

    /**
     * Both resource paths use spriteIndex. The sheet is registered under the pair (spriteSet,
     * spriteIndex), and GameRenderer.spriteSheet.release later receives the same pair.
     */
    void refreshSprite() {
        GameRenderer.spriteSheet.load("/sprite/" + spriteIndex + ".png", "/sprite/"
                + spriteIndex + ".sprite", spriteSet, spriteIndex);
    }

    /**
     * Refills current HP and MP to the template's maxima and copies the template's mpRegen into
     * both mpRegen and mpRegenCap. initFromTemplate instead starts MP and mpRegen at 0 with a cap
     * of 5. The stats use the same field pairing as initFromTemplate.
     */
    void applyTemplate(Item classDefinition) {
        monsterId = classDefinition.id;
        frameY = classDefinition.forms[classDefinition.formIndex][1];
        level = classDefinition.element;
        rank = classDefinition.rank;
        experience = classDefinition.experience;
        expPerLevel = 100;
        maxHp = currentHp = classDefinition.maxHp;
        maxMp = currentMp = classDefinition.maxMp;
        mpRegenCap = mpRegen = classDefinition.mpRegen;
        attack = classDefinition.attack;
        defense = classDefinition.defense;
        speed = classDefinition.magicAttack;
        agility = classDefinition.magicDefense;
        luck = classDefinition.accuracy;
        magic = classDefinition.evasion;
    }

    /**
     * Switches to form row `facing` of the template: the portrait and frame come from columns 0
     * and 1, and the sprite sheet from columns 2 and 3.
     */
    void moveToWaypoint(Item classDefinition, int facing) {
        animState = (byte) facing;
        portraitId = classDefinition.forms[animState][0];
        frameY = classDefinition.forms[animState][1];
        
        // The old sheet is released and the new one loaded only when both the set and the index
        // differ from the current ones.
        if (spriteSet != classDefinition.forms[animState][2]
                && spriteIndex != classDefinition.forms[animState][3]) {
            GameRenderer.spriteSheet.release(spriteSet, spriteIndex);
            spriteSet = classDefinition.forms[animState][2];
            spriteIndex = classDefinition.forms[animState][3];
            refreshSprite();
        }
        
        // Every stat moves by 20, down for facing 0 and up otherwise, and facing 1 also refills
        // HP. With maxHp 100 and currentHp 50, facing 0 gives 80/50, facing 1 gives 120/120 and
        // facing 2 gives 120/50.
        int adjust = 20;
        if (facing == 0) {
            adjust = -20;
        }
        maxHp += adjust;
        if (facing == 1) {
            currentHp = maxHp;
        }
        currentHp = (short) Math.min(currentHp, maxHp);
        
        maxMp += adjust;
        
        attack += adjust;
        defense += adjust;
        
        speed += adjust;
        agility += adjust;
        luck += adjust;
        magic += adjust;
        evasion += adjust;
    }

    /**
     * Resets the unit to the template's values: a 1×1 size, the template's current form, zero
     * current MP, empty effect slots and fresh 9-entry skill arrays. The stat pairing used here
     * (speed from magicAttack, moveRange from speed, evasion from luck and so on) is the same one
     * that useItem writes back to the template.
     */
    void initFromTemplate(Item classDefinition) {
        monsterId = classDefinition.id;
        height = 1;
        width = 1;
        // moveTimer -1 marks no countdown; onTurnStart grows mpRegen for a player boss only while
        // it is negative.
        animState = classDefinition.formIndex;
        moveTimer = -1;
        
        portraitId = classDefinition.forms[classDefinition.formIndex][0];
        frameY = classDefinition.forms[classDefinition.formIndex][1];
        spriteSet = classDefinition.forms[classDefinition.formIndex][2];
        spriteIndex = classDefinition.forms[classDefinition.formIndex][3];
        
        adjacentCount = classDefinition.adjacentCount;
        unitType = classDefinition.cost;
        level = classDefinition.element;
        rank = classDefinition.rank;
        tier = classDefinition.tier;
        experience = classDefinition.experience;
        expPerLevel = 100;
        maxHp = currentHp = classDefinition.maxHp;
        
        maxMp = classDefinition.maxMp;
        currentMp = 0;
        mpRegenCap = 5;
        mpRegen = 0;
        attack = classDefinition.attack;
        
        defense = classDefinition.defense;
        speed = classDefinition.magicAttack;
        agility = classDefinition.magicDefense;
        luck = classDefinition.accuracy;
        magic = classDefinition.evasion;
        baseMoveRange = moveRange = classDefinition.speed;
        evasion = classDefinition.luck;
        // A non-negative slotIdx overrides the template's default attack range.
        attackRange = classDefinition.slotIdx >= 0 ? classDefinition.slotIdx
                : classDefinition.defaultAttackRange;
        targetTotal = 0;

        aiRules = new byte[classDefinition.texts.length][2];
        for (int idx = 0; idx < classDefinition.texts.length; idx++) {
            aiRules[idx][0] = classDefinition.texts[idx][0];
            aiRules[idx][1] = classDefinition.texts[idx][1];
        }
        
        rewardGold = classDefinition.rewardGold;
        // rewardExp takes the same cost value as unitType.
        rewardExp = classDefinition.cost;
        rewardItem = classDefinition.rewardItem;
        dropChance = classDefinition.dropChance;
        direction = classDefinition.direction;
        isBoss = classDefinition.isBoss;

        for (int idx = 0; idx < 3; idx++) {
            skillSlots[idx] = -1;
            skillCooldowns[idx] = 0;
        }
        targetCount = 0;
        spawnIndex = 0;
        // Nine entries leave room for up to six equipment skills plus the ones unlockRuleSkills
        // appends later.
        targetIds = new byte[9];
        skillTargets = new byte[9][2];
        // equipped items may grant active skills or passive abilities
        for (int idx = 0; idx < 6; idx++) {
            // An equipment slot counts only when it holds an item, that item grants a skill, and
            // the unit's level reaches the skill's requiredLevel.
            if (classDefinition.extraEquips[idx] >= 0
                    && GameData.itemInfos[classDefinition.extraEquips[idx]].skillId >= 0
                    && level >= GameData.monsterTypes[GameData.itemInfos[classDefinition.extraEquips[idx]].skillId].requiredLevel) {
                // Category 1 skills are passives kept in skillTargets; any other category becomes
                // an active skill in targetIds.
                if (GameData.monsterTypes[GameData.itemInfos[classDefinition.extraEquips[idx]].skillId].category != 1) {
                    targetIds[targetCount] = GameData.itemInfos[classDefinition.extraEquips[idx]].skillId;
                    targetCount++;
                } else if (GameData.monsterTypes[GameData.itemInfos[classDefinition.extraEquips[idx]].skillId].category == 1) {
                    skillTargets[spawnIndex++][0] = GameData.itemInfos[classDefinition.extraEquips[idx]].skillId;
                    // Passive effect 3 raises adjacentCount, which lets a player unit path through
                    // enemy tiles in floodReachable and canEnter. It also sets the static
                    // hasDrops, which all units share.
                    switch (GameData.monsterTypes[GameData.itemInfos[classDefinition.extraEquips[idx]].skillId].passiveEffect) {
                        case 3:
                            adjacentCount++;
                            hasDrops = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * For each rule whose level is reached, appends its skill after the existing skills unless it
     * is already listed or is a passive. Example: with targetCount 2, targetTotal 0, level 4 and
     * rule {5, 3}, skill 5 is not among the first two entries, so targetIds[2] becomes 5 and
     * targetTotal becomes 1; a second call finds 5 and adds nothing.
     */
    public void unlockRuleSkills() {
        for (int idx = 0; idx < aiRules.length; idx++) {
            if (aiRules[idx][0] >= 0 && level >= aiRules[idx][1]) {
                int isFound = 0;
                int count = targetCount + targetTotal == 0 ? 1
                        : targetCount + targetTotal;
                for (int idx2 = 0; idx2 < count; idx2++) {
                    if (aiRules[idx][0] == targetIds[idx2]) {
                        isFound = 1;
                        break;
                    }
                }
                if (isFound == 0 && GameData.monsterTypes[aiRules[idx][0]].category != 1) {
                    targetIds[targetCount + targetTotal] = aiRules[idx][0];
                    targetTotal++;
                }
            }
        }
    }

    /**
     * Clearing targetTotal hides the appended skills from the counts, so the next unlockRuleSkills
     * overwrites the same entries. Clearing isBoss also stops onTurnStart's mpRegen growth.
     */
    public void resetExtraSkills() {
        isBoss = false;
        targetTotal = 0;
    }

    /**
     * Parses one record in the fixed order below, which is the monster.bin layout: 65 bytes are
     * read in total, so any change to the read order or to a field width must match the file. On
     * an exception the stack trace is printed, the fields read so far keep their new values, and
     * the sprite is not loaded.
     */
    public void loadStats(int id) {
        readMonsterRecord(id);

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(
                rawData));
        try {
            monsterId = input.readShort();
            portraitId = input.readShort();
            frameY = input.readShort();
            spriteSet = input.readShort();
            spriteIndex = input.readShort();
            rewardExp = unitType = input.readByte();
            level = input.readByte();
            rank = input.readByte();
            tier = input.readByte();
            maxHp = currentHp = input.readShort();
            maxMp = input.readShort();
            // Enemies, like template units, start each battle with empty MP.
            currentMp = 0;
            
            attack = input.readShort();
            defense = input.readShort();
            
            speed = input.readShort();
            agility = input.readShort();
            luck = input.readShort();
            magic = input.readShort();
            moveRange = input.readByte();
            evasion = input.readShort();
            
            attackRange = input.readByte();
            baseMoveRange = input.readByte();
            width = input.readByte();
            height = input.readByte();
            exp = input.readShort();
            // Three skill ids, each followed in the record by its level.
            targetIds = new byte[3];
            skillLevels = new byte[3];
            for (int idx = 0; idx < 3; idx++) {
                targetIds[idx] = input.readByte();
                skillLevels[idx] = input.readByte();
            }
            
            // Four item drops, each stored as a short id followed by a byte count.
            itemIds = new short[4];
            itemCounts = new byte[4];
            for (int idx = 0; idx < 4; idx++) {
                itemIds[idx] = input.readShort();
                itemCounts[idx] = input.readByte();
            }
            
            rewardGold = input.readShort();
            rewardItem = input.readShort();
            direction = input.readByte();

            // The effect slots come from the record, while their cooldowns stay 0.
            for (int idx = 0; idx < 3; idx++) {
                skillSlots[idx] = input.readByte();
            }

            refreshSprite();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file starts with a short that is skipped and then a short record size; records follow in
     * id order starting at id 100. Example: id 103 with record size 80 skips 240 bytes after the
     * 4-byte header, so the record starts at byte 244. Errors are ignored, and rawData is replaced
     * only after the record size has been read.
     */
    private void readMonsterRecord(int monsterId2) {
        DataInputStream input = new DataInputStream(getClass()
                .getResourceAsStream("/bin/monster.bin"));
        try {
            input.readShort();
            short recordSize = input.readShort();
            input.skipBytes((monsterId2 - 100) * recordSize);

            rawData = new byte[recordSize];
            input.readFully(rawData);
            input.close();
        } catch (Exception e) {
        }
        input = null;
    }

    /**
     * Regular state changes go through here. It records the current tile in moveFromX and
     * moveFromY and restarts animTick and frameCounter, so the new state's timing checks start
     * from zero.
     */
    public void setState(byte moveState) {
        moveFromX = tileX;
        moveFromY = tileY;
        state = moveState;
        animTick = 0;
        frameCounter = 0;
    }

    /**
     * Advances the current state by one frame. It relies on paint running in the same frame,
     * because paint advances the animTick, frameCounter and idleTimer values that these checks
     * read.
     */
    void update() {
        switch (state) {
            case 1: {
                // direction % 3 is 0 for facings 0 and 3, so those use the even frame and facings
                // 1 and 2 use the odd one; paintUnit mirrors facings 2 and 3, so two frames give
                // four looks. update does not leave state 1 by itself, so applyAreaEffect(0) is
                // called on every frame once animTick reaches the frame length.
                animFrame = 6 + (direction % 3 == 0 ? 0 : 1);
                if (animTick >= currentFrameLength()) {
                    BattleScreen.instance.applyAreaEffect(0);
                }
                break;
            }
            case 2: {
                // Enemies take the attack step from attackStep. Player units take it from the
                // selected skill's animTable row whose column 0 is their monsterId, and the last
                // matching row wins. Example: step 1 with facing 1 gives frame 1*2+9 = 11. Without
                // a match, animFrame keeps its value.
                if (team == TEAM_ENEMY) {
                    animFrame = (direction % 3 == 0 ? attackStep * 2 + 8
                            : attackStep * 2 + 9);
                } else {
                    for (int idx = 0; idx < GameData.monsterTypes[currentTemplateId].animEntryCount; idx++) {
                        if (GameData.monsterTypes[currentTemplateId].animTable[idx][0] == monsterId) {
                            animFrame = (direction % 3 == 0 ? GameData.monsterTypes[currentTemplateId].animTable[idx][1] * 2 + 8
                                    : GameData.monsterTypes[currentTemplateId].animTable[idx][1] * 2 + 9);
                        }
                    }
                }
                if (animTick >= currentFrameLength()) {
                    BattleScreen.instance.applyAreaEffect(1);
                }
                break;
            }
            case 3: {
                animFrame = (direction % 3 == 0 ? 0 : 1);
                break;
            }
            case 4: {
                stepPath();
                break;
            }
            case 5: {
                // While aggressive and paused, the idle frame is left as it is.
                if (aggressive && paused) {
                    break;
                }
                animFrame = (direction % 3 == 0 ? 0 : 1);
                break;
            }
            case 6:
            case 8:
            case 9: {
                // A hit ends only after any loaded effect sprite (key 200 or more) has run its
                // frameLength frames; effects below 200 do not wait.
                if (spriteSubId < 200
                        || frameCounter >= frameLength(spriteSubId, 0)) {

                    if (spriteSubId >= 200) {
                        GameRenderer.spriteSheet.release(spriteId, spriteSubId);
                        if (GameRenderer.spriteSheet.refCounts[spriteSubId] <= 0) {
                            spriteId = -1;
                            spriteSubId = -1;
                        }
                    }

                    // When all numbers have been shown and no miss mark is pending, the hit is
                    // settled. A death loads effect 301, fires event 0 and moves to state 14; a
                    // living unit ends the turn and returns to restTime. Event 3 fires in both
                    // cases.
                    if (pendingDamage == 0 && pendingMpDamage == 0
                            && damageList == null && !isMissed) {

                        // Each settled hit lowers every effect image's use count, and an image is
                        // dropped when its count reaches exactly 0.
                        for (int idx = 0; idx < effectImages.length; idx++) {
                            effectTimers[idx]--;
                            if (effectTimers[idx] == 0) {
                                effectImages[idx] = null;
                            }
                        }
                        // Ends the chain overlay started by countChain.
                        if (buffLevel > 0) {
                            buffLevel = 0;
                            GameRenderer.spriteSheet.release(310, 310);
                        }
                        if (currentHp <= 0) {
                            spriteId = 301;
                            spriteSubId = 301;
                            GameRenderer.spriteSheet.load("/sprite/" + spriteId + ".png",
                                    "/sprite/" + spriteId + ".sprite", spriteId,
                                    spriteSubId);
                            BattleScreen.instance.checkEvents(this, 0, 0);
                            setState((byte) 14);
                        } else {
                            isDoneTurn = true;
                            setState(restTime);
                        }
                        BattleScreen.instance.checkEvents(this, 3, 0);
                        break;
                    }

                    // Clears the display after more than 36 frames for a single number, or after
                    // 36 frames per entry of damageList, so the next frame takes the settle branch
                    // above. Example: a 3-hit list clears when idleTimer reaches 108.
                    if ((idleTimer > 36 && damageList == null)
                            || (damageList != null && idleTimer >= damageList.length * 36)) {
                        pendingMpDamage = 0;
                        pendingDamage = 0;
                        idleTimer = 0;
                        damageList = null;
                        isMissed = false;
                        isCritical = false;
                    }
                }
                break;
            }
            case 12: {
                stepClimb();
                break;
            }
            case 14: {
                // The death ends one frame before the effect's frame count; the unit then becomes
                // inactive and the turn is marked done.
                if (spriteSubId >= 200
                        && frameCounter + 1 >= frameLength(spriteSubId, 0)) {
                    GameRenderer.spriteSheet.release(spriteId, spriteSubId);
                    if (GameRenderer.spriteSheet.refCounts[spriteSubId] <= 0) {
                        spriteId = -1;
                        spriteSubId = -1;
                    }
                    active = false;
                    isDoneTurn = true;
                }
                break;
            }
            case 15: {
                // paintUnit's aura drawing advances auraAnim; once it reaches the aura sheet's
                // last frame, the unit returns to idle.
                if (auraAnim >= 0
                        && auraAnim + 1 >= frameLength(auraSpriteSub, 0)) {
                	setState((byte) 5);
                }
                break;
            }
            case 16: {
                if (++chargeTick >= frameLength(spriteSubId, 0)) {
                }
                break;
            }
            case 17: {
                // After the effect has played out, the unit moves to state 3.
                if (spriteSubId >= 200
                        && frameCounter + 1 >= frameLength(spriteSubId, 0)) {
                    GameRenderer.spriteSheet.release(spriteId, spriteSubId);
                    if (GameRenderer.spriteSheet.refCounts[spriteSubId] <= 0) {
                        spriteId = -1;
                        spriteSubId = -1;
                    }
                    setState((byte) 3);
                }
                break;
            }
            case 18: {
                // Shows frames 16 or 17 while the effect plays, then resets frameCounter and
                // enters state 2, whose attack frames follow.
                if (spriteSubId >= 200
                        && frameCounter >= frameLength(spriteSubId, 0)) {
                    GameRenderer.spriteSheet.release(spriteId, spriteSubId);
                    if (GameRenderer.spriteSheet.refCounts[spriteSubId] <= 0) {
                        spriteId = -1;
                        spriteSubId = -1;
                    }
                    frameCounter = 0;
                    setState((byte) 2);
                }
                animFrame = (direction % 3 == 0 ? 16 : 17);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called on each frame of state 4. Past the last row the walk ends: the unit idles and, for a
     * player unit when not paused, BattleScreen returns to its menu and fires event 2.
     */
    private void stepPath() {
        if (pathIndex >= path.length) {
            pathFinished = true;
            setState((byte) 5);
            if (team == TEAM_PLAYER && !paused) {
                BattleScreen.nextScreen = BattleScreen.MENU;
                BattleScreen.instance.scratchPos = null;
                BattleScreen.instance.setScreenState(BattleScreen.MENU, 0, 0);
                BattleScreen.instance.checkEvents(this, 2, 0);
            }
            return;
        }
        pathTick = 0;
        // distance is the current tile's height minus the next tile's height. A drop of more than
        // 1 is handed to state 12, but only when it starts while the unit sits exactly on a tile.
        // Example: heights 3 and 1 give 2, so state 12; heights 1 and 3 give -2, so a normal
        // walking step.
        distance = BattleScreen.heights[tileY][tileX]
                - BattleScreen.heights[path[pathIndex][1]][path[pathIndex][0]];
        if (distance > 1 && offsetX == 0 && offsetY == 0) {
            moveProgress = 0;
            distance = 0;
            setState((byte) 12);
            stepClimb();
            return;
        }
        distance = 0;
        if (!aggressive || !paused) {
            animFrame = 2 + (direction % 3 == 0 ? 0 : 1);
        }
        moveAlongPath();
    }

    /**
     * Plays frames 4 or 5 once. While animTick is between 1 and one less than the frame length the
     * unit slides; when animTick reaches the length, the unit snaps onto the next tile, advances
     * pathIndex and returns to state 4.
     */
    private void stepClimb() {
        if (!aggressive || !paused) {
            animFrame = 4 + (direction % 3 == 0 ? 0 : 1);
        }
        if (animTick >= currentFrameLength()) {
            pathTick = 0;
            offsetX = 0;
            offsetY = 0;
            tileX = path[pathIndex][0];
            tileY = path[pathIndex][1];
            pathIndex++;
            setState((byte) 4);
        } else if (animTick >= 1 && animTick <= currentFrameLength() - 1) {
            moveAlongPath();
        }
    }

    /**
     * Takes one slide step toward row pathIndex and faces along that row.
     */
    void moveAlongPath() {
        if (!aggressive || !paused) {
            direction = (byte) path[pathIndex][2];
        }
        moveFromX = path[pathIndex][0];
        moveFromY = path[pathIndex][1];
        slideToward(path[pathIndex][0], path[pathIndex][1]);
        // Arrival is detected when both offsets are multiples of half a tile, which includes both
        // being reset to 0 by slideToward's final step. In state 12, pathIndex is left for
        // stepClimb to advance when its animation ends.
        if (offsetX % (BattleScreen.tileW / 2) == 0 && offsetY % (BattleScreen.tileH / 2) == 0) {
            pathTick = 0;
            offsetX = 0;
            offsetY = 0;
            tileX = path[pathIndex][0];
            tileY = path[pathIndex][1];
            if (state != 12) {
                pathIndex++;
            }
        }
    }

    /**
     * Moves the offsets about 8 pixels per call toward the target tile, split between the axes by
     * the square of the distance on each. The sign terms cancel to dx = 8·ΔX²/(ΔX²+ΔY²), and dy
     * likewise. Example: a +1 step in x at equal height gives ΔX = -20 and ΔY = 10, so dx =
     * 3200/500 = 6 and dy = 800/500 = 1, and the offsets become (+6, -1). Both toScreen calls
     * overwrite screenPosX and screenPosY, which end at the target's position.
     */
    void slideToward(int targetX, int targetY) {
        int[] currentPos = toScreen(tileX, tileY, offsetX,
                offsetY);
        int[] targetPos = toScreen(targetX, targetY, 0, 0);

        // Identical positions return here, so the divisor below is never 0.
        if (targetPos[0] == currentPos[0] && targetPos[1] == currentPos[1]) {
            return;
        }
        int oldScreenX = currentPos[0];
        int oldScreenY = currentPos[1];
        int newScreenX = targetPos[0];
        int newScreenY = targetPos[1];
        int deltaX = oldScreenX - newScreenX;
        int deltaY = oldScreenY - newScreenY;
        int signX = deltaX < 0 ? -1 : 1;
        int signY = deltaY < 0 ? -1 : 1;
        int dXW = -signX * deltaX;
        int dYH = -signY * deltaY;
        int numeratorX = dXW * -signX * deltaX * 4;
        int numeratorY = dYH * -signY * deltaY * 4;
        int dx = numeratorX * 2 / (deltaX * deltaX + deltaY * deltaY);
        int dy = numeratorY * 2 / (deltaX * deltaX + deltaY * deltaY);
        // Once either remaining distance is 4 pixels or less, the offsets are reset to 0, and
        // moveAlongPath then detects the arrival.
        if (deltaX * signX > 4 && deltaY * signY > 4) {
            offsetX -= signX * dx;
            offsetY -= signY * dy;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }

    /**
     * Draws through GameRenderer.graphics whatever is passed in. In state 14 only the death effect
     * is drawn, not the unit.
     */
    void paint(Graphics canvas) {
        // States 7, 10, 13 and 16 draw nothing.
        switch (state) {
            case 0:
            case 4:
            case 5:
            case 11:
            case 12: {
                paintUnit(GameRenderer.graphics);
                break;
            }
            case 1: {
                paintUnit(GameRenderer.graphics);
                break;
            }
            case 2: {
                paintUnit(GameRenderer.graphics);
                break;
            }
            case 3: {
                paintWithStatusIcon();
                break;
            }
            case 6:
            case 8:
            case 9: {
                paintHit();
                break;
            }
            // A dying unit shows only its effect, centred for wide units: width/2*40/2 is 0 for
            // width 1 and 20 for widths 2 and 3. frameCounter advances here, and update ends the
            // death by it.
            case 14: {
                if (spriteId >= 200) {
                    frameCounter++;
                    GameRenderer.drawAnimatedFrame(
                            screenPosX + width / 2 * 40 / 2,
                            screenPosY, spriteId, spriteSubId, 0, frameCounter, false);
                }
                break;
            }
            case 15: {
                paintUnit(GameRenderer.graphics);
                break;
            }
            case 17: {
                paintUnit(GameRenderer.graphics);
                frameCounter++;
                if (spriteId >= 200) {
                    GameRenderer.drawAnimatedFrame(screenPosX, screenPosY,
                            spriteId, spriteSubId, 0, frameCounter, false);
                }
                break;
            }
            case 18: {
                paintUnit(GameRenderer.graphics);
                frameCounter++;
                if (spriteId >= 200) {
                    GameRenderer.drawAnimatedFrame(
                            screenPosX + width / 2 * 40 / 2,
                            screenPosY, spriteId, spriteSubId, 0, frameCounter, false);
                }
                break;
            }
        }
    }

    /**
     * Clamps the tile to the map, then maps it to isometric screen space: x = 20·(gridX + dy) + 20
     * and y = 10·dy + 10·(mapWidth - gridX) + 10 - 10·height, both shifted by the offsets and the
     * view. Example with mapWidth 10 and tile (2, 3) at height 1, no offsets or view: x = 40 + 60
     * + 20 = 120 and y = 30 + 80 + 10 - 10 = 110. dy is the grid row, and the result is also left
     * in the static screenPosX and screenPosY.
     */
    public static int[] toScreen(int gridX, int dy, int offsetX, int offsetY) {
        gridX = Math.min(Math.max(gridX, 0), BattleScreen.mapWidth - 1);
        dy = Math.min(Math.max(dy, 0), BattleScreen.mapHeight - 1);
        screenPosX = gridX * 40 / 2 + dy * 40 / 2 + offsetX + 20;
        int heightMap;
        int originY;
        originY = dy * 20 / 2 + (BattleScreen.mapWidth - gridX) * 20 / 2
                + offsetY + 10;
        heightMap = BattleScreen.heights[dy][gridX];
        screenPosX += BattleScreen.viewX;
        originY -= heightMap * 20 / 2;
        originY += BattleScreen.viewY;
        screenPosY = originY;

        return new int[]{screenPosX, screenPosY};
    }

    /**
     * Draws the unit and, 40 pixels above it, the /attack/5.png image, which is loaded on first
     * use and kept in effectImages[5].
     */
    public void paintWithStatusIcon() {
        paintUnit(GameRenderer.graphics);
        if (effectImages[5] == null) {
            effectImages[5] = GameRenderer.loadImage("/attack/5.png");
        }
        GameRenderer.drawImageAt(effectImages[5], screenPosX - 10 + (width - 1) * 20,
                screenPosY - 40, 22, 11, 0, 0);
    }

    public void paintUnit(Graphics canvas) {
        boolean isMirrored;
        // Facings 2 and 3 are mirrored; while the unit is aggressive and paused, the highlighted
        // flag decides instead.
        isMirrored = aggressive && paused ? highlighted
                : (direction == 2 || direction == 3 ? true : false);
        // drawAnimatedFrame's return value becomes the next aura frame, which update's state 15
        // watches.
        if (auraAnim >= 0 && auraTimer > 0) {
            auraAnim = GameRenderer.drawAnimatedFrame(screenPosX, screenPosY,
                    auraSpriteId, auraSpriteSub, 0, auraAnim, false);
        }
        // Wide units are shifted 20 pixels right for each extra column.
        GameRenderer.drawAnimatedFrame(screenPosX + (width - 1) * 20,
                screenPosY, spriteSet, spriteIndex, animFrame, animTick, isMirrored);
        if (auraId > 0) {
            auraSprite = GameRenderer.drawAnimatedFrame(
                    screenPosX - (width - 1) * 20, screenPosY
                            - (height - 1) * 10, 307, 307, auraId,
                    auraSprite, false);
        }
        // On a targeted unit, the 310 chain overlay plays once through its frames and then clears
        // isTargeted, so it stops.
        if (isTargeted && buffLevel > 1) {
            if (overlayFrame < GameRenderer.spriteSheet.getFrameParts(310, 0)) {
                GameRenderer.drawAnimatedFrame(
                        screenPosX - (width - 1) * 20, screenPosY
                                - (height - 1) * 10, 310, 310, 0,
                        overlayFrame++, false);
            } else {
                isTargeted = false;
                overlayFrame = 0;
            }
        }
        // When animTick reaches Integer.MAX_VALUE the modulo returns it to 0, so it never
        // overflows.
        if (!frozen || !paused) {
            animTick++;
            animTick %= Integer.MAX_VALUE;
        }
    }

    /**
     * The effect sprite shows only when both keys are 200 or more, the hit did not miss, and the
     * unit is not a summon, or is a summon whose skill's targetMode is not 4, or is BattleScreen's
     * targetUnit.
     */
    public void paintHit() {
        paintUnit(GameRenderer.graphics);
        if (spriteId >= 200 && spriteSubId >= 200 && !isMissed
                && (!isSummon
                        || isSummon && (GameData.monsterTypes[currentTemplateId].targetMode == 4
                                && this == BattleScreen.instance.targetUnit
                                || GameData.monsterTypes[currentTemplateId].targetMode != 4))) {
            GameRenderer.drawAnimatedFrame(screenPosX + width / 2 * 40 / 2,
                    screenPosY, spriteId, spriteSubId, 0, frameCounter, false);
        }
        // A critical shows its mark for the first 16 frames instead of numbers: frameCounter/2
        // gives sequences 0 to 7, which drawBouncingImage turns into heights of 26, 32, 38 and 26
        // pixels above. idleTimer does not advance during these frames, so the number time starts
        // after the mark.
        if (isCritical && frameCounter < 16) {
            drawBouncingImage(-5 + screenPosX + width / 2 * 40 / 2,
                    -5 + screenPosY, effectImages[1], GameRenderer.graphics,
                    frameCounter / 2);
        } else {
            paintDamage();
        }
        frameCounter++;
    }

    /**
     * Chooses what to show: the HP amount first, then the MP amount, then the miss mark. With a
     * damageList the entry shown is idleTimer/36, so idleTimer 80 shows entry 2, and nothing is
     * drawn past the end. The idleTimer increment here is what update uses to end the display.
     */
    public void paintDamage() {
        if (pendingDamage > 0) {
            if (damageList == null) {
                BattleScreen.instance.drawDamageNumber(pendingDamage,
                        screenPosX + width / 2 * 40 / 2, screenPosY - 5,
                        effectImages[animIndex], GameRenderer.graphics, frameCounter / 2);
            } else if (idleTimer / 36 < damageList.length) {
                BattleScreen.instance.drawDamageNumber(damageList[idleTimer / 36],
                        screenPosX + width / 2 * 40 / 2, screenPosY - 5,
                        effectImages[animIndex], GameRenderer.graphics, frameCounter / 2);
            }
        } else if (pendingMpDamage > 0) {
            BattleScreen.instance.drawDamageNumber(pendingMpDamage,
                    screenPosX + width / 2 * 40 / 2, screenPosY - 5,
                    effectImages[animIndex], GameRenderer.graphics, frameCounter / 2);
        } else if (isMissed) {
            drawBouncingImage(-5 + screenPosX + width / 2 * 40 / 2,
                    -5 + screenPosY, effectImages[0], GameRenderer.graphics,
                    frameCounter / 2);
        }
        idleTimer++;
    }

    /**
     * sequence/2 selects a height above gfxY: 26, 32, 38, 26 and 22 for indices 0 to 4, then 26
     * for indices 5 to 10; nothing is drawn beyond 10. x is always 8 pixels to the left, and the
     * clip stays set to the image's rectangle afterwards.
     */
    public void drawBouncingImage(int gfxX, int gfxY, Image image, Graphics canvas, int sequence) {
        int index = sequence / 2;
        int gfxWidth = image.getWidth();
        int gfxHeight = image.getHeight();

        if (index == 0) {
            canvas.setClip(gfxX - 8, gfxY - 26, gfxWidth, gfxHeight);
            canvas.drawImage(image, gfxX - 8, gfxY - 26, 0);
        } else if (index == 1) {
            canvas.setClip(gfxX - 8, gfxY - 32, gfxWidth, gfxHeight);
            canvas.drawImage(image, gfxX - 8, gfxY - 32, 0);
        } else if (index == 2) {
            canvas.setClip(gfxX - 8, gfxY - 38, gfxWidth, gfxHeight);
            canvas.drawImage(image, gfxX - 8, gfxY - 38, 0);
        } else if (index == 3) {
            canvas.setClip(gfxX - 8, gfxY - 26, gfxWidth, gfxHeight);
            canvas.drawImage(image, gfxX - 8, gfxY - 26, 0);
        } else if (index == 4) {
            canvas.setClip(gfxX - 8, gfxY - 22, gfxWidth, gfxHeight);
            canvas.drawImage(image, gfxX - 8, gfxY - 22, 0);
        } else if (index == 5) {
            canvas.setClip(gfxX - 8, gfxY - 26, gfxWidth, gfxHeight);
            canvas.drawImage(image, gfxX - 8, gfxY - 26, 0);
        } else if (index == 6) {
            canvas.setClip(gfxX - 8, gfxY - 26, gfxWidth, gfxHeight);
            canvas.drawImage(image, gfxX - 8, gfxY - 26, 0);
        } else if (index == 7 || index == 8 || index == 9 || index == 10) {
            canvas.setClip(gfxX - 8, gfxY - 26, gfxWidth, gfxHeight);
            canvas.drawImage(image, gfxX - 8, gfxY - 26, 0);
        }
    }

    /**
     * Returns the count getFrameParts reports for the body sheet's current animFrame; update and
     * stepClimb compare animTick with it to decide when an animation is over.
     */
    public final int currentFrameLength() {
        return GameRenderer.spriteSheet.getFrameParts(spriteIndex, animFrame);
    }

    public final int frameLength(int spriteId, int frameId) {
        return GameRenderer.spriteSheet.getFrameParts(spriteId, frameId);
    }

    /**
     * Collects every unit this one can target within validAreaType's area into BattleScreen's
     * selectedUnits and aims at the highest targetScore, then keeps only the units that
     * splashPattern covers around that aim. Returns {x, y, score}; with no candidate it stays {0,
     * 0, -5000}.
     */
    public int[] findBestTarget(Vector unitsList, int validAreaType, int option) {
        int[] pos = new int[3];
        // -5000 lies below the score of any unit within 100 tiles on each axis, since those score
        // at least 10000, so the first candidate takes the aim and ties keep the earlier unit.
        pos[2] = -5000;
        Enumeration en = unitsList.elements();
        BattleScreen.instance.selectedUnits.removeAllElements();
        byte areaType = areaTypeOf(validAreaType);
        while (en.hasMoreElements()) {
            Monster m = (Monster) en.nextElement();
            if (canTarget(m, areaType)) {
                // scratchPos must already exist; computeReachable leaves it set because the
                // starting tile is always reachable.
                scratchPos[2] = targetScore(m);
                BattleScreen.instance.selectedUnits.addElement(m);
                if (scratchPos[2] > pos[2]) {
                    pos[0] = m.tileX;
                    pos[1] = m.tileY;
                    pos[2] = scratchPos[2];
                }
            }
        }

        int pattern[][] = null;
        pattern = splashPattern(validAreaType);
        // Filters selectedUnits in place: idx advances only when the unit stays, because a removal
        // shifts the next unit into idx.
        for (int idx = 0; idx < BattleScreen.instance.selectedUnits.size();) {
            boolean isFound = false;
            Monster m = (Monster) BattleScreen.instance.selectedUnits
                    .elementAt(idx);
            for (int idx2 = 0; idx2 < pattern.length; idx2++) {
                if (pattern[idx2][0] + pos[0] == m.tileX
                        && pattern[idx2][1] + pos[1] == m.tileY) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                BattleScreen.instance.selectedUnits.removeElementAt(idx);
            } else {
                idx++;
            }
        }

        return pos;
    }

    /**
     * Fills column 2 of each row with the facing used to enter it: 0 when x grows, 1 when y grows,
     * 2 when x shrinks and 3 when y shrinks. Row 0 keeps the current facing, and a repeated tile
     * keeps its old value. Each row needs at least three columns; the caller's array is written
     * to, and arraycopy copies row references, so path shares its rows. Walking starts at row 1 in
     * state 4.
     */
    void setPath(int[][] pathList) {
        int idx = 0;
        for (int idx2 = 0; idx2 < pathList.length; idx2++) {
            if (idx == 0) {
                pathList[idx][2] = direction;
            } else if (pathList[idx - 1][0] < pathList[idx][0]) {
                pathList[idx][2] = 0;
            } else if (pathList[idx - 1][1] < pathList[idx][1]) {
                pathList[idx][2] = 1;
            } else if (pathList[idx - 1][0] > pathList[idx][0]) {
                pathList[idx][2] = 2;
            } else if (pathList[idx - 1][1] > pathList[idx][1]) {
                pathList[idx][2] = 3;
            }
            idx++;
        }

        pathFinished = false;
        path = new int[pathList.length][3];
        System.arraycopy(pathList, 0, path, 0, pathList.length);
        offsetX = 0;
        offsetY = 0;
        pathIndex = 1;
        setState((byte) 4);
    }

    /**
     * Rebuilds reachableTiles from scratch for the current tile and moveRange.
     */
    public void computeReachable() {
        reachableTiles.removeAllElements();
        floodReachable();
    }

    /**
     * Breadth-first flood over a square of side 2·moveRange+1 centred on the unit. Cells hold -1
     * when unvisited, -10 when an enemy stands there, or the moves left on arrival, and a cell is
     * entered again only when a route arrives with more moves left. Example: moveRange 3 gives a
     * 7×7 grid with the unit at [3][3] holding 3 and its neighbours holding 2. Each step costs one
     * move, so cells never leave the grid.
     */
    private void floodReachable() {
        int mapSize = moveRange * 2 + 1;
        byte[][] pathMap = new byte[mapSize][mapSize];
        for (int idx = 0; idx < mapSize; idx++) {
            for (int idx2 = 0; idx2 < mapSize; idx2++) {
                pathMap[idx][idx2] = -1;
            }
        }
        int unitCount = BattleScreen.allUnits.size();
        Monster enemy = null;
        // Player units without the pass-through passive get enemy footprints stamped as -10. The
        // box test skips enemies that cannot touch the grid, and the per-cell test clips the rest.
        if (team == TEAM_PLAYER && adjacentCount < 1) {
            for (int idx = 0; idx < unitCount; idx++) {
                enemy = (Monster) BattleScreen.allUnits.elementAt(idx);
                // Units of the same team, and units with the same monsterId, never block.
                if (enemy.team == team || enemy.monsterId == monsterId) {
                    continue;
                }
                if (tileX - moveRange <= enemy.tileX + enemy.width
                        && tileX + moveRange >= enemy.tileX
                        && tileY - moveRange <= enemy.tileY
                                + enemy.height
                        && tileY + moveRange >= enemy.tileY) {
                    for (int idx2 = 0; idx2 < enemy.height; idx2++) {
                        for (int idx3 = 0; idx3 < enemy.width; idx3++) {
                            if (enemy.tileX + idx3 - (tileX - moveRange) >= 0
                                    && enemy.tileX + idx3 - (tileX - moveRange) < mapSize
                                    && enemy.tileY + idx2 - (tileY - moveRange) >= 0
                                    && enemy.tileY + idx2 - (tileY - moveRange) < mapSize) {
                                pathMap[enemy.tileY + idx2 - (tileY - moveRange)][enemy.tileX
                                        + idx3 - (tileX - moveRange)] = -10;
                            }
                        }
                    }
                }
            }
        }
        searchNode = new PathNode2(tileX, tileY, moveRange);
        searchQueue.addElement(searchNode);
        pathMap[moveRange][moveRange] = moveRange;
        while (!searchQueue.isEmpty()) {
            searchNode = (PathNode2) searchQueue
                    .elementAt(0);
            for (int idx = 0; idx < 4; idx++) {
                if (searchNode.remaining > 0) {
                    int cellX = searchNode.x - tileX
                            + moveRange + GameData.DX[idx];
                    int cellY = searchNode.y - tileY
                            + moveRange + GameData.DY[idx];
                    // -10 fails the first test. The last test keeps only routes that improve on
                    // the recorded moves, which also stops the same cell from being queued again
                    // at equal cost.
                    if (pathMap[cellY][cellX] >= -1
                            && canEnter(searchNode.x + GameData.DX[idx],
                                    searchNode.y + GameData.DY[idx], idx)
                            && searchNode.remaining - 1 > pathMap[cellY][cellX]) {
                        pathMap[cellY][cellX] = (byte) (searchNode.remaining - 1);
                        searchQueue
                                .addElement(new PathNode2(searchNode.x
                                        + GameData.DX[idx], searchNode.y
                                        + GameData.DY[idx], searchNode.remaining - 1));
                    }
                }
            }
            searchQueue.removeElementAt(0);
        }
        // Every non-negative cell, the starting one included, becomes an {x, y, moves left} entry.
        for (int idx = 0; idx < pathMap.length; idx++) {
            for (int idx2 = 0; idx2 < pathMap[idx].length; idx2++) {
                if (pathMap[idx][idx2] >= 0) {
                    scratchPos = new int[3];
                    scratchPos[0] = tileX - moveRange
                            + idx2;
                    scratchPos[1] = tileY - moveRange
                            + idx;
                    scratchPos[2] = pathMap[idx][idx2];
                    reachableTiles.addElement(scratchPos);
                }
            }
        }
        occupant = null;
    }

    /**
     * Tests each tile of the width×height footprint anchored at (moveX, moveY). A blocked tile
     * refuses entry, except that it is allowed when BattleScreen's current unit is a player unit,
     * the blocker is an enemy and this unit's adjacentCount is above 0; that case returns at once
     * without checking the remaining tiles.
     */
    public boolean canEnter(int moveX, int moveY, int moveDir) {
        for (int idx = 0; idx < height; idx++) {
            for (int idx2 = 0; idx2 < width; idx2++) {
                if (tileCost(moveX + idx2, moveY
                        + idx) == 1000) {
                    if (BattleScreen.currentUnit.team == TEAM_PLAYER
                            && occupant != null
                            && occupant.team == TEAM_ENEMY) {
                        if (adjacentCount > 0) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns 1000 for tiles BattleScreen cannot walk and for tiles held by the team opposite to
     * BattleScreen.currentUnit, and 1 otherwise, so tiles held by allies cost 1. The team is taken
     * from currentUnit, not from this unit.
     */
    public int tileCost(int gridX, int gridY) {
        occupant = null;
        if (!BattleScreen.instance.canWalk(gridX, gridY)) {
            return 1000;
        }
        occupant = BattleScreen.instance.unitAt(gridX, gridY);

        if (occupant != null) {
            if (BattleScreen.currentUnit.team == TEAM_ENEMY) {
                if (occupant.team == TEAM_PLAYER) {
                    return 1000;
                }
            } else {
                if (BattleScreen.currentUnit.team == TEAM_PLAYER) {
                    if (occupant.team == TEAM_ENEMY) {
                        return 1000;
                    }
                }
            }
        }
        occupant = null;
        return 1;
    }

    /**
     * A unit in state 7 targets nothing. With a selected skill whose targetMode is 2 or more, or
     * whose status effect has slotType 0, only units of its own team in range qualify; otherwise
     * only units of the other team do. Range is checked with inArea on the target's tile.
     */
    public boolean canTarget(Monster targetUnit, int validRangeType) {
        if (state == 7) {
            return false;
        }
        if (currentTemplateId >= 0
                && (GameData.monsterTypes[currentTemplateId].targetMode >= 2 || (GameData.monsterTypes[currentTemplateId].statusEffectId >= 0 && GameData.itemTypes[GameData.monsterTypes[currentTemplateId].statusEffectId].slotType == 0))) {
            if (team == targetUnit.team) {
                if (inArea(validRangeType, targetUnit.tileX,
                        targetUnit.tileY)) {
                    return true;
                }
            }
        } else if (team != targetUnit.team) {
            if (inArea(validRangeType, targetUnit.tileX,
                    targetUnit.tileY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the window from 7 tiles before to 6 tiles after the unit on each axis and publishes
     * every tile inside the area as a type-0 highlight.
     */
    public void showRange(int rangeType) {
        byte areaType = areaTypeOf(rangeType);
        highlightCells.removeAllElements();
        for (int coordX = tileX - 7; coordX < tileX + 7; coordX++) {
            for (int coordY = tileY - 7; coordY < tileY + 7; coordY++) {
                if (inArea(areaType, coordX, coordY)) {
                    highlightCells.addElement(new Scroller(coordX, coordY, 0));
                }
            }
        }

        publishHighlights();
    }

    /**
     * Publishes the walkable tiles of the 3×3 block that are within one step, which are the unit's
     * own tile and its four neighbours, as type-2 highlights.
     */
    public void showAdjacent() {
        highlightCells.removeAllElements();
        for (int coordX = tileX - 1; coordX < tileX + 2; coordX++) {
            for (int coordY = tileY - 1; coordY < tileY + 2; coordY++) {
                if (isAdjacentWalkable(coordX, coordY)) {
                    highlightCells.addElement(new Scroller(coordX, coordY, 2));
                }
            }
        }

        publishHighlights();
    }

    /**
     * Replaces BattleScreen.highlights with a fresh array holding this call's cells, then empties
     * the working list.
     */
    private void publishHighlights() {
        if (BattleScreen.highlights != null) {
            for (int idx = 0; idx < BattleScreen.highlights.length; idx++) {
                BattleScreen.highlights[idx] = null;
            }
            BattleScreen.highlights = null;
        }
        BattleScreen.highlights = new Scroller[highlightCells.size()];
        highlightCells.copyInto(BattleScreen.highlights);
        highlightCells.removeAllElements();
    }

    /**
     * Off-map targets always fail. Except for summons and unitType 4, a height difference above 2
     * between the unit's tile and the target also fails. The target must then fit the shape around
     * some tile of the unit's footprint, using Manhattan distance d and the product of the axis
     * gaps: 0 is the own tile, 1 is d≤1, 2 to 4 are straight lines up to that length, 5 is the 3×3
     * square, 6 to 9 are diamonds of radius 3 to 6, and 10 is the radius-3 diamond without the
     * four diagonal neighbours. Unknown types match nothing.
     */
    public boolean inArea(int areaType, int targetX, int targetY) {
        if (isSummon || unitType == 4) {
            if (targetX < 0 || targetY < 0 || targetX >= BattleScreen.mapWidth
                    || targetY >= BattleScreen.mapHeight) {
                return false;
            }
        } else if (targetX < 0
                || targetY < 0
                || targetX >= BattleScreen.mapWidth
                || targetY >= BattleScreen.mapHeight
                || Math.abs(BattleScreen.heights[tileY][tileX]
                        - BattleScreen.heights[targetY][targetX]) > 2) {
            return false;
        }

        for (int idx = 0; idx < width; idx++) {
            for (int idy = 0; idy < height; idy++) {
                int coordX = tileX + idx;
                int coordY = tileY + idy;

                if (areaType == 0) {
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) == 0) {
                        return true;
                    }
                } else if (areaType == 1) {
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 1) {
                        return true;
                    }
                } else if (areaType == 2) {
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 2
                            && Math.abs(coordX - targetX)
                                    * Math.abs(coordY - targetY) == 0) {
                        return true;
                    }
                } else if (areaType == 3) {
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 3
                            && Math.abs(coordX - targetX)
                                    * Math.abs(coordY - targetY) == 0) {
                        return true;
                    }
                } else if (areaType == 4) {
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 4
                            && Math.abs(coordX - targetX)
                                    * Math.abs(coordY - targetY) == 0) {
                        return true;
                    }
                } else if (areaType == 5) {
                    // The product equals 1 only for diagonal neighbours, which d≤1 leaves out;
                    // together the two tests make the 3×3 square.
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 1
                            || Math.abs(coordX - targetX)
                                    * Math.abs(coordY - targetY) == 1) {
                        return true;
                    }
                } else if (areaType == 6) {
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 3) {
                        return true;
                    }
                } else if (areaType == 7) {
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 4) {
                        return true;
                    }
                } else if (areaType == 8) {
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 5) {
                        return true;
                    }
                } else if (areaType == 9) {
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 6) {
                        return true;
                    }
                } else if (areaType == 10) {
                    // Example: a gap of (1, 1) has d = 2 but is excluded, while (2, 1) with d = 3
                    // is kept.
                    if (Math.abs(coordX - targetX)
                            + Math.abs(coordY - targetY) <= 3) {
                        if (Math.abs(coordX - targetX) != 1
                                || Math.abs(coordY - targetY) != 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the index of the group that lists patternId, which is the area type that inArea
     * expects; ids that are not listed give 0. Example: 15 is in group 5, the 3×3 square, and 14
     * is in group 4, a straight line of length 4.
     */
    public byte areaTypeOf(int patternId) {
        int[][] patternGroups = {{0}, {1, 2}, {5, 6}, {7}, {14}, {3, 4, 15},
                {8, 9}, {10, 11}, {12, 13}, {17, 18}, {16}};
        byte group = 0;
        for (group = 0; group < patternGroups.length; group++) {
            for (byte entry = 0; entry < patternGroups[group].length; entry++) {
                if (patternGroups[group][entry] == patternId) {
                    return group;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the tile offsets around the aim point that a skill id hits, chosen by the group that
     * lists the id. Rows 1 to 4 of the table are built from the GameData.DX and GameData.DY
     * entries at the unit's direction. Ids that are not listed return null.
     */
    public int[][] splashPattern(int skillId) {
        int[][][] skillTable;
        byte forwardX = GameData.DX[direction];
        byte forwardY = GameData.DY[direction];
        int[][] skillGroups = {{0, 1, 3, 5, 8, 10, 12, 17, 18, 6, 7, 15, 14},
                new int[0], new int[0], new int[0], new int[0], {2}, {9, 11, 13, 16},
                {4}};

        // Row 5 (id 2) holds the four neighbours without the centre, row 6 (ids 9, 11, 13 and 16)
        // adds the centre, and row 7 (id 4) holds all eight tiles around the aim.
        skillTable = new int[][][]{{{0, 0}}, {{0, 0}, {forwardX, forwardY}},
                {{0, 0}, {forwardX, forwardY}, {2 * forwardX, 2 * forwardY}},
                {
                        {forwardX, forwardY},
                        {
                                forwardX - 1 * (1 - forwardX * forwardX),
                                forwardY - 1 * (1 - forwardY * forwardY)},
                        {
                                forwardX + 1 * (1 - forwardX * forwardX),
                                forwardY + 1 * (1 - forwardY * forwardY)}},
                {{0, 0}, {forwardX, forwardY}, {2 * forwardX, 2 * forwardY},
                        {3 * forwardX, 3 * forwardY}}, {{0, -1}, {1, 0},
                        {0, 1}, {-1, 0}}, {{0, 0}, {0, -1}, {1, 0}, {0, 1},
                        {-1, 0}}, {{0, -1}, {1, 0}, {0, 1}, {-1, 0},
                        {-1, -1}, {1, -1}, {1, 1}, {-1, 1}}};
        for (int idx = 0; idx < skillGroups.length; idx++) {
            for (int idx2 = 0; idx2 < skillGroups[idx].length; idx2++) {
                if (skillGroups[idx][idx2] == skillId) {
                    return skillTable[idx];
                }
            }
        }

        return null;
    }

    /**
     * True for walkable tiles at Manhattan distance 0 or 1 from the unit's tile.
     */
    public boolean isAdjacentWalkable(int gridX, int dy) {
        if (!BattleScreen.instance.canWalk(gridX, dy)) {
            return false;
        }
        if (Math.abs(tileX
                - gridX)
                + Math.abs(tileY
                        - dy) <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Closer units score higher: 10000, plus 100 for each tile by which each axis gap is under
     * 100. Example: gaps of 2 and 3 give 10000 + 9800 + 9700 = 29500.
     */
    public int targetScore(Monster targetUnit) {
        return 10000
                + 100
                * (100 - Math.abs(tileX
                        - targetUnit.tileX))
                + 100
                * (100 - Math.abs(tileY
                        - targetUnit.tileY));
    }

    /**
     * Resolves a basic attack on targetUnit and starts the hit sequence. The per-attack statics
     * are reset first because every unit shares them.
     */
    public void performAttack(Monster targetUnit) {
        isTargeted = false;
        isFleeing = false;
        buffLevel = 0;
        if (team == TEAM_PLAYER && unitType != 4) {
            checkMarker(targetUnit);
        }
        isSummon = false;
        isMissed = false;
        if (targetUnit.team == TEAM_PLAYER) {
            // Hitting a player unit counts the chain of player units linked to it.
            countChain(BattleScreen.allUnits, targetUnit);
        }
        // unitType 6 first applies the formula of each passive whose column 1 is positive.
        if (unitType == 6) {
            for (int idx = 0; idx < spawnIndex; idx++) {
                if (skillTargets[idx][1] > 0
                        && skillTargets[idx][0] >= 0
                        && GameData.monsterTypes[skillTargets[idx][0]].formulaId >= 0) {
                    MoveEffects.applyMove(GameData.monsterTypes[skillTargets[idx][0]].formulaId, this,
                            targetUnit, 1, 0);
                }
            }
        }

        // The critical roll comes first and short-circuits, so a critical always hits and only a
        // non-critical attack rolls for a miss. A miss leaves 0 damage and shows the miss mark.
        if (!rollCritical(targetUnit) && rollMiss(targetUnit)) {
            targetUnit.pendingDamage = 0;
        } else {
            MoveEffects.applyMove(0, this, targetUnit, 1, 0);
            applyDamage(targetUnit);
        }
        startHitAnimation(targetUnit);

        // Clearing damageList makes paintDamage show the single pendingDamage number.
        targetUnit.damageList = null;
    }

    /**
     * Resolves the selected skill (currentTemplateId) on targetUnit. Skills without a status
     * effect deal formula damage; skills with one first roll the effect's chance and do nothing at
     * all when the roll fails.
     */
    public void castSkill(Monster targetUnit) {
        isCounter = false;
        isTargeted = false;
        isFleeing = false;
        buffLevel = 0;
        isMissed = false;
        targetUnit.damageList = null;
        targetUnit.pendingDamage = 0;

        if (GameData.monsterTypes[currentTemplateId].statusEffectId < 0) {
            if (targetUnit.team == TEAM_PLAYER) {
                countChain(BattleScreen.allUnits, targetUnit);
            }

            if (team == TEAM_PLAYER) {
                checkMarker(targetUnit);
            }

            int totalDamage = 0;
            targetUnit.damageList = new int[GameData.monsterTypes[currentTemplateId].hitCount];

            // Only single-target (targetMode 1 or less) category 0 skills can miss, and a critical
            // rules out the miss roll.
            if (GameData.monsterTypes[currentTemplateId].targetMode <= 1
                    && !rollCritical(targetUnit)
                    && GameData.monsterTypes[currentTemplateId].category == 0
                    && rollMiss(targetUnit)) {
                targetUnit.pendingDamage = 0;
                startHitAnimation(targetUnit);
                return;
            }

            // Each hit runs the formula with hit number idx+1. The list stores at least 1 per hit,
            // while the total adds the raw amounts: pending values of 5, 0 and 7 give the list {5,
            // 1, 7} and a total of 12.
            for (int idx = 0; idx < GameData.monsterTypes[currentTemplateId].hitCount; idx++) {
                MoveEffects.applyMove(GameData.monsterTypes[currentTemplateId].formulaId, this, targetUnit, idx + 1, 0);
                targetUnit.damageList[idx] = Math.max(targetUnit.pendingDamage, 1);
                totalDamage += targetUnit.pendingDamage;
            }
            targetUnit.pendingDamage = totalDamage;

            // Skills with targetMode above 1 run the formula once more, skip applyDamage and show
            // the result as a gain (image 3 or 4) with the target in state 8.
            if (GameData.monsterTypes[currentTemplateId].targetMode > 1) {
                MoveEffects.applyMove(GameData.monsterTypes[currentTemplateId].formulaId, this, targetUnit, 1, 0);
                startHitAnimation(targetUnit);
                if (targetUnit.pendingDamage > 0) {
                    animIndex = 3;
                } else if (targetUnit.pendingMpDamage > 0) {
                    animIndex = 4;
                }
                loadEffectImage(animIndex);
                targetUnit.setState((byte) 8);
                return;
            }

            applyDamage(targetUnit);
            startHitAnimation(targetUnit);
        } else {
            // The effect lands when its chance is at least the value returned by randomInt(0,
            // 100).
            if (GameData.itemTypes[GameData.monsterTypes[currentTemplateId].statusEffectId].chance >= GameCanvas.randomInt(0, 100)) {
                applyEffect(targetUnit,
                        GameData.itemTypes[GameData.monsterTypes[currentTemplateId].statusEffectId]);
                if (targetUnit.pendingDamage > 0) {
                    animIndex = 3;
                } else if (targetUnit.pendingMpDamage > 0) {
                    animIndex = 4;
                }
                // Without a formula, or when the target is already in state 9, only the effect's
                // own number is shown; otherwise the hit amounts are added on top of it and
                // applied as damage.
                if (GameData.monsterTypes[currentTemplateId].formulaId < 0
                        || targetUnit.state == 9) {
                    loadEffectImage(animIndex);
                } else {
                    int baseDamage = targetUnit.pendingDamage;
                    targetUnit.damageList = new int[GameData.monsterTypes[currentTemplateId].hitCount];
                    rollCritical(targetUnit);
                    for (int idx = 0; idx < GameData.monsterTypes[currentTemplateId].hitCount; idx++) {
                        MoveEffects.applyMove(
                                GameData.monsterTypes[currentTemplateId].formulaId,
                                this, targetUnit, idx + 1, 0);
                        targetUnit.damageList[idx] = targetUnit.pendingDamage;
                        baseDamage += targetUnit.pendingDamage;
                    }
                    targetUnit.pendingDamage = baseDamage;
                    applyDamage(targetUnit);
                }
                startHitAnimation(targetUnit);
            }
        }
    }

    /**
     * Uses the inventory slot at BattleScreen.selectedIndex on targetUnit. Kind 8 restores HP/MP,
     * kind 9 adds stat bonuses, and kind 10 applies a status effect by chance. Every kind then
     * plays the hit sequence.
     */
    public void useItem(Monster targetUnit) {
        isCounter = false;
        Slot slot = (Slot) GameRenderer.items
                .elementAt(BattleScreen.selectedIndex);
        targetUnit.pendingDamage = 0;
        targetUnit.lastResult = 0;
        targetUnit.pendingMpDamage = 0;

        if (GameData.itemInfos[slot.id].category == 8) {
            // The old HP and MP are parked in the pending fields, so the displayed amount becomes
            // the actual gain after capping. Example: HP 40 of 100 with a +80 item ends at 100 and
            // shows 60.
            targetUnit.pendingDamage = targetUnit.currentHp;
            targetUnit.pendingMpDamage = targetUnit.currentMp;

            targetUnit.currentHp += GameData.itemInfos[slot.id].maxHp;
            targetUnit.currentHp = (short) Math.min(targetUnit.maxHp,
                   targetUnit.currentHp);
            targetUnit.currentMp += GameData.itemInfos[slot.id].maxMp;
            targetUnit.currentMp = (short) Math.min(targetUnit.maxMp,
                   targetUnit.currentMp);

            targetUnit.pendingDamage = Math.abs(targetUnit.currentHp
                    - targetUnit.pendingDamage);
            targetUnit.pendingMpDamage = Math.abs(targetUnit.currentMp
                    - targetUnit.pendingMpDamage);
            if (targetUnit.pendingDamage > 0) {
                animIndex = 3;
            } else if (targetUnit.pendingMpDamage > 0) {
                animIndex = 4;
            }
            loadEffectImage(animIndex);
        } else if (GameData.itemInfos[slot.id].category == 9) {
            // The template is looked up by targetUnit's monsterId and receives the same new values
            // as targetUnit.
            Item template = BattleScreen.instance.getItem(targetUnit.monsterId);

            targetUnit.pendingDamage = targetUnit.currentHp;
            targetUnit.pendingMpDamage = targetUnit.currentMp;

            template.maxHp = targetUnit.currentHp = (short) Math
                    .min(targetUnit.currentHp
                            + GameData.itemInfos[slot.id].maxHp,
                            targetUnit.maxHp);
            template.maxMp = targetUnit.currentMp = (short) Math
                    .min(targetUnit.currentMp
                            + GameData.itemInfos[slot.id].maxMp,
                            targetUnit.maxMp);
            // Each grown stat is written to the template field that initFromTemplate reads for it,
            // so a later initFromTemplate keeps the bonus.
            template.attack = targetUnit.attack += GameData.itemInfos[slot.id].attack;
            template.defense = targetUnit.defense += GameData.itemInfos[slot.id].defense;
            template.magicAttack = targetUnit.speed += GameData.itemInfos[slot.id].magicAttack;
            template.magicDefense = targetUnit.agility += GameData.itemInfos[slot.id].magicDefense;
            template.accuracy = targetUnit.luck += GameData.itemInfos[slot.id].accuracy;
            template.evasion = targetUnit.magic += GameData.itemInfos[slot.id].evasion;
            template.speed = targetUnit.moveRange += GameData.itemInfos[slot.id].speed;
            template.luck = targetUnit.evasion += GameData.itemInfos[slot.id].luck;

            targetUnit.pendingDamage = Math.abs(targetUnit.currentHp
                    - targetUnit.pendingDamage);
            targetUnit.pendingMpDamage = Math.abs(targetUnit.currentMp
                    - targetUnit.pendingMpDamage);
            if (targetUnit.pendingDamage > 0) {
                animIndex = 3;
            } else if (targetUnit.pendingMpDamage > 0) {
                animIndex = 4;
            }
            loadEffectImage(animIndex);
        } else if (GameData.itemInfos[slot.id].category == 10) {
            CombatantStats activeItemType = GameData.itemTypes[GameData.itemInfos[slot.id].effectId];

            // On a failed roll nothing changes, but the hit sequence still plays.
            if (activeItemType.chance >= GameCanvas.randomInt(0, 100)) {
                applyEffect(targetUnit, activeItemType);
                if (targetUnit.pendingDamage > 0) {
                    animIndex = 3;
                } else if (targetUnit.pendingMpDamage > 0) {
                    animIndex = 4;
                }
                loadEffectImage(animIndex);
            }
        }
        startHitAnimation(targetUnit);
    }

    /**
     * Chooses the slot: an odd slotType uses slot 2, and an even slotType uses slot 0, or slot 1
     * when slot 0 is taken. The old effect in an occupied slot is removed, reversing its stats,
     * before the new one is applied, so when slots 0 and 1 both hold even effects, the next even
     * effect replaces slot 1.
     */
    void applyEffect(Monster targetUnit, CombatantStats activeItemType) {
        isCounter = true;
        byte slotType = activeItemType.slotType;
        int idx = 2;
        if (slotType % 2 == 0) {
            idx = targetUnit.skillSlots[0] >= 0 ? 1 : 0;
        }
        if (targetUnit.skillSlots[idx] >= 0) {
            setEffectSlot(targetUnit, GameData.itemTypes[targetUnit.skillSlots[idx]], idx, -1);
            setEffectSlot(targetUnit, activeItemType, idx, 1);
        } else {
            setEffectSlot(targetUnit, activeItemType, idx, 1);
        }
    }

    /**
     * operator 1 applies activeItemType in slot idx and -1 removes it; effects with a negative
     * kind only record or clear the slot id. Kind 0 sets hasBuffA on apply and clears it on
     * removal. Kinds 1 and 2 set hasBuffB or hasBuffC, and on removal those flags are rebuilt from
     * the other two slots. Kind 4 strips every slot: it reverses the stats of each effect that is
     * not kind 0, clears all flags and empties all slots without storing itself.
     */
    void setEffectSlot(Monster targetUnit, CombatantStats activeItemType, int idx,
            int operator) {
        if (activeItemType.kind >= 0) {
            if (activeItemType.kind == 0) {
                targetUnit.hasBuffA = (operator >= 0) ? true : false;
            }
            if (operator >= 0) {
                // Applying starts the slot's countdown at the effect's duration, which onTurnStart
                // decrements.
                targetUnit.skillCooldowns[idx] = activeItemType.duration;
                targetUnit.hasBuffB = (activeItemType.kind == 1) ? true : targetUnit.hasBuffB;
                targetUnit.hasBuffC = (activeItemType.kind == 2) ? true : targetUnit.hasBuffC;
            } else {
                targetUnit.skillCooldowns[idx] = 0;
                targetUnit.hasBuffB = (activeItemType.kind == 1) ? false : targetUnit.hasBuffB;
                targetUnit.hasBuffC = (activeItemType.kind == 2) ? false : targetUnit.hasBuffC;
                for (int idx2 = 0; idx2 < 3; idx2++) {
                    if (idx2 != idx && targetUnit.skillSlots[idx2] >= 0) {
                        targetUnit.hasBuffB = (GameData.itemTypes[targetUnit.skillSlots[idx2]].kind == 1) ? true
                                : targetUnit.hasBuffB;
                        targetUnit.hasBuffC = (GameData.itemTypes[targetUnit.skillSlots[idx2]].kind == 2) ? true
                                : targetUnit.hasBuffC;
                    }
                }
            }
            if (activeItemType.kind == 4) {
                for (int idx2 = 0; idx2 < 3; idx2++) {
                    if (targetUnit.skillSlots[idx2] >= 0) {
                        if (GameData.itemTypes[targetUnit.skillSlots[idx2]].kind != 0) {
                            applyEffectStats(targetUnit,
                                    GameData.itemTypes[targetUnit.skillSlots[idx2]], -1);
                        }
                    }
                    targetUnit.hasBuffC = false;
                    targetUnit.hasBuffB = false;
                    targetUnit.hasBuffA = false;
                    targetUnit.skillSlots[idx2] = -1;
                }
                return;
            }
            applyEffectStats(targetUnit, activeItemType, operator);
        }
        targetUnit.skillSlots[idx] = (operator >= 0) ? activeItemType.id
                : (byte) -1;
    }

    /**
     * Adds operator times each stat delta, so applying with 1 and removing with -1 cancel exactly:
     * an attackDelta of 5 adds 5 and later takes 5 back. HP and MP change only when applying; a
     * removal leaves them as they are.
     */
    void applyEffectStats(Monster targetUnit, CombatantStats activeItemType, int operator) {
        if (operator >= 0) {
            // Kind 0 effects with an even slotType always restore the absolute deltas, while other
            // effects add the signed deltas. Both results are capped at the maxima, and the
            // absolute deltas become the displayed amounts.
            if (activeItemType.kind == 0 && activeItemType.slotType % 2 == 0) {
                targetUnit.currentHp += Math.abs(activeItemType.hpDelta);
                targetUnit.currentMp += Math.abs(activeItemType.mpDelta);
            } else {

                targetUnit.currentHp += operator * activeItemType.hpDelta;
                targetUnit.currentMp += operator * activeItemType.mpDelta;
            }

            targetUnit.currentHp = (short) Math.min(targetUnit.maxHp,
                    targetUnit.currentHp);
            targetUnit.currentMp = (short) Math.min(targetUnit.maxMp,
                    targetUnit.currentMp);

            targetUnit.pendingDamage = Math
                    .abs(activeItemType.hpDelta);
            targetUnit.pendingMpDamage = Math
                    .abs(activeItemType.mpDelta);
        }

        targetUnit.attack += operator
                * activeItemType.attackDelta;
        targetUnit.defense += operator
                * activeItemType.defenseDelta;
        targetUnit.speed += operator
                * activeItemType.speedDelta;
        targetUnit.agility += operator
                * activeItemType.agilityDelta;
        targetUnit.luck += operator
                * activeItemType.luckDelta;
        targetUnit.magic += operator
                * activeItemType.magicDelta;
        targetUnit.moveRange += operator
                * activeItemType.moveDelta;
        targetUnit.evasion += operator
                * activeItemType.evasionDelta;
    }

    /**
     * Start-of-turn upkeep: MP regeneration and the ticking of the three effect slots.
     */
    void onTurnStart() {
        // Under player control, a player boss with no countdown (moveTimer negative) raises
        // mpRegen by 1 up to mpRegenCap, and a player unit with a countdown decrements it.
        // Otherwise, player units skip the upkeep unless the battle runs automatically.
        if (BattleScreen.playerControl) {
            if (team == TEAM_PLAYER && isBoss && moveTimer < 0) {
                mpRegen = (byte) Math
                        .min(++mpRegen, mpRegenCap);
            } else if (team == TEAM_PLAYER && moveTimer > 0) {
                moveTimer--;
            }
        } else if (!BattleScreen.battleAuto && team == TEAM_PLAYER) {
            return;
        }
        // Regains 20% of maxMp, at most 50, capped at maxMp. Example: maxMp 120 gains 24, and
        // maxMp 400 gains 50.
        int mpGain = Math.min(20 * maxMp / 100, 50);
        currentMp += mpGain;
        currentMp = (short) Math.min(maxMp, currentMp);
        
        for (int idx = 0; idx < 3; idx++) {
            if (skillSlots[idx] >= 0) {
                CombatantStats activeItemType = GameData.itemTypes[skillSlots[idx]];
                // A slot whose countdown reaches 0 is removed, which reverses its stats; otherwise
                // the slot acts by its kind.
                skillCooldowns[idx]--;
                if (skillCooldowns[idx] <= 0) {
                    setEffectSlot(this, activeItemType, idx, -1);
                } else {
                    // Kind 0 runs its formula on this unit with no target and applies the result
                    // as damage, playing effect 211 in hit state 9, which update then settles like
                    // any other hit.
                    if (activeItemType.kind == 0) {
                        MoveEffects.applyMove(activeItemType.formulaId, this, null, 1, 0);
                        applyDamage(this);
                        spriteId = 211;
                        spriteSubId = 211;
                        Math.min(currentHp, maxHp);
                        setState((byte) 9);
                        GameRenderer.spriteSheet.load("/sprite/" + spriteId + ".png",
                                "/sprite/" + spriteId + ".sprite", spriteId,
                                spriteSubId);
                    } else if (activeItemType.kind == 1) {
                        hasBuffB = true;
                    } else if (activeItemType.kind == 2) {
                        hasBuffC = true;
                        // Set directly rather than through setState, so animTick and frameCounter
                        // keep running.
                        state = 3;
                    } else if (activeItemType.kind == 3) {
                        // Kind 3 restores HP or MP when a delta is positive and shows the actual
                        // gain after capping, as useItem does.
                        if (activeItemType.hpDelta > 0 || activeItemType.mpDelta > 0) {
                            pendingDamage = currentHp;
                            pendingMpDamage = currentMp;
                            currentHp += activeItemType.hpDelta;
                            currentMp += activeItemType.mpDelta;
                            currentHp = (short) Math.min(maxHp,
                                    currentHp);
                            currentMp = (short) Math.min(maxMp,
                                    currentMp);
                            pendingDamage = Math.abs(currentHp
                                    - pendingDamage);
                            pendingMpDamage = Math.abs(currentMp
                                    - pendingMpDamage);
                            spriteId = 211;
                            spriteSubId = 211;
                            setState((byte) 9);
                            GameRenderer.spriteSheet.load("/sprite/"
                                    + spriteId + ".png", "/sprite/" + spriteId
                                    + ".sprite", spriteId, spriteSubId);
                            if (pendingDamage > 0) {
                                animIndex = 3;
                            } else if (pendingMpDamage > 0) {
                                animIndex = 4;
                            }
                            loadEffectImage(animIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies at least 1 damage, keeps HP between 0 and maxHp, then rewrites pendingDamage as the
     * HP actually lost. Example: HP 7 hit for 20 ends at 0 and shows 7.
     */
    void applyDamage(Monster targetUnit) {
        targetUnit.pendingDamage = Math.max(1,
                targetUnit.pendingDamage);
        short oldHp = targetUnit.currentHp;
        targetUnit.currentHp -= targetUnit.pendingDamage;
        targetUnit.currentHp = (short) Math.max(
                targetUnit.currentHp, 0);
        targetUnit.currentHp = (short) Math.min(
                targetUnit.currentHp, targetUnit.maxHp);
        targetUnit.pendingDamage = Math.abs(targetUnit.currentHp
                - oldHp);
        animIndex = 2;
        loadEffectImage(animIndex);
    }

    /**
     * Ends this unit's action (state 3 with the standing frame) and starts the target's hit state
     * with an effect sprite: 201 and state 8 under isControlled, the skill's effect sprite and
     * state 9 for a summon, and otherwise 300 and state 6. The previous effect sprite is released
     * before the new one is loaded at the end.
     */
    void startHitAnimation(Monster targetUnit) {
        setState((byte) 3);
        animFrame = (direction % 3 == 0 ? 0 : 1);
        if (team == TEAM_PLAYER) {
            // Player units also run formula 21 against the target.
            MoveEffects.applyMove(21, this, targetUnit, 0, 0);
        }
        if (spriteId >= 200 && spriteSubId >= 200) {
            GameRenderer.spriteSheet.release(spriteId, spriteSubId);
        }
        if (isControlled) {
            spriteId = 201;
            spriteSubId = 201;
            targetUnit.setState((byte) 8);
        } else if (isSummon) {
            spriteId = GameData.monsterTypes[currentTemplateId].effectSpriteSet;
            spriteSubId = GameData.monsterTypes[currentTemplateId].effectSpriteIndex;
            targetUnit.setState((byte) 9);
        } else {
            spriteId = 300;
            spriteSubId = 300;
            targetUnit.setState((byte) 6);
        }
        // an adjacent target turns to face the attacker
        if (targetUnit.currentHp > 0 && !isControlled
                && !isStunned
                && (!isSummon || (isSummon
                        && GameData.monsterTypes[currentTemplateId].category == 0
                        && GameData.monsterTypes[currentTemplateId].targetMode < 2))
                && this != targetUnit) {
            // The test compares the x+y sums of the two units. Example: an attacker at (3, 4)
            // facing 1 and a target at (4, 4) differ by 1, so the target turns to (1 + 2) % 4 = 3.
            // Targets with baseMoveRange 0 do not turn, and neither does any target when either
            // unit has unitType 4.
            if (Math.abs(tileX + tileY - targetUnit.tileX - targetUnit.tileY) == 1) {
                if (targetUnit.baseMoveRange > 0 && unitType != 4
                        && targetUnit.unitType != 4) {
                    targetUnit.direction = (direction + 2) % 4;
                    targetUnit.animFrame = (targetUnit.direction % 3 == 0 ? 0 : 1);
                }
            }
        }
        frameCounter = 0;
        GameRenderer.spriteSheet.load("/sprite/" + spriteId + ".png", "/sprite/" + spriteId
                + ".sprite", spriteId, spriteSubId);
    }

    /**
     * Sets isCritical by comparing a roll of 0 to 100 with critChance as it stands after formula
     * 10. Player units always pass when alwaysHit is set. A pass loads image 1, which paintHit
     * bounces for its first 16 frames.
     */
    public boolean rollCritical(Monster targetUnit) {
        MoveEffects.applyMove(10, this, targetUnit, 1, 0);
        isCritical = GameCanvas.randomInt(0, 100) <= critChance;
        if (team == TEAM_PLAYER && alwaysHit) {
            isCritical = true;
        }
        if (isCritical) {
            animPhase = 12;
            loadEffectImage(1);
        } else {
            animPhase = 10;
        }
        return isCritical;
    }

    /**
     * A miss happens when the roll exceeds hitChance as it stands after formula 16. Image 0 is
     * then loaded for paintDamage.
     */
    public boolean rollMiss(Monster targetUnit) {
        MoveEffects.applyMove(16, this, targetUnit, 1, 0);
        isMissed = GameCanvas.randomInt(0, 100) > hitChance;
        if (isMissed) {
            loadEffectImage(0);
        }
        return isMissed;
    }

    /**
     * Counts one more use of the image and loads it on first use; update lowers the count after
     * each settled hit and drops the image at 0.
     */
    private void loadEffectImage(int effectIndex) {
        effectTimers[effectIndex]++;
        if (effectImages[effectIndex] == null) {
            effectImages[effectIndex] = GameRenderer.loadImage("/attack/" + effectIndex
                    + ".png");
        }
    }

    /**
     * Without a marker, a non-summon attack tries to place one on a random side of the target,
     * only when that tile is walkable and empty, and loads its 309 sprite. With a marker,
     * attacking while standing on it sets isFleeing and resets BattleScreen's cursorIndex.
     */
    private void checkMarker(Monster target) {
        if (BattleScreen.marker == null) {
            if (!isSummon) {
                // This local direction hides the unit's facing field; it only picks one of the
                // four offsets.
                int direction = GameCanvas.randomInt(0, 3);
                int[][] adjacentOffsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
                int adjacentX = target.tileX + adjacentOffsets[direction][0];
                int adjacentY = target.tileY + adjacentOffsets[direction][1];

                if (BattleScreen.instance.canWalk(adjacentX, adjacentY)
                        && BattleScreen.instance.unitAt(adjacentX, adjacentY) == null) {
                    BattleScreen.marker = new Scroller(adjacentX, adjacentY, 0, 309, 309);
                    GameRenderer.spriteSheet.load("/sprite/309.png", "/sprite/309.sprite", 309, 309);
                }
            }
        } else {
            if (tileX == BattleScreen.marker.posX
                    && tileY == BattleScreen.marker.posY) {
                BattleScreen.cursorIndex = 0;
                isFleeing = true;
            }
        }
    }

    /**
     * Counts the player units linked to referenceUnit through chains of units standing in each
     * other's 3×3 block, diagonals included. Each unit found is marked isTargeted so it is counted
     * once, and the start unit counts itself when it is a player unit. Example: three player
     * units, each touching the next, give buffLevel 3.
     */
    private void countChain(Vector units, Monster referenceUnit) {
        buffLevel = 0;
        // Runs when isControlled is not set, or for a summon whose skill has a targetMode below 2.
        if (isSummon && GameData.monsterTypes[currentTemplateId].targetMode < 2 || !isControlled) {
            BattleScreen.instance.selectedUnits.removeAllElements();
            BattleScreen.instance.selectedUnits.addElement(referenceUnit);
            // BFS to find connected allies
            while (!BattleScreen.instance.selectedUnits.isEmpty()) {
                referenceUnit = ((Monster) BattleScreen.instance.selectedUnits
                        .elementAt(0));
                for (int idy = referenceUnit.tileY - 1; idy < referenceUnit.tileY + 2; idy++) {
                    for (int idx = referenceUnit.tileX - 1; idx < referenceUnit.tileX + 2; idx++) {
                        if (BattleScreen.instance.unitAt(idx, idy) != null) {
                            if (BattleScreen.instance.foundUnit.team == TEAM_PLAYER) {
                                if (!BattleScreen.instance.foundUnit.isTargeted) {
                                    buffLevel++;
                                    BattleScreen.instance.foundUnit.isTargeted = true;
                                    BattleScreen.instance.selectedUnits
                                            .addElement(BattleScreen.instance.foundUnit);
                                }
                            }
                        }
                    }
                }
                BattleScreen.instance.selectedUnits.removeElementAt(0);
            }

            // referenceUnit now holds the last unit taken from the queue, so only that unit's flag
            // is set or cleared here. At a count of 2 or more the 310 overlay is loaded; otherwise
            // the count is reset to 0.
            if (buffLevel > 1) {
                referenceUnit.isTargeted = true;
                GameRenderer.spriteSheet.load("/sprite/310.png", "/sprite/310.sprite",
                        310, 310);
            } else {
                referenceUnit.isTargeted = false;
                buffLevel = 0;
            }
        }
    }
}
