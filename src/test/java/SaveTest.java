/*
 * Saves, changes and reloads one game through the pause menu, checking the ROLE record store and
 * the restored player. pauseMenu opens the menu with -7 from play, steps row times with -2 and
 * confirms. The class starts a single new game, and with name ordering the refusal test runs on it
 * while no record exists yet, before the successful save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the refused save runs first, while no save exists
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameDriver {
    @BeforeClass
    public static void play() {
        newGame();
    }

    static void pauseMenu(int row) {
        press(-7);
        // State 11 is the pause menu, so a call made outside play fails here rather than pressing
        // into another screen.
        assertEquals(11, GameCanvas.mainState);
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
    }

    static int roleRecords() throws Exception {
        // Created if absent, so the count reads 0 before any save instead of failing.
        RecordStore store = RecordStore.openRecordStore("ROLE", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    @Test
    public void aRefusedSaveWritesNothing() throws Exception {
        // Row 2 saves; at the start of the game it gives caption state 12 with the refusal and
        // writes no record.
        pauseMenu(2);
        assertEquals(12, GameCanvas.mainState);
        assertEquals("此处不可保存。", game.captionLines[0]);
        assertEquals(0, roleRecords());
        press(-5);
        waitFor("play", () -> GameCanvas.mainState == 6);
    }

    @Test
    public void aSavedGameContinuesWhereItWasSaved() throws Exception {
        // past the first lessons, saving is allowed
        game.currentSection = 2;
        // Walking off and poking slot 0 and attack make the saved values differ from a new game's,
        // so a restore is detectable.
        hold(-2, 12);
        GameCanvas.inventorySlots[0] = 3;
        GameCanvas.player.attack = 33;
        game.tryLevelUp(GameCanvas.player.level);
        // Keeps the pre-save player so its stats can be compared after the load.
        Actor saved = GameCanvas.player;
        int x = tileX();
        int y = tileY();
        pauseMenu(2);
        waitFor("the save", () -> GameCanvas.mainState == 6);
        assertEquals(1, roleRecords());

        // After saving, the player moves and loses the item, so only the load can bring both back;
        // row 3 then quits.
        hold(-1, 12);
        GameCanvas.inventorySlots[0] = 0;
        pauseMenu(3);
        toMainMenu();
        assertTrue(game.hasRecord);
        choose(1);
        // Continuing may show a dialog first or land straight in play, so either is accepted
        // before dialogs are read.
        waitFor("the saved map", () -> GameCanvas.mainState == 8 || GameCanvas.mainState == 6 && GameCanvas.scriptState == 5);
        while (GameCanvas.mainState == 8) {
            press(-5);
        }
        waitFor("play", () -> GameCanvas.mainState == 6 && GameCanvas.scriptState == 5);
        assertEquals("/0.pak", game.currentPackName);
        assertEquals(x, tileX());
        assertEquals(y, tileY());
        assertEquals(saved.attack, GameCanvas.player.attack);
        assertEquals(saved.maxHp, GameCanvas.player.maxHp);
        assertEquals(saved.maxMana, GameCanvas.player.maxMana);
        assertEquals(saved.expNeeded, GameCanvas.player.expNeeded);
        assertEquals(3, GameCanvas.inventorySlots[0]);
        assertEquals(2, game.currentSection);
    }
}
