import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 11: the shop of region 0 (party list row 1): buy (8), sell (9), the count (10) and its rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, OK = GameHarness.LEFT_SOFT, BACK = GameHarness.RIGHT_SOFT;

    static GameScreen menu() {
        return GameHarness.canvas.menu;
    }

    static boolean onMap() {
        return GameHarness.canvas.currentScreen == menu() && GameRenderer.state == 0 && GameRenderer.argList == null
                && menu().mapState != null && menu().mapState.moving;
    }

    static int bag(int id) {
        int count = 0;
        for (Object slot : GameRenderer.items) {
            count += ((Slot) slot).id == id ? ((Slot) slot).count : 0;
        }
        return count;
    }

    static void awaitState(int state) throws Exception {
        assertTrue("state " + state, GameHarness.until(() -> GameRenderer.state == state, 300));
    }

    /** New game, then region 1's town (500 gold, Sword 2, 3 Herbs, materials 1068 + 1073), back on the map. */
    static void newGameAfterTown() throws Exception {
        GameHarness.toTitle();
        GameHarness.press(UP);
        GameHarness.press(OK);
        assertTrue(GameHarness.until(ShopTest::onMap, 300));
        GameHarness.press(OK, 2);
        awaitState(-3);
        GameHarness.press(OK);
        awaitState(-2);
        GameHarness.press(BACK);
        awaitState(-4);
        GameHarness.press(BACK, 2);
        assertTrue(GameHarness.until(ShopTest::onMap, 300));
    }

    /** From the map: the party list (2), cursor on the row of the action. */
    static void partyRow(int action) throws Exception {
        GameHarness.press(BACK);
        awaitState(2);
        int row = 0;
        while (GameRenderer.menuLayout[row] != action) {
            row++;
        }
        GameHarness.press(DOWN, row);
    }

    /** From the buy (8) or sell (9) list: tab by tab to the row holding id, then -6. */
    static void choose(int id) throws Exception {
        for (int tab = 0; tab < 7; tab++) {
            for (int row = 0; row < GameRenderer.records.size(); row++) {
                if (((Slot) GameRenderer.records.elementAt(row)).id == id) {
                    int steps = row - GameRenderer.itemCursor;
                    GameHarness.press(steps < 0 ? UP : DOWN, Math.abs(steps));
                    GameHarness.press(OK);
                    return;
                }
            }
            GameHarness.press(GameHarness.RIGHT);
        }
        fail("no row for " + id);
    }

    static void keys(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            GameHarness.canvas.keyPressed(key);
        }
        GameHarness.frames(3);
    }

    @Test
    public void a_buyTwoSwordsSpendsPriceTimesCount() throws Exception {
        newGameAfterTown();
        GameHarness.press(UP); // region 0, the shop town
        assertTrue(GameHarness.until(() -> Walker.selectedRegion == 0 && onMap(), 300));
        partyRow(1);
        GameHarness.press(OK);
        awaitState(7);
        GameHarness.press(OK);
        awaitState(8);
        assertEquals(GameData.shopStock[0][0].length, GameRenderer.records.size());
        int money = Monster.statusCounter, price = GameData.itemInfos[37].price;
        choose(37); // Sword 1
        awaitState(10);
        GameHarness.press(DOWN, 2);
        GameHarness.press(UP);
        GameHarness.press(DOWN);
        assertEquals(2, GameScreen.quantity);
        GameHarness.press(OK);
        awaitState(11);
        assertEquals(money - 2 * price, Monster.statusCounter);
        assertEquals(2, bag(37));
        GameHarness.press(OK);
        awaitState(8);
        assertEquals(0, GameScreen.quantity);
    }

    @Test
    public void b_unaffordableCannotBeBoughtAndTheCountStopsAtTheMoney() throws Exception {
        Monster.statusCounter = 250;
        choose(57); // Sword 21, over 250
        assertEquals(8, GameRenderer.state);
        GameHarness.press(GameHarness.LEFT, 4); // tab 3: the materials
        choose(1068);
        awaitState(10);
        keys(DOWN, 6);
        assertEquals("250 / 80: a material costs its base item's price", 3, GameScreen.quantity);
        GameHarness.press(OK);
        awaitState(11);
        assertEquals(250 - 3 * GameData.itemInfos[166].price, Monster.statusCounter);
        assertEquals(4, bag(1068)); // one from the town; each comes with its base item
        assertEquals(4, bag(166));
        GameHarness.press(OK);
        awaitState(8);
        Monster.statusCounter = 100000;
        choose(0); // Herb
        keys(DOWN, 120);
        assertEquals(99, GameScreen.quantity);
        GameHarness.press(BACK);
        awaitState(8);
        assertEquals(0, GameScreen.quantity);
        assertEquals(100000, Monster.statusCounter);
    }

    @Test
    public void c_sellPaysAQuarterEachAndTheCountStopsAtTheStack() throws Exception {
        GameHarness.press(BACK);
        awaitState(7);
        GameHarness.press(DOWN);
        GameHarness.press(OK);
        awaitState(9);
        int money = Monster.statusCounter, herb = GameData.itemInfos[0].price;
        choose(0);
        awaitState(10);
        keys(DOWN, 5);
        assertEquals("the stack holds 3", 3, GameScreen.quantity);
        GameHarness.press(OK);
        awaitState(11);
        assertEquals("integer quarter, then times the count", money + herb / 4 * 3, Monster.statusCounter);
        assertEquals(0, bag(0));
        GameHarness.press(OK);
        awaitState(9);
        money = Monster.statusCounter;
        choose(166); // Helm 15: the base item of material 1068 goes with it
        GameHarness.press(DOWN, 2);
        GameHarness.press(OK);
        awaitState(11);
        assertEquals(money + GameData.itemInfos[166].price / 4 * 2, Monster.statusCounter);
        assertEquals(2, bag(166));
        assertEquals(2, bag(1068));
    }
}
