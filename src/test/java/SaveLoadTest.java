/*
 * Saves, loads and runs the system menu on one game, with the tests in name order and the
 * in-memory record store kept between them. Setup gives money, bag, a general and the camera
 * values that a new game lacks. a saves them to slot 1 by keys, b drives the saving screens with
 * direct update calls, c goes to the title, which resets the game, and d to f load the stored data
 * back through the title and the party list. g checks saveState against restoreState without the
 * record store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save, load and the system menu (issue 13); the memory record store lives as long as this JVM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /**
     * OK is the left soft key, BACK the right one.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE, OK = GameHarness.LEFT_SOFT,
            BACK = GameHarness.RIGHT_SOFT;
    static GameCanvas c;
    static GameScreen menu;
    /**
     * The first general's attack before setup adds 5, so the reset and the load can be told apart.
     */
    static int baseAttack;

    /** A new game, the walker moved up to region 0, then money, bag and a general changed as play would. */
    @BeforeClass
    public static void newGameInPartyList() throws Exception {
        GameHarness.newGame();
        c = GameHarness.canvas;
        menu = c.menu;
        GameHarness.press(UP);
        // UP walks toward region 0; until waits for the walker to arrive, then 30 frames pass
        // before anything is changed.
        assertTrue(GameHarness.until(() -> Walker.currentIndex == 0, 50));
        GameHarness.frames(30);
        // Values a new game lacks, so a load that restores them shows: 777 gold, an extra equip of
        // 99, the camera at 11, 22.
        Monster.money = 777;
        menu.addItem(38, 1, 2);
        menu.addItem(1068, 1, 3);
        Item general = (Item) GameRenderer.units.elementAt(0);
        baseAttack = general.attack;
        general.attack += 5;
        general.extraEquips[0] = 99;
        GameRenderer.cameraX = 11;
        GameRenderer.cameraY = 22;
        GameHarness.press(BACK);
        assertTrue(GameHarness.until(() -> GameRenderer.state == 2, 50));
    }

    /** Chooses the party-list row of that action. */
    static void row(int action) throws InterruptedException {
        GameHarness.partyRow(action);
        GameHarness.press(FIRE);
    }

    /**
     * Reads a stored record with DataInputStream: five bytes are skipped, and the next four,
     * big-endian, are the money. Record 3 holds the last game beside the slots.
     */
    static int storedMoney(int slot) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameRenderer.readRecord(slot)));
        in.skipBytes(5);
        return in.readInt();
    }

    @Test
    public void a_saveFromThePartyListInSlotOne() throws Exception {
        // Action 3 opens the slot list (-81) with slot 0 empty (-1); FIRE saves, passing -85 and
        // -86 before returning to -81, and the money lands in records 0 and 3.
        row(3);
        assertEquals(-81, GameRenderer.state);
        assertEquals(-1, GameRenderer.slotIds[0]);
        GameHarness.press(FIRE);
        assertEquals(-85, GameRenderer.state);
        assertTrue(GameHarness.until(() -> GameRenderer.state == -86, 60));
        assertEquals("slot 1 shows mission 0", 0, GameRenderer.slotIds[0]);
        assertEquals(777, storedMoney(0));
        assertEquals("and the last game", 777, storedMoney(3));
        assertTrue(GameHarness.until(() -> GameRenderer.state == -81, 60));
        GameHarness.press(BACK);
        assertEquals(2, GameRenderer.state);
    }

    @Test
    public void b_savingShows32FramesThenStoresThenSaved32Frames() throws Exception {
        // hideNotify pauses the canvas, so the update calls below are counted by hand; g shows
        // that a key clears the pause.
        c.hideNotify();
        Monster.money = 778;
        // With animCounter from 0, 31 updates keep -85 and the old 777; the 32nd stores 778 and
        // moves to -86, and 32 more return to -81.
        GameRenderer.animCounter = 0;
        menu.changeStateAt((byte) -85, 0, 0);
        for (int i = 0; i < 31; i++) {
            menu.update();
        }
        assertEquals(-85, GameRenderer.state);
        assertEquals(777, storedMoney(0));
        menu.update();
        assertEquals(-86, GameRenderer.state);
        assertEquals(778, storedMoney(0));
        for (int i = 0; i < 31; i++) {
            menu.update();
        }
        assertEquals(-86, GameRenderer.state);
        menu.update();
        assertEquals(-81, GameRenderer.state);
        // Back to the party list, state 2, where c starts.
        GameHarness.pressAll(OK, BACK);
        assertEquals(2, GameRenderer.state);
    }

    @Test
    public void c_systemMenuSoundHelpThenTitleResetsTheGame() throws Exception {
        row(5);
        assertEquals(-83, GameRenderer.state);
        // FIRE twice turns sound on and starts the music player; FIRE, DOWN, FIRE turns it off
        // again.
        GameHarness.pressAll(FIRE, FIRE);
        assertTrue(GameRenderer.soundEnabled);
        assertEquals(Player.STARTED, GameHarness.player().getState());
        GameHarness.pressAll(FIRE, DOWN, FIRE);
        assertFalse(GameRenderer.soundEnabled);
        assertNotEquals(Player.STARTED, GameHarness.player().getState());
        GameHarness.pressAll(DOWN, FIRE);
        assertEquals(-88, GameRenderer.state);
        // Two frames let the help list paint, which sets visibleRows.
        GameHarness.frames(2);
        assertEquals("topics listed by Hud.paintList", GameRenderer.spriteIds[16].length, GameRenderer.visibleRows);
        // Topic 1 opens as state -89; FIRE returns to the list, and BACK to the system menu with
        // the cursor still on help.
        GameHarness.pressAll(DOWN, FIRE);
        assertEquals(-89, GameRenderer.state);
        assertEquals(1, GameRenderer.itemCursor);
        GameHarness.press(FIRE);
        assertEquals(-88, GameRenderer.state);
        GameHarness.press(BACK);
        assertEquals(-83, GameRenderer.state);
        assertEquals(1, GameRenderer.cursor);
        // The next row goes to the title, which resets the game: three generals at base attack and
        // an empty bag.
        GameHarness.pressAll(DOWN, FIRE);
        assertTrue(GameHarness.until(() -> c.currentScreen == c.hud && GameRenderer.state == 3, 300));
        assertEquals(3, GameRenderer.units.size());
        assertEquals(baseAttack, ((Item) GameRenderer.units.elementAt(0)).attack);
        assertEquals(0, GameRenderer.items.size());
    }

    @Test
    public void d_loadingAnEmptySlotDoesNothing() throws Exception {
        // From the title, the load list (-82); slot 1 is empty, so choosing it leaves the title
        // screen and the list as they were.
        GameHarness.pressAll(FIRE, FIRE);
        assertEquals(-82, GameRenderer.state);
        GameHarness.press(DOWN);
        assertEquals(-1, GameRenderer.slotIds[1]);
        GameHarness.press(FIRE);
        GameHarness.frames(10);
        assertSame(c.hud, c.currentScreen);
        assertEquals(-82, GameRenderer.state);
        assertEquals(0, GameRenderer.items.size());
    }

    @Test
    public void e_loadFromTheTitleBringsBackTheStoredGame() throws Exception {
        // The camera is zeroed so the 11, 22 checked after loading can come only from slot 0,
        // which b left with 778 gold.
        GameRenderer.cameraX = GameRenderer.cameraY = 0;
        GameHarness.pressAll(UP, FIRE);
        assertTrue(GameHarness.until(() -> c.currentScreen == menu && GameRenderer.state == 2, 400));
        assertEquals(11, GameRenderer.cameraX);
        assertEquals(22, GameRenderer.cameraY);
        assertEquals(778, Monster.money);
        assertEquals(0, Walker.currentIndex);
        assertEquals(3, GameRenderer.units.size());
        Item general = (Item) GameRenderer.units.elementAt(0);
        assertEquals(baseAttack + 5, general.attack);
        assertEquals(99, general.extraEquips[0]);
        assertEquals(2, GameRenderer.items.size());
        Slot material = (Slot) GameRenderer.items.elementAt(1);
        assertEquals(1068, material.id);
        assertEquals(3, material.count);
    }

    @Test
    public void f_lastGameFromThePartyList() throws Exception {
        // Money is set to 5 so only a load brings 778 back; action 4 opens the last-game list.
        Monster.money = 5;
        row(4);
        assertEquals(-80, GameRenderer.state);
        GameHarness.pressAll(DOWN, FIRE);
        assertTrue(GameHarness.until(() -> c.currentScreen == menu && GameRenderer.state == 2 && Monster.money == 778, 400));
    }

    @Test
    public void g_saveFormatRoundTripAndEmptyDataKeepsTheGame() throws Exception {
        // Paused again; the fields below take values that saveState must carry.
        c.hideNotify();
        GameRenderer.cameraX = 11;
        GameRenderer.cameraY = 22;
        GameRenderer.targetX = 3;
        GameRenderer.targetY = 4;
        GameRenderer.actionState = 2;
        Walker.selectedRegion = 6;
        Item general = (Item) GameRenderer.units.elementAt(2);
        general.usable = false;
        general.maxHp = 321;
        general.element = 7;
        general.experience = 55;
        byte[] data = menu.saveState();
        // Zeroed so the asserts below pass only if restoreState puts the saved values back; the
        // camera comes back in cameraSavedX and cameraSavedY.
        GameRenderer.targetX = GameRenderer.targetY = GameRenderer.actionState = Walker.selectedRegion = 0;
        Monster.money = 1;
        GameRenderer.items.removeAllElements();
        menu.restoreState(data, 2);
        assertEquals(11, GameRenderer.cameraSavedX);
        assertEquals(22, GameRenderer.cameraSavedY);
        assertEquals(3, GameRenderer.targetX);
        assertEquals(4, GameRenderer.targetY);
        assertEquals(2, GameRenderer.actionState);
        assertEquals(6, Walker.selectedRegion);
        assertEquals(778, Monster.money);
        assertEquals(2, GameRenderer.items.size());
        general = (Item) GameRenderer.units.elementAt(2);
        assertFalse(general.usable);
        assertEquals(321, general.maxHp);
        assertEquals(7, general.element);
        assertEquals(55, general.experience);
        // An empty array and null change nothing: the money and the three generals stay.
        menu.restoreState(new byte[0], 0);
        menu.restoreState(null, 0);
        assertEquals(778, Monster.money);
        assertEquals(3, GameRenderer.units.size());
        // A key clears the pause that hideNotify set.
        GameHarness.press(OK);
        assertFalse(c.paused);
    }
}
