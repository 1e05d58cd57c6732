/*
 * Runs the game from boot to Exit. The intro shows first, and a fire tap leads through a loading
 * phase to the title menu. There, right taps move the cursor to entry 6 and fire chooses it. The
 * MIDlet stays registered until the key is released, and then the test polls for up to five
 * seconds for it to go.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start and the end of a run: the intro, the loading bar and the title menu, then Exit.
 */
public class StartAndExitTest {
    @Test
    public void introSkipsToTheTitleAndExitEndsTheMidlet() throws Exception {
        Game.boot();
        assertTrue("the intro shows first", Game.current() instanceof IntroScreen);
        Game.tap(Game.FIRE);
        boolean[] loadingShown = {false};
        Game.await("a key skips to the title menu", () -> {
            // The loading flag is ORed in on every poll, because it may be set only briefly on the
            // way to the title.
            loadingShown[0] |= (Boolean) Game.get(GameCanvas.class, null, "loading");
            return Game.current() instanceof GameplayScreen && GameCanvas.menuRows != null
                    && GameCanvas.transitionState == 0;
        }, 200);
        assertTrue("the loading bar showed on the way", loadingShown[0]);
        while (JobsTest.selected() != 6)
            Game.tap(Game.RIGHT);
        Game.tap(Game.FIRE);
        assertTrue("the MIDlet is still there while the screen is covered", MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        Game.release();
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet; i++)
            Thread.sleep(100);
        assertTrue(GameCanvas.finished);
        assertFalse("exit ends the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
