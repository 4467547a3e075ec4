/*
 * Reaches the main menu and checks it opens on row 0 with no save record, that -2 steps the cursor
 * forward and that -1 steps back, wrapping from row 0 to 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void startsThroughTheIntroAndTitleToTheMainMenu() {
        toMainMenu();
        assertEquals(0, game.menuCursor);
        assertFalse(game.hasRecord);
        press(-2);
        assertEquals(1, game.menuCursor);
        press(-1);
        press(-1);
        assertEquals(5, game.menuCursor);
    }
}
