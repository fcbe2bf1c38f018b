/*
 * Plays one game, set up once through the start town's gifts, through the party list, the
 * equipment slot lists, the bag's tabs and item stacks, pressing keys with GameHarness and reading
 * GameRenderer's static fields. The tests run in name order and share that game: each keyed test
 * starts on the map (state 0), opens the party list with BACK and goes back with toMap, so the
 * next one can do the same. Items added or moved by one test stay in the bag and shape the lists
 * that later tests expect.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Party list, equipment and bag (GameScreen states 2..6), played after the start town's gifts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest {
    /**
     * BACK is the right soft key: on the map it opens the party list (state 2), and in the list it
     * goes back to the map.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
            FIRE = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT;
    static GameScreen menu;

    @BeforeClass
    public static void newGameThroughTheTownEvent() throws Exception {
        // Leaves the walker on region 1's map with the town's gifts in the bag, which the later
        // lists count on.
        GameHarness.newGameAfterTown();
        menu = GameHarness.menu();
        assertEquals(500, Monster.money);
    }

    /**
     * Item ids of a list of Slot in row order, so a screen's rows compare with assertArrayEquals;
     * -1 is the nothing row.
     */
    static int[] ids(Vector list) {
        int[] r = new int[list.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ((Slot) list.elementAt(i)).id;
        }
        return r;
    }

    /**
     * Count of the first stack with that id, 0 when none; unlike GameHarness.bag it does not add
     * stacks together, so in f it reads one stack alone.
     */
    static int held(int id) {
        for (int i = 0; i < GameRenderer.items.size(); i++) {
            Slot s = (Slot) GameRenderer.items.elementAt(i);
            if (s.id == id) {
                return s.count;
            }
        }
        return 0;
    }

    /**
     * Presses BACK at most six times, stopping as soon as state is 0, and fails the test if the
     * map was not reached.
     */
    static void toMap() throws InterruptedException {
        for (int i = 0; i < 6 && GameRenderer.state != 0; i++) {
            GameHarness.press(BACK);
        }
        assertEquals(0, GameRenderer.state);
    }

    @Test
    public void a_partyListCyclesGeneralsAndItsRowsFollowTheRegion() throws Exception {
        // Saved here and put back at the end so later tests see the flag as setup left it; false
        // first gives region 1 its plain rows.
        boolean advanced = menu.advanced;
        menu.advanced = false;
        GameHarness.press(BACK);
        assertEquals(2, GameRenderer.state);
        assertArrayEquals(new int[] {0, 3, 4, 5, 6}, GameRenderer.menuLayout);
        int[] seen = new int[4];
        // Four RIGHT presses read ids 0, 1, 2, 0: three generals, wrapping after the last; from 1,
        // LEFT twice goes to 0 and wraps back to 2.
        for (int i = 0; i < 4; i++) {
            seen[i] = GameRenderer.currentUnit.monsterId;
            GameHarness.press(RIGHT);
        }
        assertArrayEquals(new int[] {0, 1, 2, 0}, seen);
        GameHarness.pressAll(LEFT, LEFT);
        assertEquals(2, GameRenderer.currentUnit.monsterId);
        // UP from row 0 wraps to the last row, index 4 of the five.
        GameHarness.press(UP);
        assertEquals(4, GameRenderer.cursor);
        GameHarness.press(BACK);
        assertEquals(0, GameRenderer.state);
        // Region 0 sells: the shop row; `advanced` adds the craft row.
        GameHarness.press(UP);
        // Waits for the walker to stand on region 0 before the list opens, since its rows follow
        // the region.
        assertTrue(GameHarness.until(() -> menu.mapState.idle, 200));
        menu.advanced = true;
        GameHarness.press(BACK);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6}, GameRenderer.menuLayout);
        menu.advanced = false;
        toMap();
        GameHarness.press(BACK);
        assertArrayEquals(new int[] {0, 1, 3, 4, 5, 6}, GameRenderer.menuLayout);
        menu.advanced = advanced;
        toMap();
    }

    @Test
    public void b_equippingChangesTheStatsByTheBonusesAndBagsTheOldPiece() throws Exception {
        GameHarness.pressAll(BACK, FIRE, FIRE, FIRE);
        assertEquals(5, GameRenderer.state);
        assertArrayEquals(new int[] {-1, 38}, ids(GameRenderer.records));
        Item aron = GameRenderer.currentItem;
        int attack = aron.attack;
        // Row 1 is 38; equipping it raises attack by 38's bonus minus 37's, in the Item and in the
        // current unit alike, and swaps the two pieces in the bag.
        GameHarness.pressAll(DOWN, FIRE);
        assertEquals(38, aron.mainEquip);
        int gain = GameData.itemInfos[38].attack - GameData.itemInfos[37].attack;
        assertEquals(attack + gain, aron.attack);
        assertEquals(attack + gain, GameRenderer.currentUnit.attack);
        assertEquals(1, held(37));
        assertEquals(0, held(38));
        // The "nothing" row takes it off: bare stats, the sword back in the bag.
        GameHarness.pressAll(FIRE, FIRE);
        assertEquals(-1, aron.mainEquip);
        // The starting attack already held 37's bonus, so with nothing worn that bonus comes off.
        assertEquals(attack - GameData.itemInfos[37].attack, aron.attack);
        assertEquals(1, held(38));
        toMap();
    }

    @Test
    public void c_eachSlotListsOnlyTheKindThatFits() throws Exception {
        menu.addItem(61, 1, 1);
        menu.addItem(84, 1, 1);
        GameHarness.pressAll(BACK, FIRE, FIRE, FIRE);
        // The first slot now lists 37 and 38 but neither 61 nor 84, which fit other slots.
        assertArrayEquals(new int[] {-1, 37, 38}, ids(GameRenderer.records));
        GameHarness.pressAll(BACK, DOWN, FIRE);
        assertArrayEquals(new int[] {-1, 84}, ids(GameRenderer.records));
        // Back out to the party list, RIGHT to the next general (Item id 1), and into its first
        // slot.
        GameHarness.pressAll(BACK, BACK, BACK, RIGHT, FIRE, FIRE, FIRE);
        assertEquals(1, GameRenderer.currentItem.id);
        assertArrayEquals(new int[] {-1, 61}, ids(GameRenderer.records));
        GameHarness.pressAll(BACK, DOWN, FIRE);
        assertArrayEquals(new int[] {-1}, ids(GameRenderer.records));
        // A row of kind 11 lists the gear in the bag and passes over its materials.
        byte mode = GameRenderer.currentItem.mode;
        GameRenderer.currentItem.mode = 11;
        GameHarness.pressAll(BACK, UP, FIRE);
        GameRenderer.currentItem.mode = mode;
        assertArrayEquals(new int[] {-1, 166, 171}, ids(GameRenderer.records));
        toMap();
    }

    @Test
    public void d_extraGearMovesItsMaterialTeachesItsSkillAndOneOfAKind() throws Exception {
        menu.addItem(98, 1, 1);
        // The extra slot now lists 98 beside the town's 166 and 171; equipping 166 takes it and
        // material 1068 from the bag, while 1073 stays.
        GameHarness.pressAll(BACK, FIRE, DOWN, FIRE, FIRE);
        assertArrayEquals(new int[] {-1, 166, 171, 98}, ids(GameRenderer.records));
        GameHarness.pressAll(DOWN, FIRE);
        assertEquals(166, GameRenderer.currentItem.extraEquips[0]);
        assertEquals(0, held(166));
        assertEquals(0, held(1068));
        assertEquals(1, held(1073));
        // Slot 1: the other helm is of the same kind as the one worn; the charm teaches Fire (skill 3).
        GameHarness.pressAll(DOWN, FIRE);
        assertArrayEquals(new int[] {-1, 98}, ids(GameRenderer.records));
        GameHarness.pressAll(DOWN, FIRE);
        assertEquals(1, GameRenderer.currentUnit.targetCount);
        assertEquals(3, GameRenderer.currentUnit.targetIds[0]);
        // UP back to slot 0, then its nothing row: 166 and 1068 return to the bag.
        GameHarness.pressAll(UP, FIRE, FIRE);
        assertEquals(-1, GameRenderer.currentItem.extraEquips[0]);
        assertEquals(1, held(166));
        assertEquals(1, held(1068));
        toMap();
    }

    @Test
    public void e_bagListsWhatIsHeldTabByTabAndScrolls() throws Exception {
        GameHarness.pressAll(BACK, FIRE, DOWN, DOWN, FIRE);
        assertEquals(6, GameRenderer.state);
        int[][] tabs = new int[7][];
        for (int t = 0; t < 7; t++) {
            tabs[t] = ids(GameRenderer.records);
            GameHarness.press(RIGHT);
        }
        assertArrayEquals(new int[][] {{37, 38, 61}, {84}, {0}, {171, 166}, {}, {}, {}}, tabs);
        assertEquals(3, held(0));
        // Adds ids 1 to 11 once each beside id 0, so tab 2 holds 12 rows. Nine RIGHT presses since
        // tab 0 wrap round the seven tabs to 9 mod 7 = 2.
        for (int id = 1; id < 12; id++) {
            menu.addItem(id, 1, 1);
        }
        GameHarness.pressAll(RIGHT, RIGHT);
        assertEquals(2, GameRenderer.cursor);
        assertEquals(12, GameRenderer.records.size());
        // UP from row 0 wraps to row 11 and scrolls the page; DOWN from there wraps to row 0 and
        // resets pageOffset.
        GameHarness.press(UP);
        assertEquals(11, GameRenderer.itemCursor);
        assertTrue(GameRenderer.pageOffset > 0);
        GameHarness.press(DOWN);
        assertEquals(0, GameRenderer.itemCursor);
        assertEquals(0, GameRenderer.pageOffset);
        toMap();
    }

    @Test
    public void f_stacksStopAt99PerTypeAndGoAtZero() {
        // 95 then 10 of type 1 leave the first stack at 99, and type 2 opens its own stack; after
        // removing 98 one is left, and removing 5 more takes a stack out of the list, leaving the
        // type 2 stack last.
        menu.addItem(200, 1, 95);
        menu.addItem(200, 1, 10);
        menu.addItem(200, 2, 1);
        assertEquals(99, held(200));
        int stacks = GameRenderer.items.size();
        menu.removeItem(200, 1, 98);
        assertEquals(1, held(200));
        menu.removeItem(200, 1, 5);
        assertEquals(stacks - 1, GameRenderer.items.size());
        assertEquals(2, ((Slot) GameRenderer.items.lastElement()).type);
    }
}
