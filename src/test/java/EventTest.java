import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 9: region 1's event script and its dialogs, skipping, and the runner's commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    /** On the map at region 1, -6 -6: the loader opens the town of script 0, which fades its title in (-3). */
    static void enterTown() throws Exception {
        GameHarness.start();
        if (!GameHarness.onMap()) {
            GameHarness.newGame();
        }
        assertEquals(1, Walker.selectedRegion);
        GameHarness.press(GameHarness.LEFT_SOFT, 2);
        GameHarness.awaitState(-3);
        assertEquals(10, GameRenderer.mapId);
    }

    static Event command(int id, int... params) {
        Event command = new Event();
        command.id = (short) id;
        command.params = params;
        return command;
    }

    /** Runs a script from the map as the menu screen would run a loaded one (state -1). */
    static void run(Event... script) {
        GameRenderer.argList = script;
        GameRenderer.scriptPc = 0;
        GameRenderer.scriptFinished = false;
        GameHarness.menu().changeState((byte) -1);
    }

    @Test
    public void a_townEventPagesThroughItsDialogsGivesTheGiftsAndReturnsToTheMap() throws Exception {
        enterTown();
        int money = Monster.money, herbs = GameHarness.bag(0);
        GameHarness.press(GameHarness.FIRE); // the title fades out, a pause, then the talk
        GameHarness.awaitState(-2);
        GameScreen menu = GameHarness.menu();
        assertNotNull("Elder's portrait", menu.headImage);
        assertEquals(102, menu.headEntry.monsterId);
        assertEquals(2, menu.bannerIndex); // nameTables[1][2] "Elder"
        boolean aron = false;
        for (int i = 0; i < 20 && GameRenderer.state == -2; i++) {
            // Aron (general 0) is not in the town: his name plate without a portrait
            aron |= menu.bannerSide == 0 && menu.bannerIndex == 0 && menu.headImage == null;
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue(aron);
        GameHarness.awaitState(-4);
        assertEquals(2, GameRenderer.dialogState.pageText.length);
        assertEquals(money + 500, Monster.money);
        assertEquals(1, GameHarness.bag(38));
        assertEquals(herbs + 3, GameHarness.bag(0));
        for (int id : new int[] {1068, 1073, 166, 171}) { // the materials and their base items
            assertEquals(1, GameHarness.bag(id));
        }
        GameHarness.press(GameHarness.FIRE, 2);
        assertTrue("back on the map", GameHarness.until(GameHarness::onMap, 300));
        assertNull(GameRenderer.dialogState.pageText);
    }

    @Test
    public void b_rightSoftSkipsTheRestOfTheTalk() throws Exception {
        enterTown();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(-2);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // the four pages are gone at once; the script goes on with the gifts and their window
        GameHarness.awaitState(-4);
        assertNull(GameHarness.menu().headImage);
        assertEquals(2, GameHarness.bag(38));
        GameHarness.press(GameHarness.RIGHT_SOFT, 2);
        assertTrue(GameHarness.until(GameHarness::onMap, 300));
    }

    @Test
    public void c_giftsPauseSceneAndEndWithReturn() throws Exception {
        if (!GameHarness.onMap()) {
            enterTown();
            GameHarness.press(GameHarness.RIGHT_SOFT, 5);
            assertTrue(GameHarness.until(GameHarness::onMap, 300));
        }
        int money = Monster.money, material = GameHarness.bag(1002), base = GameHarness.bag(100);
        GameRenderer.targetSlot = 1;
        run(command(18, 0, 0, 0, 250), command(18, 0, 1, 1002, 2), command(17, 0, 200),
                command(14, 0, 10, 10, 0, 0, 3), command(21, 1));
        GameHarness.awaitState(-11);
        assertEquals(money + 250, Monster.money);
        assertEquals(material + 2, GameHarness.bag(1002)); // material 1002 as type 1 and its base item 100
        assertEquals(base + 2, GameHarness.bag(100));
        GameHarness.frames(5);
        assertEquals("a pause of 200 frames", -11, GameRenderer.state);
        GameHarness.press(GameHarness.FIRE); // a key ends it
        assertTrue(GameHarness.until(() -> GameRenderer.mapId == 10, 20));
        assertEquals(10, GameRenderer.eventId);
        assertEquals(3, GameRenderer.selectedStage);
        assertTrue("21 {1}: back to the map", GameHarness.until(GameHarness::onMap, 300));
        assertEquals(-1, GameRenderer.targetSlot);
    }

    @Test
    public void d_battleCommandThenEndWithoutReturnLeadsIntoThatBattle() throws Exception {
        assertTrue(GameHarness.onMap());
        run(command(24, 0, 1), command(21, 0));
        // the party list before mission 1's battle, then War
        assertTrue(GameHarness.until(() -> GameRenderer.state == 2 && GameRenderer.argList == null, 300));
        assertEquals(1, GameRenderer.targetSlot);
        assertEquals(1, GameRenderer.currentMission);
        GameHarness.war();
        assertEquals(2, GameHarness.monsters(101)); // Ogres
    }
}
