import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that drives the menus, dialogs and the two timed animations; most game state is static
 * and shared with the rest of the game.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static String noRecordText = "\u6ca1\u6709\u8bb0\u5f55";
    public static final String[] onOffLabels = { "\u5173", "\u5f00" };
    public static final String[] skillLabels = { "\u4f24\u5bb3\uff1a", "\u6d88\u8017\u9b54\u6cd5\uff1a",
            "\u6700\u5927\u7b49\u7ea7\uff1a", "\u9700\u8981\u6280\u80fd\u70b9\uff1a" };
    /**
     * Four random digits from 0 to 9 set in initIntro; both animations step through them in order
     * against byteSlotB.
     */
    public byte[] byteSlotA = new byte[4];
    /**
     * Starts as four -1 values; a slot still at -1 keeps the animation waiting, a slot equal to
     * byteSlotA advances it, any other value ends it early.
     */
    public byte[] byteSlotB = new byte[4];
    public byte bottomShakeCount;
    public int barValue;
    /**
     * Rows are indexed by skill slot (0 to 7); column 2 is the maximum skill level and column 3
     * the points needed to learn level 1.
     */
    public static final int[][] levelTable = { { 5, 15, 6, 2 }, { 10, 20, 4, 6 }, { 15, 25, 6, 8 }, { 20, 30, 5, 10 },
            { 24, 35, 4, 13 }, { 28, 40, 5, 15 }, { 30, 45, 5, 20 }, { 35, 50, 6, 30 } };

    public static byte gameState2;
    public boolean inventoryOpen;
    public boolean loading;
    public boolean dead;

    public boolean animating = false;
    public int scrollOffset;
    public int selectedIndex;
    public int charIndex;
    public boolean dialogDone;

    public int levelIndex;
    public static Image[] bodyImages;
    public static Image[] backgrounds;
    public static Image[] buttonImages;

    public static Actor player, actors[] = new Actor[200];
    public static int actorCount;

    public int baseX;
    public int baseY;
    public int drawWidth;
    public int mapRows;
    public static int bgm;
    public boolean soundEnabled;
    public Player musicPlayer;
    public int frameCount;
    public static byte[] bonusBytes;
    public static byte[] armorData;
    public static byte[] eventFlags;

    public static byte[] itemLevels;
    public static byte[] inventorySlots;
    public static int equipIndex, armorPage, cursorBase, cursorRow, cursorIndex;
    public static int actionLocked = 0;
    public static int gameState;

    private boolean hitPhase = false;
    private int bottomOffsetY;
    private int bottomOffsetX;
    public boolean animRunning = false;
    public int animPhase = 0;
    public Image[] effectSprites;
    public int introFade;
    public int introFadeStep = 5;
    public boolean bottomBarVisible = false;
    public int levelUpStep = 0;
    public Image[] docImages;

    public int bottomBarHeight;
    public int outroFadeStep = 5;
    public int arcRadius;
    public int arcGrowth = 20;

    public int currentSlot;
    public int chapter;

    public int fillCount = 0;
    public int[] skillLevels = new int[8];
    public int firstIndex = 0;

    public static final String[] characterNames = { "\u6c89\u9999", "\u5b59\u609f\u7a7a", "\u6ce5\u9cc5\u7cbe", "\u9ed1\u718a\u7cbe",
            "\u4eba\u9c7c\u5929\u5e08", "\u795e\u79d8\u4eba\u7269", "\u5df4\u59c6" };
    public static final String[] faceResources = { "/rFace", "/girlFace", "/snakeFace", "/bearFace", "/fishFace", "/godFace",
            "/baMuFace" };
    public boolean dialogWaiting;

    public static String[] dialogText;

    /**
     * chapterName must match an entry of characterNames exactly; the same index picks the face in
     * faceResources, so the two arrays must stay parallel.
     */
    public void startLevel(String chapterName, String text, int levelIndex) {

        int found = -1;
        for (int i = 0; i < characterNames.length; i++) {
            if (chapterName.compareTo(characterNames[i]) == 0) {
                found = i;

                break;
            }
        }
        // Cleared before the lookup, so an unknown name still ends loading but leaves the dialog
        // state untouched.
        loading = false;
        if (found == -1) return;

        this.levelIndex = levelIndex;
        selectedIndex = 0;
        scrollOffset = 0;
        charIndex = 0;
        dialogDone = false;
        dialogFrame = loadImage(faceResources[found] + ".png");
        frameImage = loadImage("/p.png");
        // Leaves a 10 pixel margin on each side of the text.
        dialogText = wrapText(text, screenWidth - 20);
        gameState2 = 8;
        bottomOffsetY = -10;
        bottomOffsetX = -10;
        showFaces = true;
        setScriptState((byte) 4);
    }

    public static String currentTitle;
    public static String statusText;
    public static final byte[] frameIndexes = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15 };

    public static Graphics graphics;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public String currentMap = "";
    public String currentScript = "";

    public static Image dialogFrame;
    public static Image frameImage;

    public static int screenWidth;
    public static int screenHeight;
    public static Random random = new Random();

    /** 对话框是否显示头像 */
    public static boolean showFaces = false;

    /** 对话框文本（已换行） */
    public String[] dialogLines3;

    public void showDialog(String text, boolean flag) {
        dialogLines3 = wrapText(text, screenWidth - 20);
        dialogWaiting = flag;
        gameState2 = 12;
        setScriptState((byte) 4);
    }

    /**
     * Copies a window of storage into armorData; start plus armorData.length must not pass the end
     * of eventFlags.
     */
    public void loadBagSlice(int start) {
        for (int i = 0; i < armorData.length; i++)
            armorData[i] = eventFlags[start + i];
    }

    /**
     * Rows hold three items, so callers pass cursorRow * 3 and read back at cursorIndex -
     * cursorRow * 3.
     */
    public void loadTempSlice(int start) {
        for (int i = 0; i < itemLevels.length; i++)
            itemLevels[i] = inventorySlots[start + i];
    }

    /**
     * The background and button images are dropped on every call, so whatever draws them next has
     * to load them again.
     */
    public void updateMenuState() {
        backgrounds = null;
        buttonImages = null;
        System.gc();

        switch (gameState2) {
            case 18:
                // A nonzero actionLocked skips the action but still returns to the list state.
                if (actionLocked == 0) {
                    int index = 0;

                    boolean stored;
                    // Indexes 0 to 3 are worn slots; higher values mean the bag item under the
                    // cursor within the visible window.
                    if (equipIndex < 4) {
                        stored = storeEquipped(equipIndex);
                    } else {
                        stored = equipFromBag(armorPage - cursorBase);
                    }
                    // On failure the state stays at 18, so the menu remains on the action.
                    if (!stored) {
                        showStatusMessage(2);
                        break;
                    }
                    gameState2 = 17;
                    break;
                }
                gameState2 = 17;
                break;

            case 19:
                if (firstIndex == 0) {
                    gameState2 = 23;
                    break;
                }
                if (actionLocked == 0) {
                    // Learning level 1 costs column 3 of levelTable; with 5 points, slot 0 costs 2
                    // and leaves 3.
                    if (skillLevels[currentSlot] == 0) {
                        if (chapter >= levelTable[currentSlot][3]) {
                            if (++skillLevels[currentSlot] > levelTable[currentSlot][2]) {
                                skillLevels[currentSlot] = levelTable[currentSlot][2];
                            }
                            chapter -= levelTable[currentSlot][3];
                            fillCount++;
                            if (fillCount > 8) fillCount = 8;
                            if (chapter < 0) chapter = 0;
                            gameState2 = 23;
                            break;
                        }
                        showStatusMessage(-2);
                        break;
                    }
                    // Raising a skill costs its new level; going from 2 to 3 needs more than 2
                    // points and spends 3.
                    if (chapter > skillLevels[currentSlot] && skillLevels[currentSlot] < levelTable[currentSlot][2]) {
                        skillLevels[currentSlot]++;
                        chapter -= skillLevels[currentSlot];
                        gameState2 = 23;
                        break;
                    }
                    showStatusMessage(-2);
                    break;
                }
                gameState2 = 23;
                break;

            case 21:
                if (actionLocked == 0) {
                    // Item codes are 1-based with 0 meaning empty, so 1 is subtracted before
                    // indexing effectData.
                    applyEffect(itemLevels[cursorIndex - cursorRow * 3] - 1);
                    inventorySlots[cursorIndex] = 0;
                    loadTempSlice(cursorRow * 3);
                }
                gameState2 = 20;
                break;
        }
    }

    /**
     * Moves a worn item into the first empty storage cell; with no empty cell nothing changes and
     * false is returned.
     */
    public boolean storeEquipped(int slot) {
        int found = 0;

        // 在背包中查找空位
        for (int i = 0; i < eventFlags.length; i++) {
            if (eventFlags[i] == 0) {
                eventFlags[i] = bonusBytes[slot];
                // 如果卸下武器，重置武器标记
                if (slot == 1) player.weaponType = 0;
                found = 1;
                break;
            }
        }

        if (found != 0) {
            // 裝備卸下
            applyItemStats(bonusBytes[slot] - 1, -1);
            bonusBytes[slot] = 0;
            loadBagSlice(cursorBase);
            return true;
        }
        return false;
    }

    public boolean equipFromBag(int bagIndex) {
        // Column 0 of itemData gives the wear slot and column 6 the minimum player level.
        int slot = itemData[armorData[bagIndex] - 1][0];

        if (player.level >= itemData[armorData[bagIndex] - 1][6]) {
            if (bonusBytes[slot] == 0) {
                bonusBytes[slot] = armorData[bagIndex];
                eventFlags[armorPage] = 0;
                applyItemStats(bonusBytes[slot] - 1, 1);
            } else {
                // Swap path: the old bonuses come off before the new item goes on, and the old
                // item takes the bag cell just emptied.
                byte previous = bonusBytes[slot];
                applyItemStats(bonusBytes[slot] - 1, -1);
                bonusBytes[slot] = armorData[bagIndex];
                eventFlags[armorPage] = previous;
                applyItemStats(bonusBytes[slot] - 1, 1);
            }

            // Item indexes 5 to 7 in the weapon slot set weaponType to 1 to 3.
            if (slot == 1 && bonusBytes[slot] - 1 >= 5 && bonusBytes[slot] - 1 <= 7) {
                player.weaponType = bonusBytes[slot] - 1 - 4;
            }
            loadBagSlice(cursorBase);
            return true;
        }
        return false;
    }

    /**
     * sign is +1 to equip and -1 to remove, so a matched pair leaves the stats unchanged.
     */
    public void applyItemStats(int itemIndex, int sign) {
        switch (itemData[itemIndex][0]) {
            case 0:
            case 2:
            case 3:
                player.maxHp += sign * itemData[itemIndex][1];
                player.defense += sign * itemData[itemIndex][3];
                player.speed += sign * itemData[itemIndex][4];
                break;

            case 1:
                player.attack += sign * itemData[itemIndex][2];
                break;
        }
    }

    public void applyEffect(int effectIndex) {

        // Type 0 heals by column 1; type 1 restores mana by column 4.
        switch (effectData[effectIndex][0]) {
            case 0:
                addHp(effectData[effectIndex][1]);
                break;
            case 1:
                addMana(effectData[effectIndex][4]);
                break;
        }
        if (gameState == 5 && currentMap.equals("/0.pak") && currentScript.equals("/01.s") && !firstRun) {
            itemHintShown = true;
        }
    }

    private boolean firstRun = true;
    private boolean itemHintShown = false;

    public void addHp(int amount) {

        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        } else if (player.hp < 0) {
            player.hp = 0;
        }
    }

    public void addMana(int amount) {
        player.mana += amount;
        if (player.mana > player.maxMana) {
            player.mana = player.maxMana;
        } else if (player.mana < 0) {
            player.mana = 0;
        }
    }

    public void addRage(int amount) {
        player.rage += amount;
        if (player.rage > 100) {
            player.rage = 100;
        } else if (player.rage < 0) {
            player.rage = 0;
        }
    }

    /**
     * With no empty cell the item overwrites slot 0, so this returns false only for a zero-length
     * array.
     */
    public boolean addItem(byte item) {
        for (int i = 0; i < inventorySlots.length; i++) {
            if (inventorySlots[i] == 0) {
                inventorySlots[i] = item;
                return true;
            } else if (i + 1 == inventorySlots.length) {
                inventorySlots[0] = 0;
                inventorySlots[0] = item;
                return true;
            }
        }
        return false;
    }

    /**
     * When storage is full, every item shifts down one, the first is dropped and the new item goes
     * last; [1,2,3] plus 4 gives [2,3,4].
     */
    public void pushStorageItem(byte item) {
        for (int i = 0; i < eventFlags.length; i++) {
            if (eventFlags[i] == 0) {
                eventFlags[i] = item;
                break;
            } else if (i + 1 == eventFlags.length) {
                for (int j = 0; j < eventFlags.length; j++) {
                    if (j + 1 == eventFlags.length) {
                        eventFlags[j] = item;
                        break;
                    } else eventFlags[j] = eventFlags[j + 1];
                }
            }
        }
    }

    /**
     * Each of the level - 1 terms has the same value, computed from level; for level 12 that is 20
     * + 100 + 2 * 20 = 160, times 11 gives 1760.
     */
    public int totalExpForLevel(int level) {

        int total = 0;

        for (int k = 1; k < level; k++) {
            total += 20 + level / 10 * 100 + (level - level / 10 * 10) * (10 + level / 10 * 10);
        }

        return total;
    }

    /**
     * exp is cumulative and compared against the total for the current level; one call raises at
     * most one level.
     */
    public boolean tryLevelUp(int lvl) {
        player.expNeeded = totalExpForLevel(player.level); // 计算升级所需经验
        if (player.exp >= player.expNeeded) {
            player.level++;
            // Each level grants 4 points for the skill table.
            chapter += 4;
            byte[] saved = new byte[4];
            for (int i = 0; i < 4; i++) {
                saved[i] = bonusBytes[i];
                if (bonusBytes[i] > 0) {
                    applyItemStats(bonusBytes[i] - 1, -1);
                } // 卸下加成以便重新计算
            }
            // lvl * 20 / 10 is 2 * lvl; at level 10 max HP grows by 40 and max MP by 20.
            player.maxHp += 20 + lvl * 20 / 10; // 升级增加最大HP
            player.maxMana += 10 + lvl * 10 / 10; // 升级增加最大MP
            player.attack++; // 升级增加攻击力
            player.defense++; // 升级增加防御力
            // Set while item bonuses are off, so HP and MP refill to the values without equipment.
            player.hp = player.maxHp;
            player.mana = player.maxMana;

            for (int i = 0; i < 4; i++) {
                if (saved[i] > 0) applyItemStats(saved[i] - 1, 1);
            } // 重新装备装备
            return true;
        }
        return false;
    }

    public void initIntro() {
        loading = true;
        animRunning = true;
        player.direction = 4;
        player.frame = 0x2;
        barValue = 0;
        animPhase = 0;
        arcRadius = 0;
        bottomShakeCount = 0;
        // All three names refer to byteSlotB, so these lines set all four of its slots to -1.
        byte[] slots = byteSlotB;
        byte[] slots2 = byteSlotB;
        byte[] slots3 = byteSlotB;
        byteSlotB[3] = -1;
        slots3[2] = -1;
        slots2[1] = -1;
        slots[0] = -1;

        for (int i = 0; i < 4; i++) {
            byteSlotA[i] = (byte) (Math.abs(random.nextInt()) % 10);
        }

        introFade = 0;
        effectSprites = new Image[1];

        effectSprites[0] = loadImage("/mg9.png");
    }

    public void updateHitEffect() {

        if (animRunning) {
            graphics.setClip(0, 0, (int) screenWidth, (int) screenHeight);

            if (animPhase == 0) {
                // Fades in up to 40 before the digit check starts; barValue then counts up to 80
                // as a time limit.
                if (introFade < 40) introFade += introFadeStep;
                if (introFade >= 40) {
                    animating = true;
                    if (barValue < 80) {
                        barValue++;
                    } else {
                        endHitPhase();
                    }

                    if (byteSlotB[bottomShakeCount] == byteSlotA[bottomShakeCount]) {
                        bottomShakeCount++;
                        if (bottomShakeCount > 3) {
                            animPhase = 1;
                            // hitPhase is set only when all four slots matched; endHitPhase deals
                            // damage only when it is set.
                            hitPhase = true;
                            bottomShakeCount = 0;
                        }
                    } else if ((bottomShakeCount == 0 && byteSlotB[bottomShakeCount] != -1)
                            || (byteSlotB[bottomShakeCount] != byteSlotA[bottomShakeCount]
                                    && byteSlotB[bottomShakeCount] != -1)) {
                        endHitPhase();
                    }
                }
            } else {
                graphics.setColor(0xffFFFF);

                if (animPhase == 1) {
                    if (arcRadius >= screenHeight / 2) {
                        animPhase = 2;
                    } else {
                        arcRadius += arcGrowth;
                        // arcRadius is used as the diameter, so subtracting half of it centres the
                        // ring on the player.
                        graphics.drawArc(
                                player.posX + baseX + player.width / 2 - arcRadius / 2,
                                player.posY + baseY + player.height / 2 - arcRadius / 2,
                                arcRadius,
                                arcRadius,
                                0,
                                360);
                    }

                } else if (animPhase >= 2 && animPhase < 20) {
                    animPhase++;
                    if (animPhase % 2 == 0) {
                        for (int i = 0; i < 6; i++) {
                            // Effects are spawned on even steps only, six at a time; nextInt() % n
                            // can be negative, so they scatter on both sides of the player.
                            addProjectile(
                                    new Effect(
                                            effectSprites[0],
                                            player.posX + (random.nextInt()) % (screenWidth / 2) - screenWidth / 3,
                                            player.posY + (random.nextInt()) % (screenHeight / 2),
                                            0,
                                            13,
                                            player.team,
                                            (byte) 1,
                                            player));
                        }
                    }
                } else if (animPhase >= 20) {
                    endHitPhase();
                }
            }
        }
    }

    public void endHitPhase() {
        animRunning = false;
        effectSprites = null;
        System.gc();
        loading = false;
        animating = false;
        player.rage = 0;
        for (int i = 0; i < actorCount; i++) {
            if (hitPhase) {
                if (actors[i].kind >= 5 && actors[i].kind <= 13) {
                    if (!actors[i].dead && isOnScreen(actors[i])) {
                        // Damage is three times attack minus defense; attack 12 against defense 5
                        // takes 21 HP.
                        actors[i].hp = actors[i].hp - 3 * (player.attack - actors[i].defense);
                        // Only HP below zero counts as a kill; the kill grants exp equal to the
                        // enemy's attack and 5 mana.
                        if (actors[i].hp < 0) {
                            actors[i].hp = 0;
                            if (actors[i].kind != 0) actors[i].dead = true;
                            player.exp += actors[i].attack;
                            addMana(5);
                            if (tryLevelUp(player.level)) {
                            }

                            spawnFireEffect(actors[i]);
                        } else {
                            actors[i].lastAttack = player.attack;
                            if (actors[i].animTick >= 20) actors[i].animTick = 0;
                        }
                    }
                }

            }
        }
    }

    public void updateOutro() {

        if (bottomBarVisible) {
            graphics.setClip(0, 0, (int) screenWidth, (int) screenHeight);

            if (levelUpStep == 0) {
                // Same step sequence as updateHitEffect, driven by bottomBarHeight and
                // levelUpStep, with no damage at the end.
                if (bottomBarHeight < 40) bottomBarHeight += outroFadeStep;
                if (bottomBarHeight >= 40) {
                    animating = true;
                    if (barValue < 80) {
                        barValue++;
                    } else {
                        endOutro();
                    }

                    if (byteSlotB[bottomShakeCount] == byteSlotA[bottomShakeCount]) {
                        bottomShakeCount++;
                        if (bottomShakeCount > 3) {
                            levelUpStep = 1;
                            bottomShakeCount = 0;
                        }
                    } else if ((bottomShakeCount == 0 && byteSlotB[bottomShakeCount] != -1)
                            || (byteSlotB[bottomShakeCount] != byteSlotA[bottomShakeCount]
                                    && byteSlotB[bottomShakeCount] != -1)) {
                        endOutro();
                    }
                }
            } else {
                graphics.setColor(0xffFFFF);

                if (levelUpStep == 1) {
                    if (arcRadius >= screenHeight / 2) {
                        levelUpStep = 2;
                    } else {
                        arcRadius += arcGrowth;
                        graphics.drawArc(
                                player.posX + baseX + player.width / 2 - arcRadius / 2,
                                player.posY + baseY + player.height / 2 - arcRadius / 2,
                                arcRadius,
                                arcRadius,
                                0,
                                360);
                    }

                } else if (levelUpStep >= 2 && levelUpStep < 20) {
                    levelUpStep++;
                    if (levelUpStep % 2 == 0) {
                        graphics.fillArc(player.posX + baseX - 10, player.posY + baseY - 10, drawWidth + 20, mapRows + 20, 0,
                                360);
                    }

                    // Reads docImages[0] and docImages[1], so both must be loaded before
                    // bottomBarVisible is set; each step adds eight effects.
                    for (int i = 0; i < 4; i++) {
                        addProjectile(
                                new Effect(
                                        docImages[0],
                                        player.posX + player.width / 2
                                                + (random.nextInt()) % (player.width / 2 + 5),
                                        player.posY + player.height / 2
                                                + (random.nextInt()) % (player.height / 2 + 5),
                                        0,
                                        -2,
                                        player.team,
                                        (byte) 1,
                                        player));
                        addProjectile(
                                new Effect(
                                        docImages[1],
                                        player.posX + player.width / 2
                                                + (random.nextInt()) % (player.width / 2 + 5),
                                        player.posY + player.height / 2
                                                + (random.nextInt()) % (player.height / 2 + 5),
                                        0,
                                        -2,
                                        player.team,
                                        (byte) 1,
                                        player));
                    }

                } else if (levelUpStep >= 20) {
                    endOutro();
                }
            }
        }
    }

    public void endOutro() {
        bottomBarVisible = false;
        docImages = null;
        System.gc();
        loading = false;
        animating = false;
    }
}
