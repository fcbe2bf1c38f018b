/*
 * Runs a turn-based tactical battle on an isometric tile map. Binary resources supply the map, the
 * unit placement and the scripted event table. Each update first animates every unit, then removes
 * inactive ones and checks for victory or defeat. It then advances a mode machine: START, then
 * ACT, then the player's CURSOR, MOVE, WALK, MENU, TARGET, SKILL and ITEM steps, or AI for a
 * computer-played side, with WIN at the end. State is shared through statics here (allUnits,
 * terrain, heights, the view offsets, highlights) and through Monster statics such as
 * reachableTiles, isDoneTurn, currentTemplateId and isSummon. loadNpcs places the units and calls
 * startBattle, so the first update begins the player side.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle field (GameCanvas.world): the isometric map, the units, the turns and the player's
 * commands. The world map (map 99) is loaded through loadMap as well.
 */
public class BattleScreen extends GameRenderer {
    /**
     * Points at the most recently constructed screen; the constructor sets it.
     */
    static BattleScreen instance;
    /**
     * [row y][col x]. A height of 0 is not walkable; terrain is the tile's attack/defence bonus.
     */
    static byte[][] terrain;
    /**
     * Indexed [y][x] like terrain; canWalk treats any height above 0 as walkable.
     */
    static byte[][] heights;
    /**
     * Set by loadMap from the file's first unsigned byte, so it ranges from 0 to 255.
     */
    static int mapWidth;
    static int mapHeight;
    static int tileW = 40;
    static int tileH = 20;
    /**
     * viewX/viewY shift Monster.toScreen; clipX/clipY are the screen's top-left in map pixels.
     */
    static int viewX;
    static int viewY;
    static int clipX;
    static int clipY;
    /**
     * Holds every unit on the field, both teams. Its order decides which unit unitAt returns on
     * overlap, which player unit finishAction picks next, and the draw order of units with equal
     * depth.
     */
    static Vector allUnits = new Vector();
    /**
     * When true, playerControl is false on the player side and runAi plays those units.
     */
    static boolean battleAuto;
    /**
     * The tiles shown as reachable or in range, or null when none are shown; highlighted() checks
     * them before a target is accepted.
     */
    static Scroller[] highlights;
    static Scroller marker;
    /**
     * Row of the command menu: 0 attack, 1 skill, 2 item, 3 wait.
     */
    static int cursorIndex;
    /**
     * True only during the player side's turn when battleAuto is off; setScreenState ignores calls
     * while it is false.
     */
    static boolean playerControl;
    /**
     * Index into items of the entry that applyAreaEffect uses and removes when action is 2.
     */
    static int selectedIndex;
    /**
     * The mode taken once the running action (or the turn-start upkeep) has finished.
     */
    static int nextScreen;
    /**
     * Units whose death started a script and that wait to be removed.
     */
    static Vector pendingEvents = new Vector();

    /**
     * Generals that loadNpcs may place; a placement id matches every entry with that monsterId.
     * After a win, it is rebuilt from party.
     */
    Vector selectedUnits = new Vector();
    /**
     * Item drops from defeated enemies, listed in the WIN window.
     */
    Vector rewardList = new Vector();
    /**
     * Result of the last unitAt call; callers also read it directly afterwards.
     */
    Monster foundUnit;
    Monster targetUnit;
    /**
     * Set when an event of kind 0 fires for a unit.
     */
    Monster deadUnit;
    /**
     * The tile a player unit is walking to, {x, y}; null once the walk ends.
     */
    int[] scratchPos;

    static final byte START = 0, CURSOR = 1, MOVE = 2, WALK = 3, TARGET = 4, SKILL = 5,
            ITEM = 6, ACT = 7, AI = 8, MENU = 9, WIN = 10;
    /**
     * One of the constants above; update and handleKeyAction switch on it.
     */
    byte mode;
    /**
     * The selected row of the skill or item list.
     */
    private int listIndex;
    int cursorX;
    int cursorY;
    /**
     * originX, originY and originDir record where the selected unit stood so the MENU back key can
     * undo its move.
     */
    private int originX;
    private int originY;
    private int originDir;
    /** 0 attack, 1 skill, 2 item. */
    private byte action;
    /**
     * Range id passed to showRange, areaTypeOf and splashPattern: the unit's attackRange for
     * attacks, or the skill's rangeId.
     */
    private int rangeId;
    /**
     * Team whose turn it is; endSide flips it.
     */
    private byte side;
    /**
     * Position in aiQueue of the unit runAi is handling; aiStep 0 picks a tile, 1 waits for the
     * walk, 3 moves on to the next unit.
     */
    private int aiIndex;
    private byte aiStep;
    /**
     * Gold from enemies removed in this battle; it is added to Monster.money once, on the switch
     * to WIN.
     */
    private int gold;
    /**
     * Indices into items of the usable entries, rebuilt every time the item command is chosen.
     */
    private int[] bag = new int[0];
    /** Rows {kind, unitId, arg, script file, script id}. */
    private short[][] events;
    /**
     * Parallel to events; a true entry never fires again in this battle.
     */
    private boolean[] eventDone;
    /**
     * Units that a player skill hits, filled by confirmTile and read by applyAreaEffect phase 1.
     */
    private Vector targets = new Vector();
    /**
     * Player units placed by loadNpcs in this battle.
     */
    private Vector party = new Vector();
    /**
     * Snapshot of the current side's units taken by beginSide; runAi walks it in order.
     */
    private Vector aiQueue = new Vector();
    /**
     * Tells reset whether sprite 302 has to be released.
     */
    private boolean spritesLoaded;

