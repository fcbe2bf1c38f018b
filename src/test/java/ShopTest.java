/*
 * Drives the shop of region 0 by key presses through GameHarness and checks money, bag counts and
 * the quantity counter after each purchase or sale. The tests run in name order and share the
 * game's static state. Test a starts a new game and reaches the buy list (state 8), b continues in
 * that list, and c backs out to the shop menu (state 7) to sell. Each deal goes through the count
 * screen (10) and the result screen (11) before the list returns.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 11: the shop of region 0 (party list row 1): buy (8), sell (9), the count (10) and its rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, OK = GameHarness.LEFT_SOFT, BACK = GameHarness.RIGHT_SOFT;

    /** From the map: the party list (2), cursor on the row of the action. */
    static void partyRow(int action) throws Exception {
        // Waiting for state 2 before picking the row keeps the row choice from landing while the
        // map is still shown.
        GameHarness.press(BACK);
        GameHarness.awaitState(2);
        GameHarness.partyRow(action);
    }

    /**
     * Sends n presses straight to the canvas with no wait between them, then lets three frames
     * run; this pushes the counter past its cap, as 120 presses do to reach the 99 limit.
     */
    static void keys(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            GameHarness.canvas.keyPressed(key);
        }
        GameHarness.frames(3);
    }

    @Test
    public void a_buyTwoSwordsSpendsPriceTimesCount() throws Exception {
        GameHarness.newGameAfterTown();
        GameHarness.press(UP); // region 0, the shop town
        // The wait allows up to 300 of the harness's polls for the walk to region 0 to end on the
        // map.
        assertTrue(GameHarness.until(() -> Walker.selectedRegion == 0 && GameHarness.onMap(), 300));
        partyRow(1);
        // The first OK opens the shop menu (7) and the second opens the buy list (8).
        GameHarness.press(OK);
        GameHarness.awaitState(7);
        GameHarness.press(OK);
        GameHarness.awaitState(8);
        assertEquals(GameData.shopStock[0][0].length, GameRenderer.records.size());
        // Money and price are read first so the checks below are relative to them.
        int money = Monster.money, price = GameData.itemInfos[37].price;
        GameHarness.choose(37, 7); // Sword 1
        GameHarness.awaitState(10);
        // The counter starts at 0 and follows both keys: 0 + 2 = 2, then 1, then 2 again.
        GameHarness.press(DOWN, 2);
        GameHarness.press(UP);
        GameHarness.press(DOWN);
        assertEquals(2, GameScreen.quantity);
        GameHarness.press(OK);
        GameHarness.awaitState(11);
        assertEquals(money - 2 * price, Monster.money);
        assertEquals(2, GameHarness.bag(37));
        GameHarness.press(OK);
        GameHarness.awaitState(8);
        // Leaving the result screen resets the counter for the next item.
        assertEquals(0, GameScreen.quantity);
    }

    @Test
    public void b_unaffordableCannotBeBoughtAndTheCountStopsAtTheMoney() throws Exception {
        // A fixed amount of money makes the count limit below exact.
        Monster.money = 250;
        GameHarness.choose(57, 7); // Sword 21, over 250
        // Too dear an item opens no count screen, so the state stays on the list.
        assertEquals(8, GameRenderer.state);
        GameHarness.press(GameHarness.LEFT, 4); // tab 3: the materials
        GameHarness.choose(1068, 7);
        GameHarness.awaitState(10);
        keys(DOWN, 6);
        assertEquals("250 / 80: a material costs its base item's price", 3, GameScreen.quantity);
        GameHarness.press(OK);
        GameHarness.awaitState(11);
        assertEquals(250 - 3 * GameData.itemInfos[166].price, Monster.money);
        assertEquals(4, GameHarness.bag(1068)); // one from the town; each comes with its base item
        assertEquals(4, GameHarness.bag(166));
        GameHarness.press(OK);
        GameHarness.awaitState(8);
        // With this much money only the 99 cap bounds the count.
        Monster.money = 100000;
        GameHarness.choose(0, 7); // Herb
        keys(DOWN, 120);
        assertEquals(99, GameScreen.quantity);
        // Cancelling the count resets it and spends nothing.
        GameHarness.press(BACK);
        GameHarness.awaitState(8);
        assertEquals(0, GameScreen.quantity);
        assertEquals(100000, Monster.money);
    }

    @Test
    public void c_sellPaysAQuarterEachAndTheCountStopsAtTheStack() throws Exception {
        // BACK leaves the buy list for the shop menu, whose second row opens the sell list (9).
        GameHarness.press(BACK);
        GameHarness.awaitState(7);
        GameHarness.press(DOWN);
        GameHarness.press(OK);
        GameHarness.awaitState(9);
        int money = Monster.money, herb = GameData.itemInfos[0].price;
        GameHarness.choose(0, 7);
        GameHarness.awaitState(10);
        keys(DOWN, 5);
        assertEquals("the stack holds 3", 3, GameScreen.quantity);
        GameHarness.press(OK);
        GameHarness.awaitState(11);
        // A price of 10 gives 10 / 4 = 2 each, so 6 for three, not 7.
        assertEquals("integer quarter, then times the count", money + herb / 4 * 3, Monster.money);
        assertEquals(0, GameHarness.bag(0));
        GameHarness.press(OK);
        GameHarness.awaitState(9);
        money = Monster.money;
        GameHarness.choose(166, 7); // Helm 15: the base item of material 1068 goes with it
        // Two presses from 0 sell two of the four helms, and the material 1068 leaves with its
        // base item.
        GameHarness.press(DOWN, 2);
        GameHarness.press(OK);
        GameHarness.awaitState(11);
        assertEquals(money + GameData.itemInfos[166].price / 4 * 2, Monster.money);
        assertEquals(2, GameHarness.bag(166));
        assertEquals(2, GameHarness.bag(1068));
    }
}
