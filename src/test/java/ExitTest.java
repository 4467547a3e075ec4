/*
 * Selects the main menu's last row, reached by stepping back from the first, and expects the game
 * loop's running flag to drop within five seconds.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest extends GameDriver {
    @Test
    public void exitEndsTheGameLoop() throws Exception {
        toMainMenu();
        press(-1);
        game.keyPressed(-5);
        long end = System.currentTimeMillis() + 5000;
        while (game.running && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(game.running);
    }
}