    BattleScreen() {
        instance = this;
    }

    /**
     * /bin/map<id>.bin: width and height as unsigned bytes, then the terrain rows, then the
     * height rows, one byte per tile.
     */
    void loadMap(int mapId) {
        try {
            // Any read failure is caught and printed below, so the map keeps whatever was read
            // before it.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/map" + mapId + ".bin"));
            mapWidth = in.readUnsignedByte();
            mapHeight = in.readUnsignedByte();
            // Rows come first, so every lookup is [y][x].
            terrain = new byte[mapHeight][mapWidth];
            heights = new byte[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; y++) {
                // readFully fills exactly mapWidth bytes, one row of the file.
                in.readFully(terrain[y]);
            }
            for (int y = 0; y < mapHeight; y++) {
                in.readFully(heights[y]);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Centres the view on the middle tile; a 15×10 map gives tile (7, 5).
        centerOn(mapWidth / 2, mapHeight / 2);
    }

    /**
     * /bin/place<eventId>.bin: a byte count, then {short id, byte y, byte x} per unit. Ids of 100
     * and up are enemies from monster.bin; lower ids place that general from selectedUnits.
     */
    void loadNpcs(int eventId) {
        // Player units are added again below from selectedUnits, so none carry over from a
        // previous battle.
        allUnits.removeAllElements();
        party.removeAllElements();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/place" + eventId + ".bin"));
            // The count is a signed byte, so at most 127 entries are read.
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                short id = in.readShort();
                // The file stores y before x. The Monster constructor takes (id, y, x), while
                // setTile takes (x, y).
                byte y = in.readByte();
                byte x = in.readByte();
                if (id >= 100) {
                    allUnits.addElement(new Monster(id, y, x));
                } else {
                    for (int j = 0; j < selectedUnits.size(); j++) {
                        Monster m = (Monster) selectedUnits.elementAt(j);
                        if (m.monsterId == id) {
                            m.setTile(x, y);
                            m.team = Monster.TEAM_PLAYER;
                            m.active = true;
                            // restTime 5 counts as not yet acted; done() treats 3 as finished.
                            m.restTime = 5;
                            m.offsetX = m.offsetY = 0;
                            // State 5 is the same state that endSide and the MENU back key give to
                            // idle units.
                            m.setState((byte) 5);
                            m.unlockRuleSkills();
                            allUnits.addElement(m);
                            party.addElement(m);
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startBattle();
    }

    /**
     * Per-battle reset of drops, gold, highlights and the acting unit; mode START makes the next
     * update begin the player side.
     */
    void startBattle() {
        rewardList.removeAllElements();
        gold = 0;
        highlights = null;
        currentUnit = null;
        // One step of a combo: the neutral damage factor 10 of MoveEffects.
        Monster.comboCount = 1;
        mode = START;
    }

    /**
     * /bin/group<missionIndex>.bin: a byte count, then {byte kind, short unitId (-1 any), short
     * arg (-1 any), byte script file, short script id} per event. Each event fires once.
     */
    void loadEventGroup(int missionIndex) {
        // Cleared first so that a file that cannot be opened leaves checkEvents without a table.
        events = null;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/group" + missionIndex + ".bin"));
            int count = in.readByte();
            events = new short[count][5];
            eventDone = new boolean[count];
            for (int i = 0; i < count; i++) {
                // The kind byte is sign-extended into the short row.
                events[i][0] = in.readByte();
                events[i][1] = in.readShort();
                events[i][2] = in.readShort();
                events[i][3] = in.readByte();
                events[i][4] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Player units' sprites (enemies load theirs when built) and the range tiles, sprite 302.
     */
    void loadSprites() {
        // Only player units are refreshed here; enemies are left as they are.
        for (int i = 0; i < allUnits.size(); i++) {
            Monster m = (Monster) allUnits.elementAt(i);
            if (m.team == Monster.TEAM_PLAYER) {
                m.refreshSprite();
            }
        }
        spriteSheet.load("/sprite/302.png", "/sprite/302.sprite", 302, 302);
        spritesLoaded = true;
    }

    /**
     * Releases each unit's sprites, then sprites 302 and 309 if they are loaded, and empties the
     * unit and event state. selectedUnits and party are left untouched.
     */
    public void reset() {
        for (int i = 0; i < allUnits.size(); i++) {
            Monster m = (Monster) allUnits.elementAt(i);
            spriteSheet.release(m.spriteSet, m.spriteIndex);
        }
        allUnits.removeAllElements();
        pendingEvents.removeAllElements();
        if (spritesLoaded) {
            spriteSheet.release(302, 302);
            spritesLoaded = false;
        }
        if (marker != null) {
            spriteSheet.release(309, 309);
            marker = null;
        }
        highlights = null;
        events = null;
        deadUnit = targetUnit = foundUnit = null;
        rewardList.removeAllElements();
        mode = START;
    }

    /**
     * viewX and viewY are zeroed first so toScreen returns the raw map-pixel position. The offsets
     * then move that tile to (120, 160), the middle of the 240×320 screen. clipX and clipY are the
     * negated offsets.
     */
    private void centerOn(int x, int y) {
        viewX = viewY = 0;
        int[] p = Monster.toScreen(x, y, 0, 0);
        viewX = 120 - p[0];
        viewY = 160 - p[1];
        clipX = -viewX;
        clipY = -viewY;
        cameraX = x;
        cameraY = y;
    }

    /**
     * Centres the view on tile (x, y) and redraws the map cache.
     */
    void scrollCamera(int x, int y) {
        centerOn(x, y);
        // The cached background is redrawn only after the new offsets are set.
        renderBackgroundCache();
    }

    private void ensureVisible(int x, int y) {
        int[] p = Monster.toScreen(x, y, 0, 0);
        // The tile must project inside a 30-pixel margin at the sides, 50 at the top and 70 at the
        // bottom. For example, x = 215 triggers a recentre on that tile.
        if (p[0] < 30 || p[0] > 210 || p[1] < 50 || p[1] > 250) {
            scrollCamera(x, y);
        }
    }

    boolean canWalk(int x, int y) {
        // Checks bounds before indexing, so off-map coordinates return false instead of throwing.
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && heights[y][x] > 0;
    }

    Monster unitAt(int x, int y) {
        foundUnit = null;
        for (int i = 0; i < allUnits.size(); i++) {
            Monster m = (Monster) allUnits.elementAt(i);
            // A unit covers width×height tiles from its top-left tile, so a hit on any of them
            // finds it.
            if (x >= m.tileX && x < m.tileX + m.width && y >= m.tileY && y < m.tileY + m.height) {
                foundUnit = m;
                break;
            }
        }
        return foundUnit;
    }

    /**
     * Drops the unit from both lists and releases its sprites. An enemy also pays out its gold
     * and, when rewardItem is 0 or more, an item. The item goes straight into the menu's inventory
     * with type 1 for ids of 1000 and up, otherwise its slotType.
     */
    void removeUnit(Monster unit) {
        allUnits.removeElement(unit);
        pendingEvents.removeElement(unit);
        spriteSheet.release(unit.spriteSet, unit.spriteIndex);
        if (unit.team == Monster.TEAM_ENEMY) {
            gold += unit.rewardGold;
            if (unit.rewardItem >= 0) {
                rewardList.addElement(new Slot(unit.rewardItem, 1, 1));
                canvas.menu.addItem(unit.rewardItem, unit.rewardItem >= 1000 ? 1 : GameData.itemInfos[unit.rewardItem].slotType, 1);
            }
        }
    }

    /**
     * Starts the script of the first unfired event of this kind that matches the unit and arg.
     * The script runs on the menu screen (state -1); its actionState 3 brings the battle back.
     */
    void checkEvents(Monster unit, int kind, int arg) {
        // Events are checked only while the battle is the current screen. Because a fired event
        // switches to the menu, no second event can start until the battle returns.
        if (events == null || canvas.currentScreen != this) {
            return;
        }
        for (int i = 0; i < events.length; i++) {
            // A negative unitId or arg in the table acts as a wildcard.
            if (!eventDone[i] && events[i][0] == kind && (events[i][1] < 0 || events[i][1] == unit.monsterId)
                    && (events[i][2] < 0 || events[i][2] == arg)) {
                eventDone[i] = true;
                // Kind 0 also records the unit as deadUnit and queues it in pendingEvents.
                if (kind == 0) {
                    deadUnit = unit;
                    pendingEvents.addElement(unit);
                }
                new Event().loadEvent(events[i][4], events[i][3]);
                actionState = 3;
                canvas.menu.changeState((byte) -1);
                canvas.currentScreen = canvas.menu;
                return;
            }
        }
    }

    /**
     * Works on a copy, so the loop is unaffected if units changes during the calls. After the
     * first event fires, the other calls return at once because the screen has switched.
     */
    void checkEvents(Vector units, int kind, int arg) {
        Monster[] list = new Monster[units.size()];
        units.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            checkEvents(list[i], kind, arg);
        }
    }

    void setScreenState(byte state, int cursor, int sub) {
        if (!playerControl) {
            // A unit walked by runAi (battleAuto) goes on there, without the command menu.
            return;
        }
        mode = state;
        cursorIndex = cursor;
        listIndex = sub;
        // The cursor jumps to the acting unit when there is one.
        if (currentUnit != null) {
            cursorX = currentUnit.tileX;
            cursorY = currentUnit.tileY;
        }
    }

    /**
     * Called by the acting unit when its animation ends: phase 0 after state 1 (attack or item),
     * phase 1 after state 2 (skill on every unit in targets).
     */
    void applyAreaEffect(int phase) {
        Monster u = currentUnit;
        // Monster.phase: the defender's facing, which MoveEffects compares with the attacker's.
        targetUnit.phase = targetUnit.direction;
        // The item, the attack and the skill each go to a different Monster method. Player units
        // fill targets through confirmTile; runAi always uses action 0, so AI units reach phase 0
        // as plain attacks.
        if (phase == 0) {
            if (action == 2) {
                // One unit of the chosen item is removed after useItem is applied to the target.
                Slot slot = (Slot) items.elementAt(selectedIndex);
                u.useItem(targetUnit);
                canvas.menu.removeItem(slot.id, slot.type, 1);
            } else {
                u.performAttack(targetUnit);
            }
        } else {
            for (int i = 0; i < targets.size(); i++) {
                Monster t = (Monster) targets.elementAt(i);
                t.phase = t.direction;
                u.castSkill(t);
            }
        }
        // The marker is used up once a unit standing on it has struck.
        if (Monster.isFleeing && marker != null) {
            spriteSheet.release(309, 309);
            marker = null;
        }
        // A skill whose effect roll failed on every target leaves the unit in its animation.
        if (u.state == 1 || u.state == 2) {
            u.setState((byte) 3);
            Monster.isDoneTurn = true;
        }
    }

    /**
     * Draws value with the ten-digit strip digits, centred on x and rising as seq grows.
     */
    void drawDamageNumber(int value, int x, int y, Image digits, Graphics g, int seq) {
        // The rise depends on seq/2: index 1 gives 32, 2 gives 38, 4 gives 22 and any other 26, so
        // seq 3 rises 32 pixels. Each digit is a tenth of the strip's width, so 125 with an
        // 80-pixel strip starts 12 pixels left of x.
        int index = seq / 2;
        int rise = index == 1 ? 32 : index == 2 ? 38 : index == 4 ? 22 : 26;
        drawDigits(value, x - String.valueOf(value).length() * (digits.getWidth() / 10) / 2, y - rise, 0, digits, g);
    }

    public void update() {
        // Units are animated even while another screen is current, for instance while an event
        // script runs.
        for (int i = 0; i < allUnits.size(); i++) {
            ((Monster) allUnits.elementAt(i)).update();
        }
        if (canvas.currentScreen != this) {
            return;
        }
        // Iterates backwards because removeUnit shrinks allUnits. Every inactive unit is removed,
        // but once a kind-4 event has switched the screen, checkEvents returns at once for the
        // rest.
        for (int i = allUnits.size() - 1; i >= 0; i--) {
            Monster m = (Monster) allUnits.elementAt(i);
            if (!m.active) {
                checkEvents(m, 4, 0);
                removeUnit(m);
            }
        }
        // Checked again because a fired event may have switched to the menu.
        if (canvas.currentScreen != this || mode == WIN) {
            return;
        }
        // Every unit not on the player team counts as an enemy.
        int players = 0;
        int enemies = 0;
        for (int i = 0; i < allUnits.size(); i++) {
            if (((Monster) allUnits.elementAt(i)).team == Monster.TEAM_PLAYER) {
                players++;
            } else {
                enemies++;
            }
        }
        if (enemies == 0) {
            highlights = null;
            Monster.money += gold;
            mode = WIN;
            return;
        }
        // Defeat: everything is released and the menu takes over in state -8.
        if (players == 0) {
            reset();
            canvas.menu.changeState((byte) -8);
            canvas.currentScreen = canvas.menu;
            return;
        }
        switch (mode) {
            case START:
                beginSide(Monster.TEAM_PLAYER);
                break;
            case CURSOR:
                if (battleAuto) {
                    // Turned on during the player's turn: runAi plays the units left.
                    playerControl = false;
                    highlights = null;
                    nextScreen = AI;
                    mode = AI;
                }
                break;
            case ACT:
                // Waits until the action or the turn-start upkeep has signalled its end and no
                // unit is in an animating state.
                if (Monster.isDoneTurn && !busy()) {
                    finishAction();
                }
                break;
            case WALK:
                ensureVisible(currentUnit.tileX, currentUnit.tileY);
                break;
            case AI:
                runAi();
                break;
        }
    }

    private boolean busy() {
        for (int i = 0; i < allUnits.size(); i++) {
            switch (((Monster) allUnits.elementAt(i)).state) {
                // The states in which a unit's animation is still playing; ACT waits for all of
                // them to end.
                case 1: case 2: case 4: case 6: case 8: case 9: case 12: case 14: case 17: case 18:
                    return true;
            }
        }
        return false;
    }

    private boolean done(Monster m) {
        // A unit has finished its turn when restTime is 3 or its state is 3.
        return m.restTime == 3 || m.state == 3;
    }

    /**
     * Runs the turn-start upkeep of one side, then hands it to the player or to runAi.
     */
    private void beginSide(byte team) {
        // Every unit of the side gets onTurnStart and joins aiQueue. Mode becomes ACT with
        // isDoneTurn already true, so the next updates only wait for the upkeep animations before
        // finishAction switches to CURSOR or AI. currentUnit is null, so finishAction skips the
        // level-up step.
        side = team;
        playerControl = team == Monster.TEAM_PLAYER && !battleAuto;
        aiQueue.removeAllElements();
        for (int i = 0; i < allUnits.size(); i++) {
            Monster m = (Monster) allUnits.elementAt(i);
            if (m.team == team) {
                m.onTurnStart();
                aiQueue.addElement(m);
            }
        }
        aiIndex = 0;
        aiStep = 0;
        currentUnit = null;
        Monster.isDoneTurn = true;
        nextScreen = playerControl ? CURSOR : AI;
        mode = ACT;
    }

    /**
     * Returns the side's units to restTime 5, and state 5 for those in state 3, so they can act on
     * the side's next turn; then hands the turn to the other team.
     */
    private void endSide() {
        for (int i = 0; i < allUnits.size(); i++) {
            Monster m = (Monster) allUnits.elementAt(i);
            if (m.team == side) {
                m.restTime = 5;
                if (m.state == 3) {
                    m.setState((byte) 5);
                }
            }
        }
        beginSide(side == Monster.TEAM_PLAYER ? Monster.TEAM_ENEMY : Monster.TEAM_PLAYER);
    }

    private void finishAction() {
        Monster u = currentUnit;
        if (u != null && allUnits.contains(u)) {
            // restTime 3 marks the unit as finished; done() reads it.
            u.restTime = 3;
            // Experience from MoveEffects case 21 turns into levels here, 100 a level.
            while (u.team == Monster.TEAM_PLAYER && u.experience >= u.expPerLevel) {
                MoveEffects.applyMove(23, u, null, 0, 0);
                u.unlockRuleSkills();
            }
        }
        currentUnit = null;
        targetUnit = null;
        highlights = null;
        // Clears the skill selection so no skill state carries into the next action.
        Monster.currentTemplateId = -1;
        Monster.isSummon = false;
        mode = (byte) nextScreen;
        if (mode == CURSOR) {
            Monster next = null;
            // Picks the first player unit in allUnits order that has not acted; when there is
            // none, the player side ends.
            for (int i = 0; i < allUnits.size() && next == null; i++) {
                Monster m = (Monster) allUnits.elementAt(i);
                if (m.team == Monster.TEAM_PLAYER && !done(m)) {
                    next = m;
                }
            }
            if (next == null) {
                endSide();
            } else if (u == null) {
                cursorX = next.tileX;
                cursorY = next.tileY;
                scrollCamera(cursorX, cursorY);
            }
        }
    }

    /**
     * One unit of the side at a time: pick the reachable tile with the best target in attack
     * range (else the one nearest an opponent), walk there, attack.
     */
    private void runAi() {
        // Step 3 is reached after an attack has finished or after a walk with no target in range.
        if (aiStep == 3) {
            aiIndex++;
            aiStep = 0;
        }
        if (aiStep == 0) {
            Monster u = null;
            while (u == null && aiIndex < aiQueue.size()) {
                u = (Monster) aiQueue.elementAt(aiIndex);
                // Skips units that have been removed or have already acted.
                if (!allUnits.contains(u) || done(u)) {
                    u = null;
                    aiIndex++;
                }
            }
            if (u == null) {
                endSide();
                return;
            }
            currentUnit = u;
            Monster.currentTemplateId = -1;
            Monster.isSummon = false;
            action = 0;
            ensureVisible(u.tileX, u.tileY);
            u.computeReachable();
            u.scratchPos = new int[3];
            int homeX = u.tileX;
            int homeY = u.tileY;
            int[] best = null;
            int bestValue = Integer.MIN_VALUE;
            for (int i = 0; i < Monster.reachableTiles.size(); i++) {
                int[] t = (int[]) Monster.reachableTiles.elementAt(i);
                // Tiles held by another unit are skipped; the unit's own tile stays a candidate
                // because unitAt finds the unit itself there.
                if (unitAt(t[0], t[1]) != null && foundUnit != u) {
                    continue;
                }
                // The unit is moved onto each tile so that findBestTarget and targetScore measure
                // from there; homeX and homeY restore it afterwards.
                u.tileX = t[0];
                u.tileY = t[1];
                int value = u.findBestTarget(allUnits, u.attackRange, 0)[2];
                // A value above -5000 means some target is in range. The 1000000 bonus puts every
                // such tile ahead of any tile without one, and t[2] adds the moves left. For
                // example, a target value of 40 with 2 moves left gives 1000042, which loses to 60
                // with 0 left (1000060).
                if (value > -5000) {
                    value += 1000000 + t[2];
                } else {
                    // With nothing in range, the value becomes the best targetScore over all
                    // opposing units, so the unit heads toward the one that scores highest.
                    for (int j = 0; j < allUnits.size(); j++) {
                        Monster m = (Monster) allUnits.elementAt(j);
                        if (m.team != u.team) {
                            value = Math.max(value, u.targetScore(m));
                        }
                    }
                }
                if (value > bestValue) {
                    bestValue = value;
                    best = t;
                }
            }
            u.tileX = homeX;
            u.tileY = homeY;
            u.setPath(buildPath(u, best[0], best[1]));
            aiStep = 1;
        } else if (aiStep == 1) {
            Monster u = currentUnit;
            ensureVisible(u.tileX, u.tileY);
            // While the unit walks, each update only keeps it on screen.
            if (u.pathFinished) {
                aiStep = 3;
                int[] pos = u.findBestTarget(allUnits, u.attackRange, 0);
                // The target is looked up again from the tile actually reached. With none,
                // restTime 3 ends the unit's turn without an action.
                if (pos[2] > -5000) {
                    targetUnit = unitAt(pos[0], pos[1]);
                    face(u, targetUnit);
                    Monster.isDoneTurn = false;
                    nextScreen = AI;
                    mode = ACT;
                    u.setState((byte) 1);
                } else {
                    u.restTime = 3;
                }
            }
        }
    }

    /**
     * Returns the moves still left when reaching (x, y), or -1 if the tile is not reachable.
     */
    static int movesLeftAt(int x, int y) {
        for (int i = 0; i < Monster.reachableTiles.size(); i++) {
            int[] t = (int[]) Monster.reachableTiles.elementAt(i);
            if (t[0] == x && t[1] == y) {
                return t[2];
            }
        }
        return -1;
    }

    /**
     * Walks back from (x, y) over reachableTiles, one more move left each step, to the unit.
     * Rows are {x, y, 0}; setPath fills in the directions.
     */
    private int[][] buildPath(Monster u, int x, int y) {
        // Walks back from the destination, each step choosing a neighbour that has exactly one
        // more move left, and prepends each tile. With 3 moves at the start and 1 at the
        // destination, the result is {start, middle, destination}. Ties go to the first direction
        // in GameData order.
        Vector steps = new Vector();
        int left = movesLeftAt(x, y);
        steps.addElement(new int[] {x, y, 0});
        while (x != u.tileX || y != u.tileY) {
            for (int d = 0; d < 4; d++) {
                if (movesLeftAt(x + GameData.DX[d], y + GameData.DY[d]) == left + 1) {
                    x += GameData.DX[d];
                    y += GameData.DY[d];
                    left++;
                    break;
                }
            }
            steps.insertElementAt(new int[] {x, y, 0}, 0);
        }
        int[][] path = new int[steps.size()][];
        steps.copyInto(path);
        return path;
    }

    /**
     * Direction 0 is +x, 1 is +y, 2 is -x and 3 is -y. The x axis wins ties, so dx = -2, dy = 1
     * gives 2. When both are on the same tile, the direction is left unchanged.
     */
    private void face(Monster u, Monster t) {
        int dx = t.tileX - u.tileX;
        int dy = t.tileY - u.tileY;
        if (dx != 0 || dy != 0) {
            u.direction = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 0 : 2) : (dy > 0 ? 1 : 3);
        }
    }

    private boolean highlighted(int x, int y) {
        // A null highlights array simply matches nothing.
        for (int i = 0; highlights != null && i < highlights.length; i++) {
            if (highlights[i].posX == x && highlights[i].posY == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys: 8 up (y-1), 4 down (y+1), 2 left (x-1), 1 right (x+1), -6 confirm, -7 back.
     */
    public void handleKeyAction(int key) {
        // Cursor moves are clamped to the map, so pressing up at y = 0 keeps y at 0.
        Monster u = currentUnit;
        switch (mode) {
            case CURSOR:
            case MOVE:
            case TARGET:
                if (key == 8 || key == 4) {
                    cursorY = Math.min(Math.max(cursorY + (key == 8 ? -1 : 1), 0), mapHeight - 1);
                    ensureVisible(cursorX, cursorY);
                } else if (key == 2 || key == 1) {
                    cursorX = Math.min(Math.max(cursorX + (key == 2 ? -1 : 1), 0), mapWidth - 1);
                    ensureVisible(cursorX, cursorY);
                } else if (key == -6) {
                    confirmTile();
                } else if (key == -7 && mode != CURSOR) {
                    highlights = null;
                    Monster.currentTemplateId = -1;
                    Monster.isSummon = false;
                    cursorX = u.tileX;
                    cursorY = u.tileY;
                    if (mode == MOVE) {
                        currentUnit = null;
                    }
                    mode = mode == MOVE ? CURSOR : MENU;
                }
                break;
            case MENU:
                if (key == 8 || key == 4) {
                    // Adding 3 modulo 4 steps up with wraparound, so up from row 0 goes to row 3.
                    cursorIndex = (cursorIndex + (key == 8 ? 3 : 1)) % 4;
                } else if (key == -6) {
                    chooseCommand(u);
                } else if (key == -7) {
                    // Undo the move.
                    u.setTile(originX, originY);
                    u.direction = originDir;
                    u.setState((byte) 5);
                    cursorX = originX;
                    cursorY = originY;
                    currentUnit = null;
                    mode = CURSOR;
                }
                break;
            case SKILL:
            case ITEM:
                // chooseCommand enters SKILL or ITEM only when this count is above 0, so the
                // modulo below never divides by zero.
                int n = mode == SKILL ? u.targetCount + u.targetTotal : bag.length;
                if (key == 8 || key == 4) {
                    listIndex = (listIndex + (key == 8 ? n - 1 : 1)) % n;
                } else if (key == -6) {
                    chooseEntry(u);
                } else if (key == -7) {
                    mode = MENU;
                }
                break;
            case WIN:
                if (key == -6) {
                    // Experience goes back to the generals' records; the party list is whole again.
                    for (int i = 0; i < party.size(); i++) {
                        Monster m = (Monster) party.elementAt(i);
                        getItem(m.monsterId).experience = m.experience;
                    }
                    selectedUnits.removeAllElements();
                    for (int i = 0; i < party.size(); i++) {
                        selectedUnits.addElement(party.elementAt(i));
                    }
                    canvas.titleScreen.enterScene(this, (byte) 2, (byte) 0, (byte) 0);
                }
                break;
        }
    }

    private void confirmTile() {
        // Looks up the unit under the cursor, which also sets foundUnit.
        Monster t = unitAt(cursorX, cursorY);
        Monster u = currentUnit;
        if (mode == CURSOR) {
            // Only a player unit that has not yet acted can be selected. Its position and facing
            // are saved for the MENU undo, and its reachable tiles become highlights.
            if (t != null && t.team == Monster.TEAM_PLAYER && !done(t)) {
                currentUnit = t;
                originX = t.tileX;
                originY = t.tileY;
                originDir = t.direction;
                t.computeReachable();
                highlights = new Scroller[Monster.reachableTiles.size()];
                for (int i = 0; i < highlights.length; i++) {
                    int[] r = (int[]) Monster.reachableTiles.elementAt(i);
                    highlights[i] = new Scroller(r[0], r[1], 1);
                }
                mode = MOVE;
            }
        } else if (mode == MOVE) {
            // The destination must be reachable and either empty or the unit's own tile.
            // scratchPos keeps the cursor drawn on the destination while the unit walks.
            if (movesLeftAt(cursorX, cursorY) >= 0 && (t == null || t == u)) {
                highlights = null;
                scratchPos = new int[] {cursorX, cursorY};
                mode = WALK;
                u.setPath(buildPath(u, cursorX, cursorY));
            }
        } else if (t != null && highlighted(cursorX, cursorY)
                && (action == 2 ? t.team == u.team : u.canTarget(t, u.areaTypeOf(rangeId)))) {
            targetUnit = t;
            face(u, t);
            targets.removeAllElements();
            if (action == 1) {
                // MP is paid when the target is confirmed, not when the skill is picked from the
                // list.
                u.currentMp -= GameData.monsterTypes[Monster.currentTemplateId].mpCost;
                // Like findBestTarget: the units in range that the skill's pattern covers around
                // the chosen target.
                int[][] pattern = u.splashPattern(rangeId);
                byte area = u.areaTypeOf(rangeId);
                for (int i = 0; i < allUnits.size(); i++) {
                    Monster m = (Monster) allUnits.elementAt(i);
                    // Each pattern entry is an offset from the chosen target. With offsets {0,0}
                    // and {1,0} and a target at (4, 5), units on (4, 5) and (5, 5) that canTarget
                    // accepts are added.
                    for (int j = 0; j < pattern.length; j++) {
                        if (u.canTarget(m, area) && t.tileX + pattern[j][0] == m.tileX
                                && t.tileY + pattern[j][1] == m.tileY) {
                            targets.addElement(m);
                        }
                    }
                }
            }
            highlights = null;
            Monster.isDoneTurn = false;
            nextScreen = CURSOR;
            mode = ACT;
            // State 2 plays a skill and state 1 an attack or item; the unit's animation then calls
            // applyAreaEffect.
            u.setState(action == 1 ? (byte) 2 : (byte) 1);
        }
    }

    private void chooseCommand(Monster u) {
        Monster.currentTemplateId = -1;
        Monster.isSummon = false;
        listIndex = 0;
        // Row 0 shows the unit's attack range and waits for a target. Row 1 opens the skill list
        // only if the unit has any skills.
        if (cursorIndex == 0) {
            action = 0;
            rangeId = u.attackRange;
            u.showRange(rangeId);
            mode = TARGET;
        } else if (cursorIndex == 1) {
            if (u.targetCount + u.targetTotal > 0) {
                mode = SKILL;
            }
        } else if (cursorIndex == 2) {
            // The bag entries useItem knows: kinds 8 (restore), 9 (stats) and 10 (status).
            int[] found = new int[items.size()];
            int n = 0;
            for (int i = 0; i < items.size(); i++) {
                Slot s = (Slot) items.elementAt(i);
                // Ids of 1000 and up are excluded before itemInfos is indexed.
                if (s.id < 1000 && GameData.itemInfos[s.id].category >= 8 && GameData.itemInfos[s.id].category <= 10) {
                    found[n++] = i;
                }
            }
            bag = new int[n];
            System.arraycopy(found, 0, bag, 0, n);
            if (n > 0) {
                mode = ITEM;
            }
        } else {
            // Row 3 ends the unit's turn at once: state 3 makes done() true, and ACT then finds
            // the next unit.
            u.setState((byte) 3);
            Monster.isDoneTurn = true;
            nextScreen = CURSOR;
            mode = ACT;
        }
    }

    private void chooseEntry(Monster u) {
        if (mode == SKILL) {
            short skill = u.targetIds[listIndex];
            // The skill is only accepted if the unit has enough MP; otherwise the list stays open.
            if (u.currentMp >= GameData.monsterTypes[skill].mpCost) {
                Monster.currentTemplateId = skill;
                Monster.isSummon = true;
                action = 1;
                rangeId = GameData.monsterTypes[skill].rangeId;
                u.showRange(rangeId);
                mode = TARGET;
            }
        } else {
            // bag maps the list row to the index in items.
            selectedIndex = bag[listIndex];
            action = 2;
            // Items use showAdjacent, not a range id.
            u.showAdjacent();
            mode = TARGET;
        }
    }

    public void paintScreen() {
        Graphics g = graphics;
        // The cached map is redrawn first, then the highlight and marker animations advance.
        restoreBackground();
        for (int i = 0; highlights != null && i < highlights.length; i++) {
            highlights[i].update();
        }
        if (marker != null) {
            marker.update();
        }
        // Units further back (smaller y - x) first.
        Monster[] order = new Monster[allUnits.size()];
        allUnits.copyInto(order);
        // Insertion sort on tileY - tileX: units further back are drawn first, and units with
        // equal keys keep their allUnits order.
        for (int i = 1; i < order.length; i++) {
            Monster m = order[i];
            int j = i - 1;
            for (; j >= 0 && order[j].tileY - order[j].tileX > m.tileY - m.tileX; j--) {
                order[j + 1] = order[j];
            }
            order[j + 1] = m;
        }
        for (int i = 0; i < order.length; i++) {
            Monster.toScreen(order[i].tileX, order[i].tileY, order[i].offsetX, order[i].offsetY);
            order[i].paint(g);
        }
        // Restores the full 240×320 clip before drawing the overlays.
        g.setClip(0, 0, 240, 320);
        if (mode == CURSOR || mode == MOVE || mode == TARGET || mode == WALK) {
            // In WALK the tile cursor stays on the walk destination; nothing is drawn once
            // scratchPos is null.
            int[] p = mode == WALK ? scratchPos : new int[] {cursorX, cursorY};
            if (p != null) {
                p = Monster.toScreen(p[0], p[1], 0, 0);
                // The 40×20 cursor image is centred on the tile's screen point.
                drawImageAt(fightImages[2], p[0] - 20, p[1] - 10, 40, 20, 0, 0);
            }
            // Hovering over a unit shows its status, except while a unit walks.
            if (mode != WALK && unitAt(cursorX, cursorY) != null) {
                drawStatus(g, foundUnit);
            }
        } else if (mode == MENU) {
            drawStatus(g, currentUnit);
            drawWindow(160, 8, 72, 82);
            // The highlight bar moves in 18-pixel steps, one per command row.
            fillOrOutlineRect(true, 4862313, 161, 12 + cursorIndex * 18, 70, 14);
            for (int i = 0; i < 4; i++) {
                font.drawWords(g, spriteIds[10][i], 173, 13 + i * 18, 12, 16777215);
            }
        } else if (mode == SKILL || mode == ITEM) {
            drawStatus(g, currentUnit);
            int n = mode == SKILL ? currentUnit.targetCount + currentUnit.targetTotal : bag.length;
            // Shows at most six rows, scrolling so the selected row stays in view. With listIndex
            // 8, top is 3, rows 3 to 8 are drawn and the bar sits on the sixth.
            int top = Math.max(0, listIndex - 5);
            int rows = Math.min(n, 6);
            drawWindow(8, 8, 224, rows * 18 + 10);
            fillOrOutlineRect(true, 4862313, 9, 12 + (listIndex - top) * 18, 222, 14);
            g.setFont(Font.getFont(0, 0, 8));
            for (int i = 0; i < rows; i++) {
                int number;
                if (mode == SKILL) {
                    int skill = currentUnit.targetIds[top + i];
                    font.drawWords(g, nameTables[3][skill], 21, 13 + i * 18, 12, 16777215);
                    number = GameData.monsterTypes[skill].mpCost;
                } else {
                    Slot s = (Slot) items.elementAt(bag[top + i]);
                    font.drawWords(g, nameTables[2][s.id], 21, 13 + i * 18, 12, 16777215);
                    number = s.count;
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(String.valueOf(number), 220, 13 + i * 18, Graphics.TOP | Graphics.RIGHT);
            }
        } else if (mode == WIN) {
            // The window lists at most eight rewards, with the gold total on its second line.
            int rows = Math.min(rewardList.size(), 8);
            drawWindow(30, 60, 180, 52 + rows * 18);
            font.drawWords(g, spriteIds[10][4], 43, 69, 12, 16777215);
            font.drawWords(g, spriteIds[10][5], 43, 87, 12, 16777215);
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.setFont(Font.getFont(0, 0, 8));
            g.drawString(String.valueOf(gold), 197, 87, Graphics.TOP | Graphics.RIGHT);
            for (int i = 0; i < rows; i++) {
                font.drawWords(g, nameTables[2][((Slot) rewardList.elementAt(i)).id], 43, 105 + i * 18, 12, 16777215);
            }
        }
    }

    /**
     * Name, level, HP and MP of a unit in a window along the bottom.
     */
    private void drawStatus(Graphics g, Monster m) {
        drawWindow(0, 276, 240, 44);
        // Ids below 100 are named from nameTables[0] and the rest from nameTables[1] at id - 100.
        // Enemies get a different text colour.
        font.drawWords(g, m.monsterId < 100 ? nameTables[0][m.monsterId] : nameTables[1][m.monsterId - 100],
                8, 282, 12, m.team == Monster.TEAM_PLAYER ? 16777215 : 16744576);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(Font.getFont(0, 0, 8));
        g.drawString("Lv " + m.level, 8, 300, Graphics.TOP | Graphics.LEFT);
        g.drawString("HP " + m.currentHp + "/" + m.maxHp, 110, 282, Graphics.TOP | Graphics.LEFT);
        g.drawString("MP " + m.currentMp + "/" + m.maxMp, 110, 300, Graphics.TOP | Graphics.LEFT);
    }
}
