import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GameAppBase in MicroEmulator without a window (record stores in memory) and plays keys into
 * the canvas the MIDlet built, as the phone's keypad would. One game per JVM: surefire forks per class.
 */
class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameAppBase app;
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless headless = new Headless();
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameAppBase")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            for (int i = 0; i < 100 && (app == null || app.canvas == null); i++) {
                Thread.sleep(50);
                app = (GameAppBase) MIDletBridge.getCurrentMIDlet();
            }
            canvas = app.canvas;
        }
        return canvas;
    }

    /** Waits n frames of the game thread. */
    static void frames(int n) throws InterruptedException {
        int end = canvas.frameCount + n;
        for (int i = 0; i < n * 20 && canvas.frameCount < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(3);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Runs frames until the condition holds; false when it did not within maxFrames. */
    static boolean until(Condition condition, int maxFrames) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.holds()) {
                return true;
            }
            frames(1);
        }
        return condition.holds();
    }

    /** From the logo through the loading screen and the sound prompt (sound off) to the title menu. */
    static void toTitle() throws Exception {
        start();
        if (!until(() -> canvas.currentScreen == canvas.hud && GameRenderer.state == 9, 400)) {
            throw new AssertionError("no sound prompt, state " + GameRenderer.state);
        }
        press(DOWN);
        press(LEFT_SOFT);
        until(() -> GameRenderer.state == 10, 200);
        press(FIRE);
        until(() -> GameRenderer.state == 3, 100);
    }

    /** Presses each key in turn. */
    static void pressAll(int... keys) throws InterruptedException {
        for (int key : keys) {
            press(key);
        }
    }

    /** The menu screen: world map, party list, towns and their dialogs. */
    static GameScreen menu() {
        return canvas.menu;
    }

    /** On the world map, no script loaded, the walker standing on a region. */
    static boolean onMap() {
        return canvas.currentScreen == menu() && GameRenderer.state == 0 && GameRenderer.argList == null
                && menu().mapState != null && menu().mapState.idle;
    }

    /** Runs frames until GameRenderer.state is state; fails when it is not within 300. */
    static void awaitState(int state) throws InterruptedException {
        if (!until(() -> GameRenderer.state == state, 300)) {
            throw new AssertionError("state " + state + " awaited, state " + GameRenderer.state);
        }
    }

    /** The count of item id in the bag, all its stacks together. */
    static int bag(int id) {
        int count = 0;
        for (Object slot : GameRenderer.items) {
            count += ((Slot) slot).id == id ? ((Slot) slot).count : 0;
        }
        return count;
    }

    /** In an item list (shop, crafting board): tab by tab, at most tabs of them, to the row holding id, then -6. */
    static void choose(int id, int tabs) throws InterruptedException {
        for (int tab = 0; tab < tabs; tab++) {
            for (int row = 0; row < GameRenderer.records.size(); row++) {
                if (((Slot) GameRenderer.records.elementAt(row)).id == id) {
                    int steps = row - GameRenderer.itemCursor;
                    press(steps < 0 ? UP : DOWN, Math.abs(steps));
                    press(LEFT_SOFT);
                    return;
                }
            }
            press(RIGHT);
        }
        throw new AssertionError("no row for " + id);
    }

    /** Title entry 0, new game: the world map, the walker on region 1. */
    static void newGame() throws Exception {
        toTitle();
        press(UP);
        press(LEFT_SOFT);
        if (!until(GameHarness::onMap, 300)) {
            throw new AssertionError("world map, state " + GameRenderer.state);
        }
    }

    /** New game, then region 1's town (500 gold, Sword 2, 3 Herbs, materials 1068 + 1073), back on the map. */
    static void newGameAfterTown() throws Exception {
        newGame();
        press(LEFT_SOFT, 2);
        awaitState(-3);
        press(LEFT_SOFT);
        awaitState(-2);
        press(RIGHT_SOFT);
        awaitState(-4);
        press(RIGHT_SOFT, 2);
        if (!until(GameHarness::onMap, 300)) {
            throw new AssertionError("back on the map, state " + GameRenderer.state);
        }
    }

    /** In the party list: the cursor down, from its row, to the row of that action. */
    static void partyRow(int action) throws InterruptedException {
        int row = 0;
        while (GameRenderer.menuLayout[row] != action) {
            row++;
        }
        press(DOWN, (row - GameRenderer.cursor + GameRenderer.menuLayout.length) % GameRenderer.menuLayout.length);
    }

    /** In the party list before a battle: its last row, War, then the battle screen. */
    static void war() throws InterruptedException {
        press(UP);
        press(LEFT_SOFT);
        if (!until(() -> canvas.currentScreen == canvas.world, 300)) {
            throw new AssertionError("battle");
        }
    }

    /** The count of battle units of that monster id. */
    static int monsters(int monsterId) {
        int count = 0;
        for (Object unit : BattleScreen.allUnits) {
            count += ((Monster) unit).monsterId == monsterId ? 1 : 0;
        }
        return count;
    }

    /** GameRenderer's music player (private there), null while none plays. */
    static Player player() throws Exception {
        java.lang.reflect.Field field = GameRenderer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(null);
    }
}
