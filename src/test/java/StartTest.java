import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, title menu, sound and pause (issue 7), in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE,
            OK = GameHarness.LEFT_SOFT, BACK = GameHarness.RIGHT_SOFT;
    static GameCanvas c;

    static void press(int... keys) throws InterruptedException {
        for (int k : keys) {
            GameHarness.press(k);
        }
    }

    static Player player() throws Exception {
        Field f = GameRenderer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    /** Stops the game thread so the test can paint a frame of its own. */
    static void stopThread() throws InterruptedException {
        Thread t = c.gameThread;
        c.pause();
        t.join(1000);
    }

    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void a_logoLoadingSoundPromptSplashThenTitle() throws Exception {
        c = GameHarness.start();
        assertTrue(GameHarness.until(() -> GameRenderer.state == -101, 50));
        int logoStart = c.frameCount;
        assertTrue(GameHarness.until(() -> GameRenderer.state != -101, 200));
        int logoFrames = c.frameCount - logoStart;
        assertTrue("logo frames " + logoFrames, logoFrames > 60 && logoFrames <= 90);
        // the loading screen, then the sound prompt
        assertSame(c.titleScreen, c.currentScreen);
        assertEquals(2, GameRenderer.state);
        assertTrue(GameHarness.until(() -> c.currentScreen == c.hud && GameRenderer.state == 9, 200));
        assertEquals(0, GameRenderer.cursor);
        press(DOWN);
        assertEquals(1, GameRenderer.cursor);
        press(UP, DOWN, OK);
        assertFalse(GameRenderer.soundEnabled);
        assertTrue(GameHarness.until(() -> c.currentScreen == c.hud && GameRenderer.state == 10, 200));
        press(RIGHT);
        assertEquals(3, GameRenderer.state);
        assertEquals(1, GameRenderer.cursor);
    }

    @Test
    public void b_titleMenuWrapsAndOpensEachEntry() throws Exception {
        press(UP, UP);
        assertEquals(5, GameRenderer.cursor);
        press(DOWN);
        assertEquals(0, GameRenderer.cursor);
        press(DOWN, FIRE);
        assertEquals(-80, GameRenderer.state);
        press(BACK);
        assertEquals(3, GameRenderer.state);
        assertEquals("back from the load screen on its own entry", 1, GameRenderer.cursor);
        press(DOWN, FIRE);
        assertEquals(7, GameRenderer.state);
        press(BACK);
        assertEquals(3, GameRenderer.state);
        assertEquals(2, GameRenderer.cursor);
        press(DOWN, FIRE);
        assertEquals(12, GameRenderer.state);
        press(FIRE);
        assertEquals(3, GameRenderer.state);
        press(DOWN, FIRE);
        assertEquals(6, GameRenderer.state);
        press(BACK);
        assertEquals(3, GameRenderer.state);
        assertEquals(4, GameRenderer.cursor);
        assertSame(c.hud, c.currentScreen);
    }

    @Test
    public void c_soundOnPlaysTheTitleMusicOffPlaysNothing() throws Exception {
        press(UP, UP, FIRE);
        assertEquals(7, GameRenderer.state);
        assertEquals(0, GameRenderer.cursor);
        press(FIRE);
        assertTrue(GameRenderer.soundEnabled);
        // no audio device here: the MIDI player is made and started, and the game goes on
        assertEquals("audio/midi", player().getContentType());
        assertEquals(Player.STARTED, player().getState());
        assertEquals(0, GameRenderer.nextScene);
        int frame = c.frameCount;
        press(FIRE, DOWN, FIRE);
        assertTrue(c.frameCount > frame);
        assertFalse(GameRenderer.soundEnabled);
        assertNull(player());
        c.hud.playSound(0, -1);
        assertNull(player());
        assertEquals(3, GameRenderer.state);
    }

    @Test
    public void d_hiddenCanvasPausesKeysReachTheScreenOkResumesWithMusic() throws Exception {
        press(FIRE, FIRE);
        assertTrue(GameRenderer.soundEnabled);
        c.hideNotify();
        assertTrue(c.paused);
        assertNull("the music stops", player());
        stopThread();
        Image img = Image.createImage(240, 320);
        c.paint(img.getGraphics());
        assertEquals("the pause box", 0x4A609F, pixel(img, 5, 150));
        c.keyPressed(OK);
        assertFalse(c.paused);
        assertEquals(Player.STARTED, player().getState());
        c.paint(img.getGraphics());
        assertEquals("the title is drawn again over the box", pixel(GameRenderer.backgroundImage, 5, 150), pixel(img, 5, 150));
        c.start();
        c.hideNotify();
        press(DOWN);
        assertTrue(c.paused);
        assertEquals(3, GameRenderer.cursor);
        press(OK);
        assertFalse(c.paused);
        assertEquals("OK only resumed", 3, GameRenderer.state);
        int frame = c.frameCount;
        GameHarness.frames(3);
        assertTrue(c.frameCount > frame);
    }
}
