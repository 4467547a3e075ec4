/*
 * Plays the running game through key presses and checks the results of combat: kills, damage,
 * losing, chests, firewood, spells, items, levelling and the special move. One game is started for
 * the whole class, and every test first waits until play is running with the player at full hp.
 * All state lives in static GameCanvas fields, so tests mark the actors they spawn as dead at the
 * end, so that those actors do not take part in later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest extends GameDriver {
    @BeforeClass
    public static void play() {
        // A single game serves every test; only the lost-fight test has to start a new one.
        newGame();
    }

    @Before
    public void standInTheOpen() {
        // Play state with the script idle and no loading is the point from which the tests may
        // press keys.
        waitFor("play", () -> GameCanvas.mainState == 6 && GameCanvas.scriptState == 5 && !game.loading);
        game.initScroll(3, 3);
        // a step down-right faces the player diagonally, as melee needs
        hold(-2, 1);
        // Earlier tests may have left the player hurt.
        GameCanvas.player.hp = GameCanvas.player.maxHp;
    }

    @Test
    public void aKillMarksTheEnemyDeadAndGivesExperience() {
        Actor enemy = spawnHere(5);
        enemy.hp = 1;
        int exp = GameCanvas.player.exp;
        int rage = GameCanvas.player.rage;
        press(-5);
        waitFor("the kill", () -> enemy.dead);
        assertTrue(enemy.dead);
        // The experience gained equals the enemy's attack, as setLevel states for exp.
        assertEquals(exp + enemy.attack, GameCanvas.player.exp);
        // A kill also adds 5 to rage.
        assertEquals(rage + 5, GameCanvas.player.rage);
        boolean puff = false;
        for (int i = 0; i < game.effectCount; i++) {
            puff |= GameCanvas.effects[i] != null && GameCanvas.effects[i].kind == -1;
        }
        assertTrue(puff);
        frames(16);
    }

    @Test
    public void everySwingLandsAndDamageHasAFloor() {
        Actor enemy = spawnHere(6);
        enemy.hp = 1000;
        enemy.defense = 100;
        swing();
        int first = 1000 - enemy.hp;
        // Even against defense 100 a melee hit does between 3 and 7 damage, far above zero.
        assertTrue("damage " + first, first >= 3 && first <= 7);
        swing();
        assertTrue(1000 - first - enemy.hp >= 3);
        enemy.dead = true;
    }

    @Test
    public void theFightIsLostWhenHpFallsBelowZero() {
        Actor enemy = spawnHere(7);
        enemy.attack = 500;
        // State 13 follows the loss, and then state 2, the title, with the player cleared.
        waitFor("the lost fight", () -> GameCanvas.mainState == 13);
        waitFor("the title", () -> GameCanvas.mainState == 2);
        assertEquals(null, GameCanvas.player);
        // The game was ended, so the following tests need a fresh one.
        newGame();
    }

    @Test
    public void chestsPayOutOnceAndTreesDropTheirFruit() {
        // An empty inventory lets the test tell the chest's item in slot 0 apart from the fruit's
        // item in slot 1.
        GameCanvas.inventorySlots = new byte[36];
        Actor chest = spawnHere(19);
        swing();
        swing();
        assertTrue(chest.opened);
        assertTrue(GameCanvas.player.statusMessage.startsWith("已得到"));
        assertTrue(GameCanvas.inventorySlots[0] > 0);
        // The second swing at the opened chest fills no further slot.
        assertEquals(0, GameCanvas.inventorySlots[1]);
        Actor tree = spawnHere(20);
        // Spawning a tree also spawns its fruit as the last actor.
        Actor fruit = GameCanvas.actors[game.actorCount - 1];
        assertEquals(23, fruit.kind);
        swing();
        assertTrue(fruit.dead);
        assertTrue(GameCanvas.inventorySlots[1] > 0);
        Actor box = spawnHere(22);
        byte[] stored = GameCanvas.equipBag.clone();
        swing();
        // A kind 22 box changes the equipment bag.
        assertFalse(java.util.Arrays.equals(stored, GameCanvas.equipBag));
        chest.dead = tree.dead = box.dead = true;
    }

    @Test
    public void firewoodIsCountedThenFadesStruckEitherWay() {
        int count = game.firewoodCount;
        Actor wood = spawnHere(24);
        swing();
        assertEquals(count + 1, game.firewoodCount);
        assertEquals("已得到" + (count + 1) + "个柴火", GameCanvas.player.statusMessage);
        waitFor("the firewood gone", () -> wood.dead && wood.hidden);
        // facing down-left, one just left of the player
        hold(-3, 1);
        // The spawned firewood is then moved half a tile left of the player, level with it, so the
        // down-left swing reaches it.
        Actor left = game.spawnEntity(24, 7, GameCanvas.player.x / 16 - 1, GameCanvas.player.y / 16, "", "");
        left.x = GameCanvas.player.x - 8;
        left.y = GameCanvas.player.y;
        swing();
        assertEquals(count + 2, game.firewoodCount);
        waitFor("the firewood on the left gone", () -> left.dead && left.hidden);
    }

    @Test
    public void spellsNeedLearningAndMana() {
        // Unlearned: the warning shows with failReason 0. Learned but without mana: failReason 1.
        game.skillLevels[1] = 0;
        game.selectedSpell = 1;
        press(42);
        assertTrue(game.showSpellWarning);
        assertEquals(0, game.failReason);
        game.skillLevels[1] = 1;
        GameCanvas.player.mp = 0;
        press(42);
        assertEquals(1, game.failReason);
        GameCanvas.player.mp = GameCanvas.player.maxMana;
        Actor enemy = spawnHere(8);
        enemy.hp = 1000;
        int effects = game.effectCount;
        press(42);
        // A cast costs the spell's entry in levelTable.
        assertEquals(GameCanvas.player.maxMana - GameCanvas.levelTable[1][1], GameCanvas.player.mp);
        waitFor("the spell's hit", () -> enemy.hp < 1000);
        enemy.dead = true;
    }

    @Test
    public void itemsHealAndAMissingOneWarns() {
        GameCanvas.inventorySlots = new byte[36];
        GameCanvas.inventorySlots[0] = 1;
        GameCanvas.player.hp = 10;
        game.selectedItem = 0;
        press(35);
        // The item heals by its effectData value and uses up the slot; a second use then finds
        // none.
        assertEquals(10 + GameCanvas.effectData[0][1], GameCanvas.player.hp);
        assertEquals(0, GameCanvas.inventorySlots[0]);
        press(35);
        assertTrue(game.itemMissing);
    }

    @Test
    public void experienceRaisesTheLevel() {
        int level = GameCanvas.player.level;
        int points = game.skillPoints;
        // Exactly the experience for the current level, so the next kill must raise it.
        GameCanvas.player.exp = game.totalExpForLevel(level);
        Actor enemy = spawnHere(12);
        enemy.hp = 1;
        swing();
        assertEquals(level + 1, GameCanvas.player.level);
        // Each level-up grants 4 skill points.
        assertEquals(points + 4, game.skillPoints);
        assertEquals(game.totalExpForLevel(level + 1), GameCanvas.player.expNeeded);
        assertTrue(game.levelUpRunning);
        waitFor("the level-up show's end", () -> !game.levelUpRunning);
    }

    // A full rage bar, 0 pressed: the special move waits for its four digits
    static Actor startSpecialMove() {
        Actor enemy = spawnHere(9);
        // a dead one of an earlier move may stand on the spot
        enemy.dead = false;
        enemy.hp = 1000;
        GameCanvas.player.rage = 100;
        press(48);
        waitFor("the digits", () -> game.awaitingDigits);
        return enemy;
    }

    static void typeTheDigits() {
        for (int i = 0; i < 4; i++) {
            int typed = i + 1;
            // 48 plus a digit is the key code of that digit.
            game.keyPressed(48 + game.specialDigits[i]);
            // the next digit only after this one was taken
            waitFor("digit " + typed, () -> game.digitIndex == typed || game.specialMoveStep > 0);
        }
        waitFor("the ring", () -> !game.specialMoveRunning);
    }

    @Test
    public void theSpecialMoveHitsWhenAllFourDigitsAreTyped() {
        Actor enemy = startSpecialMove();
        typeTheDigits();
        assertTrue(enemy.hp < 1000 || enemy.dead);
        // The move spends the whole rage bar.
        assertEquals(0, GameCanvas.player.rage);
        enemy.dead = true;
    }

    @Test
    public void aWrongDigitEndsTheSpecialMoveWithoutDamageEvenAfterARightMove() {
        Actor first = startSpecialMove();
        typeTheDigits();
        first.dead = true;
        Actor enemy = startSpecialMove();
        // (d + 1) % 10 always differs from d, so the first digit is always wrong.
        game.keyPressed(48 + (game.specialDigits[0] + 1) % 10);
        waitFor("the end", () -> !game.specialMoveRunning);
        assertEquals(1000, enemy.hp);
        enemy.dead = true;
    }
}
