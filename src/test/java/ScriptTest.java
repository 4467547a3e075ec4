/*
 * Runs the package's own scripts through triggerEvent on one shared new game and inspects
 * variables, actors and states they leave. run waits for scriptState 5, the rest state, so results
 * are read only after the script ends; the dialog test instead triggers directly, because its
 * script pauses for input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script language, on scripts of the test's own (test resources, package /0.pak). */
public class ScriptTest extends GameDriver {
    @BeforeClass
    public static void play() {
        newGame();
    }

    static void run(String script) {
        game.triggerEvent(script);
        waitFor(script + " to end", () -> GameCanvas.scriptState == 5);
    }

    @Test
    public void variablesArithmeticConditionsAndJumps() {
        run("/lang.s");
        // The expected values are fixed by what /lang.s assigns; running it again in the next test
        // sets them anew.
        assertEquals(1, game.getVariable("a"));
        assertEquals(1, game.getVariable("b"));
        assertEquals(7, game.getVariable("c"));
        assertEquals(-1, game.getVariable("d"));
        assertEquals(-1, game.getVariable("e"));
        assertEquals(4, game.getVariable("f"));
        assertEquals(-1, game.getVariable("g"));
    }

    @Test
    public void actorCommandsReachNamedActors() {
        run("/lang.s");
        Actor enemy = game.findEntityByName("e5");
        assertTrue(enemy.hidden);
        assertEquals(3, enemy.state);
        assertEquals(5, GameCanvas.player.facing);
        assertTrue(game.inputLocked);
        // The last actor slot holds the unit /lang.s spawned.
        Actor unit = GameCanvas.actors[game.actorCount - 1];
        assertEquals(1, unit.kind);
        assertFalse(unit.enabled);
        // on the named tile, facing the named way, at its own level
        assertEquals(4 * 16 - unit.width / 2, unit.x);
        assertEquals(4 * 16 - unit.height / 2, unit.y);
        assertEquals(7, unit.facing);
        assertEquals(1, unit.level);
    }

    @Test
    public void aDialogACaptionAndAScriptedMoveWaitForThePlayer() {
        run("/npc.s");
        Actor npc = game.findEntityByName("npc");
        int x = npc.x;
        // While the dialog shows, scriptState is 4, so the script waits on the player and run
        // would not return.
        game.triggerEvent("/talk.s");
        waitFor("the dialog", () -> GameCanvas.mainState == 8);
        assertEquals(4, GameCanvas.scriptState);
        while (GameCanvas.mainState == 8) {
            press(-5);
        }
        waitFor("the caption", () -> GameCanvas.mainState == 12);
        assertEquals("好", game.captionLines[0]);
        press(-5);
        // The move starts only after the caption is dismissed; the script ends after it, leaving
        // the npc further right and h set.
        waitFor("the move", () -> game.moving);
        waitFor("the end", () -> GameCanvas.scriptState == 5);
        assertTrue(npc.x > x);
        assertEquals(1, game.getVariable("h"));
    }
}
