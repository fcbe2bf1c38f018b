import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 12: the crafting row (12), the board (13), the result (14, 15) and the recipe book (16). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CraftTest {
    static final int DOWN = GameHarness.DOWN, OK = GameHarness.LEFT_SOFT, BACK = GameHarness.RIGHT_SOFT;

    static GameScreen menu() {
        return GameHarness.canvas.menu;
    }

    static int bag(int id) {
        return ShopTest.bag(id);
    }

    /** On the board's tab 0: the row of material id, then -6. */
    static void pick(int id) throws Exception {
        for (int row = 0; row < GameRenderer.records.size(); row++) {
            if (((Slot) GameRenderer.records.elementAt(row)).id == id) {
                int steps = row - GameRenderer.itemCursor;
                GameHarness.press(steps < 0 ? GameHarness.UP : DOWN, Math.abs(steps));
                GameHarness.press(OK);
                return;
            }
        }
        fail("no row for " + id);
    }

    static int[] recipe(int result) {
        for (int[] row : menu().slotGrid[3]) {
            if (row[0] == result) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void a_craftingAPairMakesTheResultAndRecordsTheRecipe() throws Exception {
        ShopTest.newGameAfterTown();
        ShopTest.partyRow(2); // region 1: the crafting row shows
        GameHarness.press(OK);
        ShopTest.awaitState(12);
        GameHarness.press(OK);
        ShopTest.awaitState(13);
        assertEquals(2, GameRenderer.records.size()); // 1068 and 1073: both part 0
        pick(1068);
        assertEquals(0, bag(1068));
        pick(1073);
        ShopTest.awaitState(14);
        assertEquals(100, menu().selectedCombo);
        GameHarness.press(OK);
        ShopTest.awaitState(15);
        for (int id : new int[] {1068, 1073, 166, 171}) {
            assertEquals(0, bag(id));
        }
        assertEquals(1, bag(100));
        assertEquals(1, bag(1002)); // its paired material
        assertArrayEquals(new int[] {100, 166, 171}, recipe(100));
        GameHarness.press(OK);
        ShopTest.awaitState(13);
        assertTrue(GameRenderer.records.isEmpty());
        GameHarness.press(BACK);
        ShopTest.awaitState(12);
        GameHarness.press(DOWN);
        GameHarness.press(OK);
        ShopTest.awaitState(16);
    }

    @Test
    public void b_picksTakeAndGiveBackAndOnlyKnownPairsCraft() throws Exception {
        GameHarness.press(BACK);
        ShopTest.awaitState(12);
        GameScreen menu = menu();
        menu.addItem(1068, 1, 2);
        menu.addItem(166, 1, 2);
        menu.addItem(1073, 1, 1);
        menu.addItem(171, 1, 1);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(OK);
        ShopTest.awaitState(13);
        pick(1068);
        pick(1068);
        assertEquals("two of one material do not combine", 13, GameRenderer.state);
        assertEquals(-1, menu.selectedCombo);
        assertEquals(0, bag(1068));
        GameHarness.press(OK); // the empty stack again: a pick given back
        assertEquals(1, bag(1068));
        GameHarness.press(GameHarness.RIGHT); // a tab without materials, one pick held
        GameHarness.frames(3);
        assertFalse("the board was painted", GameRenderer.needsRedraw);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(BACK); // backing out returns the unused pick
        ShopTest.awaitState(12);
        assertEquals(2, bag(1068));

        GameData.materials[68].selfCombinable = 1;
        try {
            GameHarness.press(OK);
            ShopTest.awaitState(13);
            pick(1068);
            GameHarness.press(OK); // the same stack twice
            ShopTest.awaitState(14);
            assertEquals(100, menu.selectedCombo);
        } finally {
            GameData.materials[68].selfCombinable = 0;
        }
        GameHarness.press(BACK);
        ShopTest.awaitState(13);
        assertEquals(0, bag(1068));
        GameHarness.press(OK); // both picks made: the picked one again is given back
        pick(1073);
        ShopTest.awaitState(14);
        GameHarness.press(OK);
        ShopTest.awaitState(15);
        assertEquals("one of each taken, not two", 1, bag(1068));
        assertEquals(1, bag(166));
        assertEquals(0, bag(1073));
        assertEquals(2, bag(100));
    }
}
