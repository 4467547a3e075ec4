/*
 * Starts one new game for the whole class and records the start tile before any test moves the
 * player. The tests share that session, so each one first places the player with initScroll and
 * then walks by holding keys for counted frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class NewGameTest extends GameDriver {
    static int startX;
    static int startY;

    @BeforeClass
    public static void play() {
        newGame();
        startX = tileX();
        startY = tileY();
    }

    @Test
    public void aNewGameLoadsTheFirstMapWithThePlayerOnItsTile() {
        assertEquals("/0.pak", game.currentPackName);
        assertEquals("/0.map", GameCanvas.currentMapName);
        assertEquals(3, startX);
        assertEquals(3, startY);
        int firewood = 0;
        // Counts kind 24 actors, the firewood the story expects ten of.
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            firewood += GameCanvas.actors[i].kind == 24 ? 1 : 0;
        }
        assertEquals(10, firewood);
    }

    @Test
    public void aStepOntoAWalkableTileMovesAndOntoAWallDoesNot() {
        // From tile 1,1, twenty frames of -1 leave the player blocked, so ten more frames must not
        // move it, while -2 raises both x and y.
        game.initScroll(1, 1);
        hold(-1, 20);
        int x = GameCanvas.player.x;
        int y = GameCanvas.player.y;
        hold(-1, 10);
        assertEquals(x, GameCanvas.player.x);
        assertEquals(y, GameCanvas.player.y);
        hold(-2, 10);
        assertTrue(GameCanvas.player.x > x);
        assertTrue(GameCanvas.player.y > y);
    }

    @Test
    public void theViewFollowsThePlayerAcrossTheMap() {
        game.initScroll(3, 3);
        // At tile 3,3 the view starts at baseY 0; sixty frames of -2 must scroll it in both axes.
        assertEquals(0, game.baseY);
        hold(-2, 60);
        assertNotEquals(0, game.baseY);
        assertTrue(game.baseX < 0);
    }

    @Test
    public void aNewGameAfterQuittingCountsItsFirstFirewoodAsOne() {
        game.initScroll(3, 3);
        hold(-2, 1);
        Actor wood = spawnHere(24);
        swing();
        assertTrue(wood.opened);
        // Row 3 of the pause menu quits; the next game must start its firewood count again, so the
        // first pickup reports 1.
        SaveTest.pauseMenu(3);
        newGame();
        game.initScroll(3, 3);
        hold(-2, 1);
        spawnHere(24);
        swing();
        assertEquals("已得到1个柴火", GameCanvas.player.statusMessage);
    }

    @Test
    public void aPortalRunsItsScript() {
        game.initScroll(18, 19);
        game.keyPressed(-2);
        // Stepping with -2 from tile 18,19 reaches the portal; the key is released only after its
        // caption (12) appears, then -5 lets its script move the player to column 3.
        waitFor("the portal's caption", () -> GameCanvas.mainState == 12);
        game.keyReleased(-2);
        press(-5);
        waitFor("the portal's move", () -> GameCanvas.scriptState == 5);
        assertEquals(3, tileX());
    }
}
