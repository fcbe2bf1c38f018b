import java.util.ArrayList;
import java.util.Arrays;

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
}
