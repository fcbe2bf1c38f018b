/*
 * The tests run in name order and share static state: a_ starts a new game and stores the canvas
 * in c, b_ continues on the same world map, and the later tests reuse c and the BattleScreen w
 * that enterBattle stored. The two battles are played only through GameHarness key presses and
 * frame steps, with settle paging through dialogs until a condition holds. The tests from c_
 * onward build a 7x7 map with flatMap and unit, then call Monster, MoveEffects and BattleScreen
 * methods directly, and check tiles, damage and targets.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle screen: battle 0 (region 2, two Slimes) won with the keys, battle 1 (region 6, two
 * Ogres) lost, then the rules they rest on, driven directly.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameCanvas c;
    static BattleScreen w;

    /**
     * A battle-event dialog is the menu screen with GameRenderer.state from -7 to -2; -8, the
     * game-over prompt, is left out, so settle never presses a key on it.
     */
    static boolean dialog() {
        return c.currentScreen == c.menu && GameRenderer.state < -1 && GameRenderer.state > -8;
    }

    /** Runs frames, paging through battle-event dialogs, until the condition holds. */
    static void settle(GameHarness.Condition cond) throws Exception {
        // Settle gives up after 3000 frames and fails with the battle mode and the menu state, so
        // a stuck battle fails the test instead of hanging it; FIRE is pressed once for each frame
        // a dialog shows.
        for (int i = 0; i < 3000 && !cond.holds(); i++) {
            if (dialog()) {
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.frames(1);
        }
        assertTrue("stalled in mode " + w.mode + ", menu state " + GameRenderer.state, cond.holds());
    }

    /**
     * A player turn is the battle screen waiting in CURSOR mode for a unit to be picked.
     */
    static boolean playerTurn() {
        return c.currentScreen == w && w.mode == BattleScreen.CURSOR;
    }

    /** World map: walk to the region, "Enter?", then the party list's last row, War. */
    static void enterBattle(int key, int region) throws Exception {
        // The direction key must move the walker straight to the region's index, and it must
        // arrive before the two LEFT_SOFT presses answer "Enter?" and open the party list (state
        // 2); w is read only after war() has started the battle.
        GameHarness.frames(20);
        GameHarness.press(key);
        assertEquals(region, Walker.currentIndex);
        assertTrue(GameHarness.until(() -> c.menu.mapState.idle, 300)); // arrived
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.frames(10);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.awaitState(2);
        GameHarness.frames(10);
        GameHarness.war();
        w = c.world;
        settle(BattleTest::playerTurn);
    }

    /**
     * Moves x first, then y, one key press per tile, with no press limit: each press must move the
     * cursor one tile toward the target.
     */
    static void cursorTo(int x, int y) throws Exception {
        while (w.cursorX != x) {
            GameHarness.press(w.cursorX < x ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        while (w.cursorY != y) {
            GameHarness.press(w.cursorY < y ? GameHarness.DOWN : GameHarness.UP);
        }
    }

    static Vector units(byte team) {
        Vector v = new Vector();
        // The loop reads a clone of allUnits, a snapshot of the list taken at this call.
        Vector all = (Vector) BattleScreen.allUnits.clone();
        for (int i = 0; i < all.size(); i++) {
            Monster m = (Monster) all.elementAt(i);
            if (m.team == team) {
                v.addElement(m);
            }
        }
        return v;
    }

    static Monster at(int x, int y, byte team) {
        Vector v = units(team);
        for (int i = 0; i < v.size(); i++) {
            if (dist(x, y, (Monster) v.elementAt(i)) == 0) {
                return (Monster) v.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Manhattan distance on tiles: 0 means the unit stands on (x, y), which at() uses, and 1 means
     * it is next to it, which act() uses to find a target.
     */
    static int dist(int x, int y, Monster m) {
        return Math.abs(m.tileX - x) + Math.abs(m.tileY - y);
    }

    /**
     * One player unit's turn with the keys: pick it, walk next to the nearest enemy (or as near as
     * it gets), then fight an adjacent enemy or wait.
     */
    static void act(Monster u, boolean fight) throws Exception {
        cursorTo(u.tileX, u.tileY);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(BattleScreen.MOVE, w.mode);
        // Each reachable tile must have its own highlight.
        assertEquals(Monster.reachableTiles.size(), BattleScreen.highlights.length);
        int[] dest = {u.tileX, u.tileY};
        int best = Integer.MAX_VALUE;
        Vector enemies = units(Monster.TEAM_ENEMY);
        // When fight is false the loop never runs, so dest stays the unit's own tile. Tiles that
        // hold another player unit are skipped, and the strict < keeps the first tile reaching a
        // new best distance, e.g. a tile 1 away from an enemy beats one 3 away.
        for (int i = 0; fight && i < Monster.reachableTiles.size(); i++) {
            int[] t = (int[]) Monster.reachableTiles.elementAt(i);
            Monster there = at(t[0], t[1], Monster.TEAM_PLAYER);
            if (there == null || there == u) {
                for (int j = 0; j < enemies.size(); j++) {
                    int d = dist(t[0], t[1], (Monster) enemies.elementAt(j));
                    if (d < best) {
                        best = d;
                        dest = t;
                    }
                }
            }
        }
        cursorTo(dest[0], dest[1]);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // Moving ends in the command menu; settle pages through any dialog the move triggers.
        settle(() -> c.currentScreen == w && w.mode == BattleScreen.MENU);
        assertEquals(dest[0], u.tileX);
        assertEquals(dest[1], u.tileY);
        Monster target = null;
        // If several enemies stand next to the unit, the last one in the list is the target.
        for (int j = 0; j < enemies.size(); j++) {
            if (dist(u.tileX, u.tileY, (Monster) enemies.elementAt(j)) == 1) {
                target = (Monster) enemies.elementAt(j);
            }
        }
        if (target == null) {
            GameHarness.press(GameHarness.UP); // the menu wraps to its last row, wait
            GameHarness.press(GameHarness.LEFT_SOFT);
            return;
        }
        // The first menu row is fight; it shows the attack range in TARGET mode, and confirming a
        // tile starts the action in ACT mode.
        GameHarness.press(GameHarness.LEFT_SOFT); // fight: the attack range
        assertEquals(BattleScreen.TARGET, w.mode);
        cursorTo(target.tileX, target.tileY);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(BattleScreen.ACT, w.mode);
    }

    static int experience() {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            // Each of the first three party items counts as element * 100 + experience, e.g.
            // element 2 and experience 30 give 230, so a rise in either raises the sum.
            sum += w.getItem(i).element * 100 + w.getItem(i).experience;
        }
        return sum;
    }

    @Test
    public void a_battleWonByMovingAndAttackingWithTheKeys() throws Exception {
        GameHarness.newGame();
        c = GameHarness.canvas;
        enterBattle(GameHarness.DOWN, 2);
        assertEquals(3, units(Monster.TEAM_PLAYER).size());
        assertEquals(2, units(Monster.TEAM_ENEMY).size());
        int money = Monster.money;
        int exp = experience();
        // Up to 40 rounds; in each round every living player unit acts in list order, and the test
        // waits for the next player turn or the win after each action.
        for (int turn = 0; turn < 40 && w.mode != BattleScreen.WIN; turn++) {
            Vector players = units(Monster.TEAM_PLAYER);
            for (int i = 0; i < players.size() && w.mode != BattleScreen.WIN; i++) {
                act((Monster) players.elementAt(i), true);
                settle(() -> playerTurn() || w.mode == BattleScreen.WIN);
            }
        }
        assertEquals(BattleScreen.WIN, w.mode);
        // Both Slimes died and left the field (the first through group0's dialog); their gold and
        // Herbs are the reward.
        assertEquals(0, units(Monster.TEAM_ENEMY).size());
        // The two Slimes together give 60 gold, and the first of the two reward slots has id 0.
        assertEquals(money + 60, Monster.money);
        assertEquals(2, w.rewardList.size());
        assertEquals(0, ((Slot) w.rewardList.elementAt(0)).id);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // LEFT_SOFT closes the win screen and leads back to the menu in state 0; the three units
        // taken to war stay selected.
        assertTrue(GameHarness.until(() -> c.currentScreen == c.menu && GameRenderer.state == 0, 300));
        assertTrue(experience() > exp);
        assertEquals(3, w.selectedUnits.size());
    }

    @Test
    public void b_battleLostAgainstTheOgres() throws Exception {
        // The walker is still on region 2 after a_: UP leads to region 1, and from there LEFT
        // leads to region 6.
        GameHarness.press(GameHarness.UP);
        assertTrue(GameHarness.until(() -> Walker.currentIndex == 1 && c.menu.mapState.idle, 300));
        enterBattle(GameHarness.LEFT, 6);
        assertEquals(101, ((Monster) units(Monster.TEAM_ENEMY).elementAt(0)).monsterId);
        Vector players = units(Monster.TEAM_PLAYER);
        for (int i = 0; i < 3; i++) {
            act((Monster) players.elementAt(i), false); // everyone waits; group1's hint on the first
            // The game-over state is accepted too, in case a unit dies while the others wait.
            settle(() -> playerTurn() || GameRenderer.state == -8);
        }
        // Two Ogres kill at most two: battleAuto, turned on in the next player turn, plays the rest.
        assertTrue(playerTurn());
        BattleScreen.battleAuto = true;
        // battleAuto must be reset afterwards, or the static flag would go on playing turns in the
        // tests that follow.
        settle(() -> GameRenderer.state == -8);
        BattleScreen.battleAuto = false;
        // No player unit left: the game-over prompt, and any key leads back to the title.
        assertSame(c.menu, c.currentScreen);
        assertEquals(-8, GameRenderer.state);
        // At the game-over prompt the unit list has already been emptied.
        assertEquals(0, BattleScreen.allUnits.size());
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.until(() -> c.currentScreen == c.hud && GameRenderer.state == 3, 300));
    }

    /** A 7x7 map, flat at height 1 inside a ring of height 0. */
    static void flatMap() {
        // Arrays are indexed [y][x]; the rows and columns 0 and 6 keep height 0.
        BattleScreen.mapWidth = BattleScreen.mapHeight = 7;
        BattleScreen.terrain = new byte[7][7];
        BattleScreen.heights = new byte[7][7];
        for (int y = 1; y < 6; y++) {
            for (int x = 1; x < 6; x++) {
                BattleScreen.heights[y][x] = 1;
            }
        }
        BattleScreen.allUnits.removeAllElements();
        // These statics are reset so that units made by unit() do not pick up a template or summon
        // flag from the battles above.
        Monster.currentTemplateId = -1;
        Monster.isSummon = false;
    }

    static Monster unit(byte team, int x, int y) {
        Monster m = new Monster();
        m.team = team;
        m.width = m.height = 1;
        m.tileX = x;
        m.tileY = y;
        m.maxHp = m.currentHp = 100;
        BattleScreen.allUnits.addElement(m);
        return m;
    }

    @Test
    public void c_reachGoesAroundBlockedTilesAndEnemiesAndThroughAllies() {
        flatMap();
        // Tile x=2, y=3 drops to height 0. With moveRange 2 the reachable tiles are (3,3) with 2
        // moves left, (4,3) and (3,4) with 1, and (5,3), (4,2), (4,4), (2,4), (3,5) with 0: eight
        // in all, counting the start tile and the ally's tile.
        BattleScreen.heights[3][2] = 0;
        Monster u = unit(Monster.TEAM_PLAYER, 3, 3);
        unit(Monster.TEAM_ENEMY, 3, 2);
        unit(Monster.TEAM_PLAYER, 4, 3);
        u.moveRange = 2;
        GameRenderer.currentUnit = u;
        u.computeReachable();
        assertEquals(2, BattleScreen.movesLeftAt(3, 3));
        assertEquals(-1, BattleScreen.movesLeftAt(2, 3)); // height 0
        assertEquals(-1, BattleScreen.movesLeftAt(1, 3)); // only through it
        assertEquals(-1, BattleScreen.movesLeftAt(3, 2)); // the enemy's tile
        assertEquals(-1, BattleScreen.movesLeftAt(3, 1)); // only through it
        assertEquals(1, BattleScreen.movesLeftAt(4, 3)); // an ally is passed
        assertEquals(0, BattleScreen.movesLeftAt(5, 3));
        assertEquals(0, BattleScreen.movesLeftAt(2, 4));
        assertEquals(8, Monster.reachableTiles.size());
    }

    @Test
    public void d_aDropOfTwoLevelsIsWalkedInTheDropStep() {
        flatMap();
        // The path runs from height 3 at x=3 down to 1 at x=4 and up to 3 at x=5; state 12 is
        // first seen at pathIndex 1, the downward step.
        BattleScreen.heights[3][3] = 3;
        BattleScreen.heights[3][5] = 3;
        Monster u = new Monster((short) 100, (byte) 3, (byte) 3);
        GameRenderer.currentUnit = u;
        u.setPath(new int[][] {{3, 3, 0}, {4, 3, 0}, {5, 3, 0}});
        int dropAt = -1;
        // 500 updates bound the walk, so a path that never finishes fails the assertion instead of
        // looping.
        for (int i = 0; i < 500 && !u.pathFinished; i++) {
            u.update();
            u.animTick++; // paintUnit's tick
            if (u.state == 12 && dropAt < 0) {
                dropAt = u.pathIndex;
            }
        }
        assertTrue(u.pathFinished);
        assertEquals(5, u.tileX);
        assertEquals(1, dropAt); // down 3 -> 1 only, not up 1 -> 3
    }

    @Test
    public void e_damageFormulaAndItsFloorAndClamp() {
        flatMap();
        Monster a = unit(Monster.TEAM_PLAYER, 2, 2);
        Monster d = unit(Monster.TEAM_ENEMY, 4, 4);
        a.attack = 40;
        d.defense = 20;
        // All four statics are set to 10; with attack 40 against defense 20 every one of the 40
        // rolls must land within 20 plus or minus 2.
        Monster.aiMode = Monster.shield = Monster.animPhase = Monster.priority = 10;
        for (int i = 0; i < 40; i++) {
            MoveEffects.applyMove(0, a, d, 1, 0);
            assertTrue(d.pendingDamage >= 18 && d.pendingDamage <= 22);
        }
        BattleScreen.terrain[2][2] = 1; // the attacker's tile: +2
        MoveEffects.applyMove(0, a, d, 1, 0);
        assertTrue(d.pendingDamage >= 20 && d.pendingDamage <= 24);
        d.currentHp = 50;
        // A negative pending damage still takes 1 HP (50 to 49).
        d.pendingDamage = -3;
        a.applyDamage(d);
        assertEquals(49, d.currentHp);
        d.currentHp = 5;
        // Overkill clamps HP at 0 and cuts the pending damage down to the HP actually lost, 12 to
        // 5.
        d.pendingDamage = 12;
        a.applyDamage(d);
        assertEquals(0, d.currentHp);
        assertEquals(5, d.pendingDamage);
    }

    @Test
    public void f_anAttackWeighsTheDefendersFacingAtTheNeutralComboStep() {
        flatMap();
        Monster a = unit(Monster.TEAM_ENEMY, 2, 2);
        Monster d = unit(Monster.TEAM_PLAYER, 4, 4);
        // The statics this sets up are reset here, since c still holds the battle world left over
        // from b_.
        c.world.startBattle();
        GameRenderer.currentUnit = a;
        c.world.targetUnit = d;
        a.direction = 3;
        d.direction = 3; // the attacker stands behind the defender
        a.setState((byte) 1);
        // From behind (both facing 3) the shield becomes 12 and the priority stays 10; face to
        // face (directions 1 and 3) the shield stays at 10.
        c.world.applyAreaEffect(0);
        assertEquals(3, d.phase);
        assertEquals(12, Monster.shield);
        assertEquals(10, Monster.priority);
        assertEquals(3, a.state);
        d.direction = 1; // face to face
        c.world.applyAreaEffect(0);
        assertEquals(10, Monster.shield);
    }

    @Test
    public void g_theEnemyChoosesTheNearestTargetInRange() {
        flatMap();
        Monster e = unit(Monster.TEAM_ENEMY, 3, 3);
        Monster far = unit(Monster.TEAM_PLAYER, 3, 5);
        Monster near = unit(Monster.TEAM_PLAYER, 4, 3);
        // The second enemy at (2,3) stands next to e, on the tile opposite near; it must never be
        // chosen.
        unit(Monster.TEAM_ENEMY, 2, 3);
        e.scratchPos = new int[3];
        // near is 1 tile away and far 2, so near scores higher; findBestTarget returns {x, y,
        // score}, here near's tile and its score, and leaves one unit selected.
        assertTrue(e.targetScore(near) > e.targetScore(far));
        int[] pos = e.findBestTarget(BattleScreen.allUnits, 5, 0); // lines of 2
        assertEquals(4, pos[0]);
        assertEquals(3, pos[1]);
        assertEquals(e.targetScore(near), pos[2]);
        assertEquals(1, c.world.selectedUnits.size());
        assertEquals(-5000, e.findBestTarget(BattleScreen.allUnits, 0, 0)[2]); // its own tile only
    }

    @Test
    public void h_aStatusOrAStatItemGivenToAnotherUnitLandsInThatUnitsSlotsAndTemplate() {
        flatMap();
        // The items are the party rows left over from the battles above; both the Monster and its
        // Item must change.
        Item aron = w.getItem(0), bela = w.getItem(1);
        Monster a = new Monster(aron), b = new Monster(bela);
        int defense = b.defense;
        for (int i = 0; i < 3; i++) {
            // Three Guard uses give +10 defence, not +15: the third lands in slot 1 again and
            // replaces the earlier one.
            a.applyEffect(b, GameData.itemTypes[2]); // Guard, defence +5: slot 0, slot 1, then slot 1 again
        }
        assertEquals(defense + 10, b.defense);
        c.menu.addItem(5, 1, 1); // Power: attack +2 for good
        // useItem uses the item at selectedIndex, here the Power stack just added as the last
        // entry.
        BattleScreen.selectedIndex = GameRenderer.items.size() - 1;
        int aronAttack = aron.attack, belaAttack = bela.attack;
        a.useItem(b);
        assertEquals(aronAttack, aron.attack);
        assertEquals(belaAttack + 2, bela.attack);
    }

    @Test
    public void i_anAttackOnACornerTileLeavesNoMarkerOffTheMap() {
        flatMap();
        // The defender stands on the corner tile (0,0), on the height-0 ring, and the attacker
        // stands next to it.
        Monster a = unit(Monster.TEAM_PLAYER, 1, 0);
        Monster d = unit(Monster.TEAM_ENEMY, 0, 0);
        BattleScreen.marker = null;
        for (int i = 0; i < 20; i++) {
            // HP is reset before every attack so the defender never dies and each of the 20
            // attacks is made against a living unit.
            d.currentHp = 100;
            a.performAttack(d);
        }
        assertNull(BattleScreen.marker); // its two neighbours on the map are at height 0
    }
}
