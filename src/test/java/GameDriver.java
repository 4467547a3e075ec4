/*
 * Holds the single GameCanvas that every test class drives, and advances it only by waiting on its
 * frame counter, so each helper is a key event followed by whole frames. startMidlet must run
 * before anything else; because game is static, later test classes in the same JVM inherit
 * whatever screen the previous class left. That is why toMainMenu returns at once on state 4 and
 * otherwise waits for the title first.
 */
import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class in MicroEmulator's headless host (record stores in
 * memory) and drives it the way a player does: keys, then frames.
 */
public abstract class GameDriver {
    static GameCanvas game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // A second test class finds the canvas already set and skips relaunching the emulator.
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "iApp"});
        waitFor("the canvas", () -> iApp.canvas != null);
        game = iApp.canvas;
        waitFor("the title", () -> GameCanvas.mainState == 2);
    }

    interface Condition {
        boolean holds();
    }

    // Lets frames pass until the condition holds
    static void waitFor(String what, Condition condition) {
        // Twenty seconds per condition, checked once per frame; the error carries mainState so a
        // stalled flow shows where it stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.mainState + ")");
            }
            frames(1);
        }
    }

    // Lets n whole game frames pass (the one running now is not counted)
    static void frames(int n) {
        // The extra 1 discards the frame in progress: with tickCount 10 and n 2 it waits for 13,
        // so two full frames follow the current one.
        int end = GameCanvas.tickCount + n + 1;
        // Two seconds per awaited frame bound the spin, so frames returns even if ticks stop and
        // the caller's own asserts then fail.
        long timeout = System.currentTimeMillis() + 2000 * (n + 1);
        while (GameCanvas.tickCount < end && System.currentTimeMillis() < timeout) {
            Thread.yield();
        }
    }

    // A key pressed and released, as a player taps it
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        // The key stays down across two frames before its release is sent.
        frames(2);
        game.keyReleased(keyCode);
        frames(1);
    }

    // An actor of a kind spawned, as a script spawns it, just in front of the player facing
    // down-right
    static Actor spawnHere(int kind) {
        // Facing 7, with tiles taken from offset pixels; a player at 40,40 gives tile (40+24)/16 =
        // 4 and (40+8)/16 = 3.
        return game.spawnEntity(kind, 7, (GameCanvas.player.x + 24) / 16, (GameCanvas.player.y + 8) / 16, "", "");
    }

    // One swing, then the combo's window passes
    static void swing() {
        press(-5);
        frames(16);
    }

    // From the title, the main menu
    static void toMainMenu() {
        if (GameCanvas.mainState == 4) {
            return;
        }
        waitFor("the title", () -> GameCanvas.mainState == 2);
        press(-5);
        waitFor("the main menu", () -> GameCanvas.mainState == 4);
    }

    // Holds a key down for n frames
    static void hold(int keyCode, int n) {
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
        frames(1);
    }

    static void choose(int row) {
        // Only -2 is pressed, so a row behind the cursor is reached by wrapping past the last row.
        while (game.menuCursor != row) {
            press(-2);
        }
        press(-5);
    }

    // From the main menu, a new game up to play on the first map, its dialog read
    static void newGame() {
        toMainMenu();
        choose(0);
        // A new game opens in dialog state 8; each -5 advances it until play (6) with scriptState
        // 5, the resting pair the tests wait on.
        waitFor("the first dialog", () -> GameCanvas.mainState == 8);
        while (GameCanvas.mainState == 8) {
            press(-5);
        }
        waitFor("play", () -> GameCanvas.mainState == 6 && GameCanvas.scriptState == 5);
    }

    // The player's tile, as a save counts it
    static int tileX() {
        // Integer division, so every pixel inside a tile gives the same index.
        return GameCanvas.player.x / game.tileWidth;
    }

    static int tileY() {
        return GameCanvas.player.y / game.tileHeight;
    }
}
