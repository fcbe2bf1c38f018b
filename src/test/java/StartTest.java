import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoLoadingSoundPromptSplashThenTitle() throws Exception {
        GameHarness.toTitle();
        assertSame(GameHarness.canvas.hud, GameHarness.canvas.currentScreen);
        assertEquals(3, GameRenderer.state);
        assertFalse(GameRenderer.soundEnabled);
    }
}
