/*
 * Plays crafting through GameHarness key presses in test order: a_ starts a new game after the
 * town, opens the crafting row (state 12) from the party list and crafts one pair on the board
 * (13), and b_ goes on from the recipe book (16) where a_ stopped. Each pick on the board takes
 * one item out of the bag. Two picks that form a known pair lead to the result (14, then 15 when
 * confirmed), and backing out gives the held picks back. Known pairs are kept as rows {result,
 * material, material} in the menu's slotGrid[3].
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 12: the crafting row (12), the board (13), the result (14, 15) and the recipe book (16). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CraftTest {
    static final int DOWN = GameHarness.DOWN, OK = GameHarness.LEFT_SOFT, BACK = GameHarness.RIGHT_SOFT;

    /**
     * Returns the first slotGrid[3] row whose result is the given id, or null if none records it.
     */
    static int[] recipe(int result) {
        for (int[] row : GameHarness.menu().slotGrid[3]) {
            if (row[0] == result) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void a_craftingAPairMakesTheResultAndRecordsTheRecipe() throws Exception {
        GameHarness.newGameAfterTown();
        ShopTest.partyRow(2); // region 1: the crafting row shows
        GameHarness.press(OK);
        GameHarness.awaitState(12);
        GameHarness.press(OK);
        GameHarness.awaitState(13);
        // The board lists only the materials of the first tab; the two items given by
        // newGameAfterTown are both part 0.
        assertEquals(2, GameRenderer.records.size()); // 1068 and 1073: both part 0
        GameHarness.choose(1068, 1);
        assertEquals(0, GameHarness.bag(1068));
        GameHarness.choose(1073, 1);
        GameHarness.awaitState(14);
        assertEquals(100, GameHarness.menu().selectedCombo);
        GameHarness.press(OK);
        GameHarness.awaitState(15);
        // Crafting takes both picked items and also 166 and 171, the pair written into the recipe,
        // and gives result 100 and material 1002.
        for (int id : new int[] {1068, 1073, 166, 171}) {
            assertEquals(0, GameHarness.bag(id));
        }
        assertEquals(1, GameHarness.bag(100));
        assertEquals(1, GameHarness.bag(1002)); // its paired material
        assertArrayEquals(new int[] {100, 166, 171}, recipe(100));
        GameHarness.press(OK);
        GameHarness.awaitState(13);
        // After the result is confirmed the board opens again with no materials left to list.
        assertTrue(GameRenderer.records.isEmpty());
        GameHarness.press(BACK);
        GameHarness.awaitState(12);
        GameHarness.press(DOWN);
        GameHarness.press(OK);
        GameHarness.awaitState(16);
    }

    @Test
    public void b_picksTakeAndGiveBackAndOnlyKnownPairsCraft() throws Exception {
        GameHarness.press(BACK);
        GameHarness.awaitState(12);
        GameScreen menu = GameHarness.menu();
        // Two each of 1068 and 166 and one each of 1073 and 171, so each pair can be crafted
        // again.
        menu.addItem(1068, 1, 2);
        menu.addItem(166, 1, 2);
        menu.addItem(1073, 1, 1);
        menu.addItem(171, 1, 1);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(OK);
        GameHarness.awaitState(13);
        GameHarness.choose(1068, 1);
        GameHarness.choose(1068, 1);
        // The second pick of 1068 empties its stack but does not lead to a result, and
        // selectedCombo stays at -1.
        assertEquals("two of one material do not combine", 13, GameRenderer.state);
        assertEquals(-1, menu.selectedCombo);
        assertEquals(0, GameHarness.bag(1068));
        GameHarness.press(OK); // the empty stack again: a pick given back
        assertEquals(1, GameHarness.bag(1068));
        GameHarness.press(GameHarness.RIGHT); // a tab without materials, one pick held
        GameHarness.frames(3);
        assertFalse("the board was painted", GameRenderer.needsRedraw);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(BACK); // backing out returns the unused pick
        GameHarness.awaitState(12);
        assertEquals(2, GameHarness.bag(1068));

        // materials[68] is allowed to pair with itself only inside the try, and the finally block
        // restores it so a failure does not leave the flag set for later code.
        GameData.materials[68].selfCombinable = 1;
        try {
            GameHarness.press(OK);
            GameHarness.awaitState(13);
            GameHarness.choose(1068, 1);
            GameHarness.press(OK); // the same stack twice
            GameHarness.awaitState(14);
            assertEquals(100, menu.selectedCombo);
        } finally {
            GameData.materials[68].selfCombinable = 0;
        }
        // Backing out of the result keeps both picks held: the bag still shows no 1068.
        GameHarness.press(BACK);
        GameHarness.awaitState(13);
        assertEquals(0, GameHarness.bag(1068));
        GameHarness.press(OK); // both picks made: the picked one again is given back
        GameHarness.choose(1073, 1);
        GameHarness.awaitState(14);
        GameHarness.press(OK);
        GameHarness.awaitState(15);
        // Of the two picks of 1068, one was given back and only one was used up by the craft; 1073
        // was spent and a second 100 was made.
        assertEquals("one of each taken, not two", 1, GameHarness.bag(1068));
        assertEquals(1, GameHarness.bag(166));
        assertEquals(0, GameHarness.bag(1073));
        assertEquals(2, GameHarness.bag(100));
    }
}
