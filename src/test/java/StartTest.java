/*
 * Starts the game and checks what a player meets first: the logo, loading screen, sound prompt and
 * splash, then the title menu with its wrapping cursor, the screens it opens, the sound switch and
 * both kinds of pause. The tests run in name order and share the canvas that test a stores. Each
 * one begins where the one before left the static GameRenderer state. The pause tests stop the
 * game thread so that a frame painted into an image is the only paint, then check its pixels.
 */
import static org.junit.Assert.*;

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
    /**
     * Set by test a and used by every later test.
     */
    static GameCanvas c;

    /** Stops the game thread so the test can paint a frame of its own. */
    static void stopThread() throws InterruptedException {
        // The thread is read before pause so it can still be joined; join waits at most one
        // second.
        Thread t = c.gameThread;
        c.pause();
        t.join(1000);
    }

    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        // Reads one pixel through a one-element array; masking drops alpha so it compares with
        // 0xRRGGBB constants.
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void a_logoLoadingSoundPromptSplashThenTitle() throws Exception {
        c = GameHarness.start();
        assertTrue(GameHarness.until(() -> GameRenderer.state == -101, 50));
        // State -101 is the logo; the frames it stays up must number from 61 to 90.
        int logoStart = c.frameCount;
        assertTrue(GameHarness.until(() -> GameRenderer.state != -101, 200));
        int logoFrames = c.frameCount - logoStart;
        assertTrue("logo frames " + logoFrames, logoFrames > 60 && logoFrames <= 90);
        // the loading screen, then the sound prompt
        assertSame(c.titleScreen, c.currentScreen);
        assertEquals(2, GameRenderer.state);
        // The sound prompt (state 9) opens on the hud with the cursor on its first entry.
        assertTrue(GameHarness.until(() -> c.currentScreen == c.hud && GameRenderer.state == 9, 200));
        assertEquals(0, GameRenderer.cursor);
        GameHarness.press(DOWN);
        assertEquals(1, GameRenderer.cursor);
        // UP, DOWN and OK leave the cursor on entry 1, which turns sound off.
        GameHarness.pressAll(UP, DOWN, OK);
        assertFalse(GameRenderer.soundEnabled);
        assertTrue(GameHarness.until(() -> c.currentScreen == c.hud && GameRenderer.state == 10, 200));
        // RIGHT leaves the splash (state 10) for the title menu (3) on entry 1.
        GameHarness.press(RIGHT);
        assertEquals(3, GameRenderer.state);
        assertEquals(1, GameRenderer.cursor);
    }

    @Test
    public void b_titleMenuWrapsAndOpensEachEntry() throws Exception {
        // From entry 1, UP twice wraps 1 to 0 to 5, and DOWN from 5 wraps back to 0, so the menu
        // has six entries.
        GameHarness.pressAll(UP, UP);
        assertEquals(5, GameRenderer.cursor);
        GameHarness.press(DOWN);
        assertEquals(0, GameRenderer.cursor);
        GameHarness.pressAll(DOWN, FIRE);
        assertEquals(-80, GameRenderer.state);
        GameHarness.press(BACK);
        assertEquals(3, GameRenderer.state);
        assertEquals("back from the load screen on its own entry", 1, GameRenderer.cursor);
        // Each entry opens its screen, and BACK returns to the title on the entry it came from: 2
        // opens 7, 3 opens 12 (closed by FIRE), 4 opens 6.
        GameHarness.pressAll(DOWN, FIRE);
        assertEquals(7, GameRenderer.state);
        GameHarness.press(BACK);
        assertEquals(3, GameRenderer.state);
        assertEquals(2, GameRenderer.cursor);
        GameHarness.pressAll(DOWN, FIRE);
        assertEquals(12, GameRenderer.state);
        GameHarness.press(FIRE);
        assertEquals(3, GameRenderer.state);
        GameHarness.pressAll(DOWN, FIRE);
        assertEquals(6, GameRenderer.state);
        GameHarness.press(BACK);
        assertEquals(3, GameRenderer.state);
        assertEquals(4, GameRenderer.cursor);
        assertSame(c.hud, c.currentScreen);
    }

    @Test
    public void c_soundOnPlaysTheTitleMusicOffPlaysNothing() throws Exception {
        // From entry 4, UP twice reaches entry 2, whose screen (7) opens on entry 0, the one that
        // turns sound on.
        GameHarness.pressAll(UP, UP, FIRE);
        assertEquals(7, GameRenderer.state);
        assertEquals(0, GameRenderer.cursor);
        GameHarness.press(FIRE);
        assertTrue(GameRenderer.soundEnabled);
        // no audio device here: the MIDI player is made and started, and the game goes on
        assertEquals("audio/midi", GameHarness.player().getContentType());
        assertEquals(Player.STARTED, GameHarness.player().getState());
        // With sound on, the MIDI player is made and started and the scene stays at 0.
        assertEquals(0, GameRenderer.nextScene);
        int frame = c.frameCount;
        // The frame count rising shows the game runs while the switch turns sound off, after which
        // no player exists.
        GameHarness.pressAll(FIRE, DOWN, FIRE);
        assertTrue(c.frameCount > frame);
        assertFalse(GameRenderer.soundEnabled);
        assertNull(GameHarness.player());
        // With sound off, asking for music makes no player.
        c.hud.playSound(0, -1);
        assertNull(GameHarness.player());
        assertEquals(3, GameRenderer.state);
    }

    @Test
    public void d_hiddenCanvasPausesKeysReachTheScreenOkResumesWithMusic() throws Exception {
        // Entry 2 is opened again and sound turned on, so the pause can be seen stopping the
        // music.
        GameHarness.pressAll(FIRE, FIRE);
        assertTrue(GameRenderer.soundEnabled);
        c.hideNotify();
        assertTrue(c.paused);
        assertNull("the music stops", GameHarness.player());
        stopThread();
        // With the game thread stopped, this paint into a 240 by 320 image is the only one, so the
        // pixel at (5, 150) shows the pause box.
        Image img = Image.createImage(240, 320);
        c.paint(img.getGraphics());
        assertEquals("the pause box", 0x4A609F, pixel(img, 5, 150));
        c.keyPressed(OK);
        assertFalse(c.paused);
        assertEquals(Player.STARTED, GameHarness.player().getState());
        c.paint(img.getGraphics());
        // After OK resumes, the same pixel matches the title background again.
        assertEquals("the title is drawn again over the box", pixel(GameRenderer.backgroundImage, 5, 150), pixel(img, 5, 150));
        // The thread stopped above is started again before the second pause.
        c.start();
        c.hideNotify();
        // While paused, keys still reach the screen: DOWN moves the cursor from 2 to 3.
        GameHarness.press(DOWN);
        assertTrue(c.paused);
        assertEquals(3, GameRenderer.cursor);
        GameHarness.press(OK);
        assertFalse(c.paused);
        // OK only resumes, so entry 3 is not opened.
        assertEquals("OK only resumed", 3, GameRenderer.state);
        int frame = c.frameCount;
        GameHarness.frames(3);
        assertTrue(c.frameCount > frame);
    }

    @Test
    public void e_platformPauseStopsTheGameUntilItStartsAgain() throws Exception {
        Thread t = c.gameThread;
        // The platform pause ends the game thread; the frame count then holds still for 200 ms
        // until startApp runs the game again.
        GameHarness.app.pauseApp();
        t.join(1000);
        assertFalse(t.isAlive());
        int frame = c.frameCount;
        Thread.sleep(200);
        assertEquals(frame, c.frameCount);
        GameHarness.app.startApp();
        GameHarness.frames(3);
        assertTrue(c.frameCount > frame);
    }
}
