import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Title entry 5 ends the MIDlet; alone in its class, since no game is left afterwards. */
public class ExitTest {
    @Test
    public void exitEntryEndsTheMidletAndItsThread() throws Exception {
        GameHarness.toTitle();
        GameHarness.press(GameHarness.UP, 2);
        assertEquals(5, GameRenderer.cursor);
        Thread game = GameHarness.canvas.gameThread;
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        game.join(2000);
        assertFalse(game.isAlive());
        assertNull(MIDletBridge.getMIDletContext(GameHarness.app));
        assertNotSame(GameHarness.app, MIDletBridge.getCurrentMIDlet());
    }
}
