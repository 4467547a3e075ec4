/*
 * Drives the main menu's help, about and sound rows from the title and checks their effects,
 * including that the sound choice persists in the SND record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MainMenuTest extends GameDriver {
    @Test
    public void helpAndAboutShowTheirTextAndComeBack() {
        toMainMenu();
        // Help and about share text state 3; help leaves on -7, about on -5, both back to menu
        // state 4.
        choose(3);
        assertEquals(3, GameCanvas.mainState);
        assertTrue(String.join("", GameCanvas.dialogLines).contains("故事背景"));
        press(-7);
        assertEquals(4, GameCanvas.mainState);
        choose(4);
        assertEquals(3, GameCanvas.mainState);
        assertTrue(String.join("", GameCanvas.dialogLines).contains("客服电话"));
        press(-5);
        assertEquals(4, GameCanvas.mainState);
    }

    @Test
    public void soundIsSwitchedAndTheChoiceIsKept() throws Exception {
        toMainMenu();
        choose(2);
        assertEquals(0, GameCanvas.soundSetting);
        // Opened without create, so this fails unless selecting row 2 wrote record 1, whose first
        // byte mirrors the setting.
        RecordStore store = RecordStore.openRecordStore("SND", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        // Poking 1 and reloading must give 0 again, proving the value comes from the store, not
        // memory.
        GameCanvas.soundSetting = 1;
        game.loadSoundSetting();
        assertEquals(0, GameCanvas.soundSetting);
        choose(2);
        assertEquals(1, GameCanvas.soundSetting);
    }
}
