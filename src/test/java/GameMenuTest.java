/*
 * Walks the main panel's pages from a fresh game, checking each page's effect on the player and
 * its refusals. page waits for the panel to rest, steps the selection with -2, confirms with -5
 * and waits until the page's state is reached and the panel has slid closed; -7 leaves a page.
 * Equipment, items and skill points are poked into the static tables first so each case starts
 * from a known bag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest extends GameDriver {
    // Opens the page of a main panel entry and waits until it has slid in
    static void page(int entry, int state) {
        // mainPanel.state 0 is taken as the panel at rest; selecting earlier could press keys into
        // its slide.
        waitFor("the main panel", () -> GameCanvas.mainState == 15 && game.mainPanel.state == 0);
        while (game.mainPanel.selection != entry) {
            press(-2);
        }
        press(-5);
        waitFor("page " + state, () -> GameCanvas.mainState == state && game.mainPanel.closed);
        // Twenty extra frames let the page finish appearing before keys reach it.
        frames(20);
    }

    @Test
    public void theMenuOpensItsPagesAndEquipsUsesAndLearns() {
        newGame();
        Actor player = GameCanvas.player;
        // -6 opens the main panel from play; page 0 (state 16) is opened and closed only to show
        // it works.
        press(-6);
        page(0, 16);
        press(-7);

        // equipment: put a weapon on and take it off; one above the level is refused
        game.addEquipment((byte) 4);
        game.addEquipment((byte) 8);
        int attack = player.attack;
        page(1, 17);
        // Four steps reach the entry that -5 opens into state 18, the confirm step for wearing it.
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(-5);
        assertEquals(18, GameCanvas.mainState);
        press(-5);
        waitFor("the equipment page", () -> GameCanvas.mainState == 17);
        assertEquals(4, GameCanvas.wornItems[1]);
        // Item 4 adds itemData[3][2], so item ids read their row one below the id.
        assertEquals(attack + GameCanvas.itemData[3][2], player.attack);
        // -4 moves to item 8, which two -5 presses turn into the refusal state 30; -5 then returns
        // to the page unchanged.
        press(-4);
        press(-5);
        press(-5);
        waitFor("the refusal", () -> GameCanvas.mainState == 30);
        press(-5);
        assertEquals(17, GameCanvas.mainState);
        // Three -1 steps bring the cursor back to the worn weapon, and two -5 presses take it off,
        // restoring attack.
        press(-1);
        press(-1);
        press(-1);
        press(-5);
        press(-5);
        waitFor("the equipment page", () -> GameCanvas.mainState == 17);
        assertEquals(0, GameCanvas.wornItems[1]);
        assertEquals(attack, player.attack);
        press(-7);

        // a special weapon swapped straight for an ordinary one leaves no weapon type behind
        GameCanvas.equipBag = new byte[36];
        game.addEquipment((byte) 6);
        game.addEquipment((byte) 4);
        player.level = 10;
        page(1, 17);
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(-5);
        press(-5);
        waitFor("the equipment page", () -> GameCanvas.mainState == 17);
        // Item 6 sets weaponType 1; swapping directly to item 4 must reset it to 0, not leave the
        // special type.
        assertEquals(1, player.weaponType);
        press(-4);
        press(-5);
        press(-5);
        waitFor("the equipment page", () -> GameCanvas.mainState == 17);
        assertEquals(4, GameCanvas.wornItems[1]);
        assertEquals(0, player.weaponType);
        press(-7);

        // items: use the first one of the grid
        GameCanvas.inventorySlots[0] = 1;
        player.hp = 10;
        page(2, 20);
        press(-5);
        assertEquals(21, GameCanvas.mainState);
        press(-5);
        waitFor("the items page", () -> GameCanvas.mainState == 20);
        assertEquals(10 + GameCanvas.effectData[0][1], player.hp);
        assertEquals(0, GameCanvas.inventorySlots[0]);
        press(-7);

        // skills: refused without points, learned with them
        game.skillPoints = 0;
        page(3, 23);
        press(-5);
        assertEquals(19, GameCanvas.mainState);
        press(-5);
        waitFor("the refusal", () -> GameCanvas.mainState == 34);
        press(-5);
        assertEquals(23, GameCanvas.mainState);
        game.skillPoints = 5;
        press(-5);
        press(-5);
        waitFor("the skills page", () -> GameCanvas.mainState == 23);
        assertEquals(1, game.skillLevels[0]);
        // Level 1 of skill 0 costs levelTable[0][3]; with a cost of 2, the 5 points set above
        // would drop to 3.
        assertEquals(5 - GameCanvas.levelTable[0][3], game.skillPoints);
        press(-7);

        // the task, then back to play
        page(4, 24);
        // The task page fills dialogLines with the current task's text.
        assertTrue(GameCanvas.dialogLines[0].startsWith("训练任务一"));
        press(-7);
        // -7 from a page returns to the resting panel, and -7 there returns to play.
        waitFor("the main panel", () -> GameCanvas.mainState == 15 && game.mainPanel.state == 0);
        press(-7);
        waitFor("play", () -> GameCanvas.mainState == 6);
    }
}
