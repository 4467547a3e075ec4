/*
 * Plays the whole story in one test by forcing each outcome instead of fighting: defeat flags
 * actors dead, counters such as firewoodCount and eventTimer are set directly, and hp is set to
 * 100000 again after each map change. idle and readOn dismiss dialogs and captions until a named
 * script rests in play, and touch walks into an actor so its script runs. Each step waits on the
 * script the step before started, so the order of the blocks is the order of the story.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story from the first task to the ending, each trigger on the way. */
public class StoryTest extends GameDriver {
    // The fights (and the pickups) of the story, done: every actor of these kinds is gone
    static void defeat(int fromKind, int toKind) {
        // Inclusive on both ends, so 5 to 11 flags seven kinds; only the dead flag is set, and the
        // game's own frames act on it.
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i].kind >= fromKind && GameCanvas.actors[i].kind <= toKind) {
                GameCanvas.actors[i].dead = true;
            }
        }
    }

    // Reads dialogs and captions until the script rests in play
    static void readOn() {
        idle(game.currentScript);
    }

    // ... in the given script
    static void idle(String script) {
        // The condition presses -5 whenever a dialog (8) or caption (12) is up, so the waiting
        // loop reads text as it goes; all three checks are needed because play can resume under a
        // different script.
        waitFor(script, () -> {
            if (GameCanvas.mainState == 8 || GameCanvas.mainState == 12) {
                press(-5);
            }
            return script.equals(game.currentScript) && GameCanvas.mainState == 6 && GameCanvas.scriptState == 5;
        });
    }

    /**
     * Returns the first actor of the kind, or null while none is spawned yet.
     */
    static Actor find(int kind) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i].kind == kind) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    // Walks into the actor of a kind once it stands, so that its script runs
    static void touch(int kind, String script) {
        waitFor("the actor of kind " + kind, () -> find(kind) != null);
        Actor exit = find(kind);
        // Places the player one tile up and left of the actor's rounded tile; an actor at 100,60
        // gives 6,4, so 5,3, from which holding -2 walks into it.
        game.initScroll((exit.x + 8) / 16 - 1, (exit.y + 8) / 16 - 1);
        game.keyPressed(-2);
        // The key stays held until the script starts, then idle reads it to its end.
        waitFor(script, () -> script.equals(game.currentScript));
        game.keyReleased(-2);
        idle(script);
    }

    @Test
    public void theStoryRunsFromTheTrainingToTheEnding() {
        newGame();
        GameCanvas.player.hp = 100000;

        // ten firewood collected and gone: the second training
        int wood = 0;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i].kind == 24) {
                wood++;
            }
        }
        assertEquals(10, wood);
        defeat(24, 24);
        // Set to 10 to match the ten firewood flagged dead above.
        game.firewoodCount = 10;
        idle("/01.s");
        assertTrue(GameCanvas.taskTexts[game.currentSection].startsWith("训练任务二"));
        // the item is given, walking is locked and hinted
        waitFor("the item", () -> GameCanvas.inventorySlots[0] == 6);
        assertTrue(GameCanvas.player.statusMessage.startsWith("已得到"));
        hold(-2, 2);
        assertEquals("请使用物品", GameCanvas.player.statusMessage);
        // the item used: the fire spell is learned and hinted
        game.selectedItem = 5;
        // Key 35 uses the selected item, which grants the fire spell and moves the story to
        // section 2.
        press(35);
        waitFor("the spell's caption", () -> GameCanvas.mainState == 12);
        assertEquals(1, game.skillLevels[0]);
        assertEquals(2, game.currentSection);
        readOn();
        hold(-2, 2);
        assertEquals("请使用法术", GameCanvas.player.statusMessage);
        // the first spell ends the training
        game.selectedSpell = 0;
        // Key 42 casts the selected spell, which ends the training and loads the first boss map.
        press(42);
        idle("/1.s");
        assertEquals("/boss1.map", GameCanvas.currentMapName);
        assertEquals(1, game.getVariable("gs"));
        GameCanvas.player.hp = 100000;
        // the first boss's task, and no saving in its fight
        assertTrue(GameCanvas.taskTexts[game.currentSection].startsWith("任务三"));
        // Saving is refused on the boss map too; readOn dismisses the refusal caption and resumes
        // the script.
        SaveTest.pauseMenu(2);
        assertEquals("此处不可保存。", game.captionLines[0]);
        readOn();

        // the first cave cleared
        defeat(5, 11);
        idle("/31.s");
        assertEquals("/3.pak", game.currentPackName);
        // a room cleared opens its chest and exit
        defeat(5, 10);
        // Clearing the room spawns the chest (kind 19); the exit kind 17 is then touched to start
        // /36.s.
        waitFor("the chest", () -> find(19) != null);
        touch(17, "/36.s");
        defeat(5, 10);
        touch(16, "/boss2.s");
        assertEquals("/Boss2.map", GameCanvas.currentMapName);
        GameCanvas.player.hp = 100000;

        // the second boss
        defeat(12, 12);
        idle("/5.s");
        assertEquals("/boss3.map", GameCanvas.currentMapName);
        assertEquals(3, game.getVariable("gs"));
        GameCanvas.player.hp = 100000;

        // a random event now and then
        game.eventTimer = 1030;
        waitFor("an event", () -> GameCanvas.mainState == 12);
        readOn();

        // the kind-10 enemy falls: the ending story
        defeat(10, 10);
        // The ending story is started directly once kind 10 is flagged.
        game.playEndStory();
        waitFor("the ending", () -> GameCanvas.mainState == 12);
        assertTrue(game.captionLines[0].startsWith("打败了护洞的妖怪"));
        readOn();

        // the last boss: the final dialog, then the title
        defeat(13, 13);
        // With kind 13 flagged, the final dialog shows and, once read, the game returns to the
        // title (2).
        waitFor("the final dialog", () -> GameCanvas.mainState == 8);
        while (GameCanvas.mainState == 8) {
            press(-5);
        }
        waitFor("the title", () -> GameCanvas.mainState == 2);
    }
}
