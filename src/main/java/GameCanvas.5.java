import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static String[] mainMenuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
    public static String currentTitle;
    public static String statusText;
    public static String[] pauseMenuItems = {"返回游戏", "声音：", "保存游戏", "退出游戏"};
    public static final String[] onOffLabels = {"关", "开"};
    public static final String[] statLabels = {"生命", "力量", "防御", "内力提升", "需要等级"};
    public static final String[] resourceLabels = {"血", "内力"};
    public static final byte[] frameIndexes = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};
    public byte[] byteSlotA = new byte[4];
    public byte[] byteSlotB = new byte[4];
    public byte bottomShakeCount;
    public static byte pageIndex;
    public static byte gameState2;
    public static boolean confirmPending = false;
    public static boolean bossDefeated = false;
    public static boolean exitRequested = false;
    public boolean inventoryOpen;
    public boolean rightHeld;
    public boolean actionHeld;
    public boolean altActionHeld;
    public boolean loading;
    public static final Font font = Font.getFont(0, 1, 8);
    public static final int fontHeight = font.getHeight();
    public boolean animating = false;
    public static int screenWidth;
    public static int screenHeight;
    public static Random random = new Random();
    public static Image dialogFrame;
    public static Image frameImage;
    public static Image backgroundImage;
    public static String[] dialogText;
    public int scrollOffset;
    public int selectedIndex;
    public int charIndex;
    public boolean dialogDone;
    public static Image[] mainImages;
    public static Image[] bodyImages;
    public static Image[] backgrounds;
    public static Image arrowImage;
    public static Image armorIcon;
    public static Image barImage2;
    public static Image iconImage;
    public static Image gemIcon;
    public static Image barFillImage;
    public static Image logoImage;
    public static Image numberImage;
    public static Image boxImage;
    public static Image bannerImage;
    public static Image armImage;
    public static Image[] buttonImages;
    public static Image cellSheetA;
    public static Image[] boxFrameImages;
    public static Image[] manImages;
    public static Image[] menuTiles;
    public static Image backgroundImage2;
    public static Actor player;
    public int lastTouchedId;
    public static int frameCounter;
    public int menuCursor = 0;
    public static String[] dialogLines;
    public static int panelWidth;
    public static int panelHeight;
    public boolean dirty;
    public long previousTime;
    public long currentTime;
    public int keyAction;
    public static int levelState;
    public Menu mainPanel;
    public Menu itemPanel;
    public Menu armorMenu;
    public Menu skillPanel;
    public Menu manualMenu;
    public Menu bottomPanel;
    public static byte[] bonusBytes;
    public static byte[] armorData;
    public static byte[] eventFlags;
    public static byte[] itemLevels;
    public static byte[] inventorySlots;
    public static byte[] itemCounts;
    public static int equipPage;
    public static int equipIndex;
    public static int armorPage;
    public static int cursorBase;
    public static int cursorRow;
    public static int cursorIndex;
    public static int actionLocked = 0;
    public int scrollOffset2 = 0;
    public boolean hasRecord = false;
    public static int gameState;
    public boolean animRunning = false;
    public boolean compact;
    public int selectedIndex2 = 0;
    public int panelX = 0;
    public int slideTimer = 0;
    public int animationTick = 0;
    public int bagOffsetY = 0;
    public int bagScroll = 0;
    public static int itemCursor = 0;
    public static int itemScroll = 0;
    public int currentSlot;
    public int labelWidth;
    public int bagWidth;
    public int[] skillLevels = new int[8];
    public int firstIndex = 0;
    public int currentSection = 0;
    public boolean exitRequested2;
    public String currentMap = "";
    public String currentScript = "";


    // Handles the pending key press for the current game state.
    public void update() {
        // A key is handled only once per press. dirty is cleared at the end of every pass,
        // including passes that change nothing.
        if (!this.dirty) {
            return;
        }

        if (!animating) {
            // States not listed here ignore the key, but the press is still consumed.
            switch (gameState2) {
                case 2:
                    gameState2 = 4;
                    break;
                case 3:
                    // The text screen closes only on raw -7 or a code that normalizes to -5. Any
                    // other key leaves dialogLines in place.
                    if (keyAction != -7 && normalizeKeyCode(keyAction) != -5) {
                        break;
                    }
                    dialogLines = null;
                    gameState2 = 4;
                    break;
                case 4:
                    switch (normalizeKeyCode(keyAction)) {
                        case -5:
                            // With levelState 3 the main menu has no sound entry. Cursor 2 and 3
                            // show storyTexts 0 and 1, and 4 exits. Otherwise, cursor 2 toggles
                            // sound, 3 and 4 show the same texts, and 5 exits. The cursor wraps
                            // over mainMenuItems.length in both layouts.
                            if (levelState == 3) {
                                switch (menuCursor) {
                                    case 0:
                                        // The menu images are dropped and a collection is
                                        // requested before initGame, so the new game loads without
                                        // the old arrays still referenced.
                                        bodyImages = null;
                                        mainImages = null;
                                        System.gc();
                                        initGame(false);
                                        break;
                                    case 1:
                                        // Continue acts only when hasRecord is set. Otherwise the
                                        // press does nothing.
                                        if (hasRecord) {
                                            bodyImages = null;
                                            mainImages = null;
                                            exitRequested2 = true;
                                            initGame(true);
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        // The wrap width leaves 10 pixels on each side. A
                                        // 240-pixel screen wraps at 220.
                                        dialogLines = wrapText(storyTexts[menuCursor - 2], screenWidth - 20);
                                        scrollOffset2 = 0;
                                        gameState2 = 3;
                                        break;
                                    case 4:
                                        iApp.exitApp();
                                    default:
                                }
                                break;
                            }
                            switch (menuCursor) {
                                case 0:
                                    bodyImages = null;
                                    mainImages = null;
                                    System.gc();
                                    initGame(false);
                                    break;
                                case 1:
                                    if (hasRecord) {
                                        bodyImages = null;
                                        mainImages = null;
                                        exitRequested2 = true;
                                        initGame(true);
                                    }
                                    break;
                                case 2:
                                    toggleSound();
                                    break;
                                case 3:
                                case 4:
                                    dialogLines = wrapText(storyTexts[menuCursor - 3], screenWidth - 20);
                                    scrollOffset2 = 0;
                                    gameState2 = 3;
                                    break;
                                case 5:
                                    iApp.exitApp();
                            }
                            break;
                        case -2:
                            if (++menuCursor > mainMenuItems.length - 1) {
                                menuCursor = 0;
                            }
                            break;
                        case -1:
                            if (--menuCursor < 0) {
                                menuCursor = mainMenuItems.length - 1;
                            }
                    }
                    break;
                case 6:
                    Image image;
                    switch (keyAction) {
                        case -7:
                            try {
                                // Pause backgrounds are /list0.png to /list7.png. A failure stops
                                // loading silently, so later entries stay null and the menu still
                                // opens.
                                backgrounds = new Image[8];
                                for (int i = 0; i < 8; i++) {
                                    image = Image.createImage(new StringBuffer().append("/list").append(i).append(".png").toString());
                                    backgrounds[i] = image;
                                }
                            } catch (Exception ex) {
                            }
                            panelWidth = font.stringWidth(pauseMenuItems[0]);
                            for (int i = 0; i < pauseMenuItems.length; i++) {
                                if (font.stringWidth(pauseMenuItems[i]) > panelWidth) {
                                    panelWidth = font.stringWidth(pauseMenuItems[i]);
                                }
                            }
                            // The pause panel is the widest label plus 18 pixels wide. Its height
                            // is fontHeight times 4 entries plus 20, so a font height of 16 gives
                            // 84.
                            panelWidth += 18;
                            panelHeight = fontHeight * pauseMenuItems.length + 20;
                            menuCursor = 0;
                            gameState2 = 11;
                            break;
                        case -6:
                            // The in-game menu opens only while player.actionState is 0.
                            if (player.actionState == 0) {
                                loadMenuImages();
                            }
                            break;
                        case -5:
                        case 53:
                            currentTime = System.currentTimeMillis();
                            // Attack combo. The press marks attackQueued at the current
                            // attackIndex, unless that index is 3. The highest queued step then
                            // wins: entry 2 gives attack 3, entry 1 gives attack 2, and entry 0 or
                            // 4 gives attack 1. If nothing is queued, setAttack is not called.
                            if (!(player.attackIndex == 3)) {
                                player.attackQueued[player.attackIndex] = true;
                            }
                            if (player.attackQueued[2]) {
                                player.setAttack((byte) 3);
                            } else if (player.attackQueued[1]) {
                                player.setAttack((byte) 2);
                            } else if (player.attackQueued[0] || player.attackQueued[4]) {
                                player.setAttack((byte) 1);
                            }
                            // previousTime is set to the time of this press, so the two timestamps
                            // are equal after every attack key.
                            previousTime = currentTime;
                            break;
                        case -4:
                        case 54:
                            // Each direction, by soft key or keypad digit, sets a pair of flags.
                            // Up and right set inventoryOpen, down and left set rightHeld. Up and
                            // left also set actionHeld, while right and down set altActionHeld.
                            // Nothing here clears them.
                            inventoryOpen = true;
                            altActionHeld = true;
                            break;
                        case -3:
                        case 52:
                            rightHeld = true;
                            actionHeld = true;
                            break;
                        case -2:
                        case 56:
                            rightHeld = true;
                            altActionHeld = true;
                            break;
                        case -1:
                        case 50:
                            inventoryOpen = true;
                            actionHeld = true;
                            break;
                        case 35:
                            removeItem(animationTick);
                            break;
                        case 42:
                            castSkill(selectedIndex2);
                            break;
                        case 48:
                            // The finishing move starts only when no animation is running and
                            // energy is exactly 100.
                            if (!animRunning && player.energy == 100) {
                                initIntro();
                                showMessage("请按照屏幕上方提示按键发动必杀。");
                            }
                            break;
                        case 49:
                            // Keys 1 and 7 cycle selectedIndex2 through the eight spellTable
                            // entries, wrapping at both ends.
                            if (++selectedIndex2 > 7) {
                                selectedIndex2 = 0;
                            }
                            slideTimer = 0;
                            // panelX starts at 5 minus the name width, so a 48-pixel name gives
                            // -43. labelWidth covers the name, the level and "级", plus 10 pixels.
                            panelX = 5 - font.stringWidth(spellTable[selectedIndex2][0]);
                            itemCursor = 0;
                            labelWidth = font.stringWidth(new StringBuffer().append(spellTable[selectedIndex2][0]).append(skillLevels[selectedIndex2]).append("级").toString()) + 10;
                            break;
                        case 51:
                            // Keys 3 and 9 cycle animationTick through the eight altSpellTable
                            // entries. bagOffsetY restarts at screenWidth - 18, so a 240-pixel
                            // screen gives 222.
                            if (++animationTick > 7) {
                                animationTick = 0;
                            }
                            bagScroll = 0;
                            bagOffsetY = screenWidth - 18;
                            itemScroll = 0;
                            bagWidth = font.stringWidth(altSpellTable[animationTick][0]) + 10;
                            break;
                        case 55:
                            if (--selectedIndex2 < 0) {
                                selectedIndex2 = 7;
                            }
                            slideTimer = 0;
                            panelX = 5 - font.stringWidth(spellTable[selectedIndex2][0]);
                            itemCursor = 0;
                            labelWidth = font.stringWidth(new StringBuffer().append(spellTable[selectedIndex2][0]).append(skillLevels[selectedIndex2]).append("级").toString()) + 10;
                            break;
                        case 57:
                            if (--animationTick < 0) {
                                animationTick = 7;
                            }
                            bagScroll = 0;
                            bagOffsetY = screenWidth - 18;
                            itemScroll = 0;
                            bagWidth = font.stringWidth(altSpellTable[animationTick][0]) + 10;
                            break;
                    }

                    break;

                case 8:
                    if (dialogDone) {
                        // Keys count only once the current page has finished printing
                        // (dialogDone). Each page advances by two lines. When scrollOffset plus
                        // selectedIndex reaches the last line, the dialog images are released, the
                        // script moves to state 3 and play resumes in state 6.
                        if ((scrollOffset + selectedIndex) >= (dialogText.length - 1)) {
                            lastTouchedId = -1;
                            dialogFrame = null;
                            frameImage = null;
                            System.gc();
                            setScriptState((byte) 3);
                            gameState2 = 6;
                            break;
                        }
                        dialogDone = false;
                        scrollOffset += 2;
                        selectedIndex = 0;
                        charIndex = 0;
                    }
                    break;
                case 11:
                    switch (normalizeKeyCode(keyAction)) {
                        case -7:
                            menuCursor = 0;
                            backgrounds = null;
                            gameState2 = 6;
                            break;
                        case -5:
                            // With levelState 3 the pause menu has no sound entry. Cursor 0
                            // resumes, 1 saves and 2 quits. Otherwise 0 resumes, 1 toggles sound,
                            // 2 saves and 3 quits.
                            if (levelState == 3) {
                                switch (menuCursor) {
                                    case 0:
                                        menuCursor = 0;
                                        backgrounds = null;
                                        gameState2 = 6;
                                        break;
                                    case 1:
                                        // Saving is refused on the training level, meaning
                                        // gameState 5 with map "/0.pak" and script "/01.s". In
                                        // this layout, section 5 also blocks saving.
                                        if (gameState != 5 || !currentMap.equals("/0.pak") || !currentScript.equals("/01.s")) {
                                            if (!(currentSection == 5)) {
                                                showStatusMessage(4);
                                                break;
                                            } else {
                                                showDialog("此处不可保存。", true);
                                            }
                                        } else {
                                            showDialog("请您先完成训练关再保存游戏吧。", true);
                                        }
                                        break;
                                    case 2:
                                        // Quitting replaces these arrays with zeroed ones of sizes
                                        // 4, 36, 36 and 12. It then restarts frameCounter for
                                        // state 31.
                                        bonusBytes = new byte[4];
                                        eventFlags = new byte[36];
                                        inventorySlots = new byte[36];
                                        itemCounts = new byte[12];
                                        gameState2 = 31;
                                        frameCounter = 0;
                                        break;
                                }
                                break;
                            }
                            switch (menuCursor) {
                                case 0:
                                    menuCursor = 0;
                                    backgrounds = null;
                                    gameState2 = 6;
                                    break;
                                case 1:
                                    toggleSound();
                                    break;
                                case 2:
                                    if (gameState != 5 || !currentMap.equals("/0.pak") || !currentScript.equals("/01.s")) {
                                        // In this layout sections 0, 5, 8 and 11 block saving. All
                                        // other sections go on to showStatusMessage(4).
                                        if (currentSection == 5 || currentSection == 0 || currentSection == 8 || currentSection == 11) {
                                            showDialog("此处不可保存。", true);
                                            break;
                                        }
                                        showStatusMessage(4);
                                        break;
                                    } else {
                                        showDialog("请您先完成训练关再保存游戏吧。", true);
                                    }
                                    break;
                                case 3:
                                    bonusBytes = new byte[4];
                                    eventFlags = new byte[36];
                                    inventorySlots = new byte[36];
                                    itemCounts = new byte[12];
                                    gameState2 = 31;
                                    frameCounter = 0;
                                    break;
                            }
                            break;
                        case -2:
                            if (++menuCursor > pauseMenuItems.length - 1) {
                                menuCursor = 0;
                            }
                            break;
                        case -1:
                            if (--menuCursor < 0) {
                                menuCursor = pauseMenuItems.length - 1;
                            }
                    }

                    break;
                case 12:
                    setScriptState((byte) 3);
                    gameState2 = 6;
                    break;
                case 15:
                    // The main panel first receives every raw key. A -7 then feeds it -6, which
                    // the panel handles as its close key. Choosing an entry loads that page's
                    // images, creates its panel, closes the main panel with -6, and sets
                    // gameState2 and mainPanel.nextState to the same page state.
                    mainPanel.handleKey(keyAction);
                    switch (normalizeKeyCode(keyAction)) {
                        case -7:
                            mainPanel.handleKey(-6);
                            break;
                        case -5:
                            switch (mainPanel.selection) {
                                case 0:
                                    arrowImage = loadImage(player.facePath);
                                    armorIcon = loadImage("/roleState.png");
                                    numberImage = loadImage("/number.png");
                                    logoImage = loadImage("/rfaceBack.png");
                                    barImage2 = loadImage("/roleState2.png");
                                    iconImage = loadImage("/roleState3.png");
                                    gemIcon = loadImage("/long.png");
                                    barFillImage = loadImage("/color.png");
                                    backgroundImage2 = loadImage("/backPic.png");
                                    // Each sub-page panel starts one screen height above the top
                                    // (y = -screenHeight) and uses the shared menu tiles.
                                    armorMenu = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    gameState2 = 16;
                                    mainPanel.nextState = 16;
                                    break;
                                case 1:
                                    equipPage = 0;
                                    equipIndex = 0;
                                    cursorBase = 0;
                                    armorPage = 0;
                                    loadBagSlice(0);
                                    cellSheetA = loadImage("/equipImg.png");

                                    manImages = new Image[2];

                                    manImages[0] = loadImage("/man0.png");

                                    manImages[1] = loadImage("/man1.png");

                                    boxImage = loadImage("/box.png");
                                    bannerImage = loadImage("/boxIndex.png");
                                    boxFrameImages = new Image[3];
                                    boxFrameImages[0] = loadImage("/bx0.png");

                                    boxFrameImages[1] = loadImage("/bx1.png");

                                    boxFrameImages[2] = loadImage("/bx2.png");

                                    backgroundImage2 = loadImage("/backPic.png");
                                    skillPanel = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    gameState2 = 17;
                                    mainPanel.nextState = 17;
                                    break;
                                case 2:
                                    cursorRow = 0;
                                    cursorIndex = 0;
                                    itemLevels = new byte[12];
                                    loadTempSlice(0);
                                    armImage = loadImage("/arm.png");
                                    boxImage = loadImage("/box.png");
                                    bannerImage = loadImage("/boxIndex.png");
                                    boxFrameImages = new Image[3];
                                    boxFrameImages[0] = loadImage("/px0.png");

                                    boxFrameImages[1] = loadImage("/px1.png");

                                    boxFrameImages[2] = loadImage("/px2.png");

                                    backgroundImage2 = loadImage("/backPic.png");
                                    manualMenu = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    gameState2 = 20;
                                    mainPanel.nextState = 20;
                                    break;
                                case 3:
                                    backgroundImage2 = loadImage("/backPic.png");
                                    itemPanel = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    currentSlot = 0;
                                    labelWidth = font.stringWidth(spellTable[currentSlot][0]) + 10;
                                    gameState2 = 23;
                                    mainPanel.nextState = 23;
                                    break;
                                case 4:
                                    // Task text is chosen by currentSection and wrapped at a fixed
                                    // 100 pixels.
                                    dialogLines = wrapText(taskTexts[currentSection], 100);
                                    backgroundImage2 = loadImage("/backPic.png");
                                    bottomPanel = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    gameState2 = 24;
                                    mainPanel.nextState = 24;
                                    break;
                            }
                            break;
                    }

                    break;
                case 16:
                    if (keyAction == -7) {
                        // Leaving a sub-page is ignored while its panel offset is not 0. Once
                        // allowed, the menu images are reloaded and the panel's nextState returns
                        // to 15. The other pages also restore mainPanel.selection, so the cursor
                        // lands back on the entry that opened them.
                        if (!(armorMenu.offset != 0)) {
                            loadMenuImages();
                            armorMenu.handleKey(-6);
                            armorMenu.nextState = 15;
                        }
                    }
                    break;
                case 17:
                    // Here keyAction itself is overwritten with the normalized code. After this
                    // state runs, keyAction no longer holds the raw key.
                    keyAction = normalizeKeyCode(keyAction);
                    if (keyAction == -7) {
                        if (!(skillPanel.offset != 0)) {
                            loadMenuImages();
                            skillPanel.handleKey(-6);
                            skillPanel.nextState = 15;
                            mainPanel.selection = 1;
                        }
                    } else if (keyAction == -1) {
                        // equipIndex 0 to 3 are the four bonus slots and 4 means the bag list. Up
                        // stops at slot 0. Pressing up from the bag jumps back to slot 3.
                        if (equipIndex < 4) {
                            --equipIndex;
                            if (equipIndex < 0) {
                                equipIndex = 0;
                            }

                        } else {
                            equipIndex = 3;
                        }
                    } else if (keyAction == -2) {
                        // Down increments only below 4, so it can step from slot 3 into the bag
                        // but never past 4.
                        if (equipIndex < 4) {
                            ++equipIndex;
                        }
                    } else if (keyAction == -3) {
                        if (equipIndex < 4) {
                            --equipIndex;
                            if (equipIndex < 0) {
                                equipIndex = 0;
                            }
                        } else {
                            // In the bag, armorPage is the absolute entry (0 to 35). cursorBase is
                            // the first of three entries loaded into armorData, and the rule is
                            // cursorBase <= armorPage <= cursorBase + 2. For example, moving to
                            // armorPage 3 with cursorBase 0 shifts cursorBase to 1 and reloads
                            // from there. cursorBase is capped at 33, so the last window covers 33
                            // to 35.
                            --armorPage;
                            if (armorPage < 0) {
                                armorPage = 0;
                            }
                            if (armorPage < cursorBase) {
                                --cursorBase;
                                if (cursorBase < 0) {
                                    cursorBase = 0;
                                }
                                loadBagSlice(cursorBase);
                            }
                        }
                    } else if (keyAction == -4) {
                        if (equipIndex < 4) {
                            if (equipIndex < 4) {
                                ++equipIndex;
                            }
                        } else {
                            ++armorPage;
                            if (armorPage > 35) {
                                armorPage = 35;
                            }
                            if (armorPage - cursorBase > 2) {
                                ++cursorBase;
                                if (cursorBase > 33) {
                                    cursorBase = 33;
                                }
                                loadBagSlice(cursorBase);
                            }
                        }
                    } else if (keyAction == -5) {
                        int available = 0;
                        if (equipIndex < 4) {
                            if (bonusBytes[equipIndex] >= 1) {
                                available = 1;
                            }
                        } else if (armorData[armorPage - cursorBase] >= 1) {
                            available = 1;
                        }

                        // The detail dialog opens only for a bonus slot or bag entry whose count
                        // is at least 1.
                        if (available != 0) {
                            prepareDialog(0);
                            gameState2 = 18;
                        }
                    }

                    break;
                case 18:
                    keyAction = normalizeKeyCode(keyAction);
                    if (keyAction == -7) {
                        buttonImages = null;
                        gameState2 = 17;
                    } else if (keyAction == -3) {
                        // In this dialog left and right only pick option 0 or 1 in actionLocked.
                        // Confirm does not act here; it only raises confirmPending.
                        actionLocked = 0;
                    } else if (keyAction == -4) {
                        actionLocked = 1;
                    } else if (keyAction == -5 || keyAction == 53) {
                        confirmPending = true;
                    }
                    break;
                case 19:
                    keyAction = normalizeKeyCode(keyAction);
                    if (keyAction == -7) {
                        backgrounds = null;
                        buttonImages = null;
                        gameState2 = 23;
                    } else if (keyAction == -3) {
                        // The choice can be changed only when firstIndex is 1. Confirm sets
                        // bossDefeated in either case.
                        if (firstIndex == 1) {
                            actionLocked = 0;
                        }
                    } else if (keyAction == -4) {
                        if (firstIndex == 1) {
                            actionLocked = 1;
                        }
                    } else if (keyAction == -5 || keyAction == 53) {
                        bossDefeated = true;
                    }
                    break;
                case 20:
                    keyAction = normalizeKeyCode(keyAction);
                    if (keyAction == -7) {
                        if (!(manualMenu.offset != 0)) {
                            loadMenuImages();
                            manualMenu.handleKey(-6);
                            manualMenu.nextState = 15;
                            mainPanel.selection = 2;
                        }
                    } else if (keyAction == -1) {
                        // The inventory is a grid three slots wide. Up and down move by 3 and are
                        // undone if they leave 0 to length-1. cursorRow is the top visible row,
                        // and four rows (12 slots, the size of itemLevels) are shown. The view
                        // scrolls once the cursor row is more than 3 below cursorRow. For example,
                        // cursorIndex 12 with cursorRow 0 makes cursorRow 1 and reloads from slot
                        // 3.
                        cursorIndex -= 3;
                        if (cursorIndex < 0) {
                            cursorIndex += 3;
                        }
                        if (cursorIndex / 3 < cursorRow) {
                            --cursorRow;
                            if (cursorRow < 0) {
                                cursorRow = 0;
                            }
                            loadTempSlice(cursorRow * 3);
                        }
                    } else if (keyAction == -2) {
                        cursorIndex += 3;
                        if (cursorIndex > inventorySlots.length - 1) {
                            cursorIndex -= 3;
                        }
                        if (cursorIndex / 3 - cursorRow > 3) {
                            ++cursorRow;
                            if (cursorRow > (inventorySlots.length - 1) / 3) {
                                cursorRow = (inventorySlots.length - 1) / 3;
                            }
                            loadTempSlice(cursorRow * 3);
                        }
                    } else if (keyAction == -3) {
                        // Left and right stay inside the current row. The row starts at
                        // cursorIndex / 3 * 3, so from index 7 the row is 6 to 8.
                        if (cursorIndex > cursorIndex / 3 * 3) {
                            --cursorIndex;
                        }

                    } else if (keyAction == -4) {
                        if (cursorIndex < cursorIndex / 3 * 3 + 2) {
                            ++cursorIndex;
                        }

                    } else if (keyAction == -5) {
                        // itemLevels holds only the visible window, so it is indexed relative to
                        // cursorRow * 3.
                        if (itemLevels[cursorIndex - cursorRow * 3] >= 1) {
                            prepareDialog(1);
                            gameState2 = 21;
                        }
                    }

                    break;
                case 21:
                    keyAction = normalizeKeyCode(keyAction);
                    if (keyAction == -7) {
                        buttonImages = null;
                        gameState2 = 20;
                    } else if (keyAction == -3) {
                        actionLocked = 0;
                    } else if (keyAction == -4) {
                        actionLocked = 1;
                    } else if (keyAction == -5 || keyAction == 53) {
                        // Confirm here only raises exitRequested; the choice itself stays in
                        // actionLocked.
                        exitRequested = true;
                    }
                    break;
                case 23:
                    keyAction = normalizeKeyCode(keyAction);
                    if (keyAction == -7) {
                        if (!(itemPanel.offset != 0)) {
                            loadMenuImages();
                            itemPanel.handleKey(-6);
                            itemPanel.nextState = 15;
                            mainPanel.selection = 3;
                        }
                    } else if (keyAction == -4) {
                        // Item slots run from 0 to 7. Left and right step by one and clamp at the
                        // ends.
                        ++currentSlot;
                        if (currentSlot > 7) {
                            currentSlot = 7;
                        }

                    } else if (keyAction == -3) {
                        --currentSlot;
                        if (currentSlot < 0) {
                            currentSlot = 0;
                        }

                    } else if (keyAction == -1) {
                        // Up moves slots 3 to 7 back by 3 and slot 2 to 0. Slots 0 and 1 do not
                        // move.
                        if (currentSlot >= 3 && currentSlot <= 7) {
                            currentSlot -= 3;
                        } else if (currentSlot == 2) {
                            currentSlot -= 2;
                        }

                    } else if (keyAction == -2) {
                        // Down adds 3 for slots up to 4, so slot 4 becomes 7 and slots 5 to 7 stay
                        // put.
                        if (currentSlot <= 4) {
                            currentSlot += 3;
                        }

                    } else if (keyAction == -5) {
                        prepareDialog(-1);
                        gameState2 = 19;
                    }
                    break;
                case 24:
                    // This page and page 16 compare the raw keyAction without normalizing it.
                    if (keyAction == -7) {
                        if (!(bottomPanel.offset != 0)) {
                            loadMenuImages();
                            bottomPanel.handleKey(-6);
                            bottomPanel.nextState = 15;
                            mainPanel.selection = 4;
                        }
                    }
                    break;
                case 30:
                case 34:
                    backgrounds = null;
                    // States 30 and 34 return to whatever state pageIndex holds, after releasing
                    // the backgrounds.
                    gameState2 = pageIndex;
                    break;
            }

        } else {
            // While an animation is running, keys are not routed by screen state. A digit key 0 to
            // 9 is stored as its value in byteSlotB at position bottomShakeCount, and every other
            // key is ignored. byteSlotB holds 4 entries, so bottomShakeCount must stay between 0
            // and 3 when a digit arrives.
            switch (keyAction) {
                case 48: //key 0
                    byteSlotB[bottomShakeCount] = (byte) 0;
                    break;
                case 49: //key 1
                    byteSlotB[bottomShakeCount] = (byte) 1;
                    break;
                case 50: //key 2
                    byteSlotB[bottomShakeCount] = (byte) 2;
                    break;
                case 51: //key 3
                    byteSlotB[bottomShakeCount] = (byte) 3;
                    break;
                case 52: //key 4
                    byteSlotB[bottomShakeCount] = (byte) 4;
                    break;
                case 53: //key 5
                    byteSlotB[bottomShakeCount] = (byte) 5;
                    break;
                case 54: //key 6
                    byteSlotB[bottomShakeCount] = (byte) 6;
                    break;
                case 55: //key 7
                    byteSlotB[bottomShakeCount] = (byte) 7;
                    break;
                case 56: //key 8
                    byteSlotB[bottomShakeCount] = (byte) 8;
                    break;
                case 57: //key 9
                    byteSlotB[bottomShakeCount] = (byte) 9;
                    break;
            }
        }

        // Cleared last, so a key is consumed even after initGame or a state change above.
        this.dirty = false;
    }
}
