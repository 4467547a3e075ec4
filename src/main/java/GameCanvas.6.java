import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
        extends Canvas
        implements Runnable {
    public static String[] mainMenuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};

    public static String noRecordText = "没有记录";

    public static byte soundOn = 1;

    public boolean hasRecord = false;

    public static Image dialogFrame;

    public static Image[] manImages;

    public static Image[] skillImages;

    public static Image attackImage;

    public static Image cursorImage;

    public static Image introLogo;

    public static Image introFlash;

    public static Image[] bodyImages;

    public static Image logoImage;

    public static Image[] boxFrameImages;

    public static Actor player;

    public static int actorCount;

    public static int effectCount;

    public static Actor[] actors = new Actor[200];

    public static int frameCounter;

    public static byte[] inventorySlots;

    public static Image iconImage;

    public static Image gemIcon;

    public static int levelState;

    public boolean animRunning = false;

    public int introFade;

    public boolean isGameOver;

    public int messageDirection = 1;

    public static int needRedraw = 0;

    public static final String[] shopNames = {"物品店铺", "装备店铺"};

    public static final String[] onOffLabels = {"关", "开"};

    public static byte stateCode;

    public static byte gameState2;

    public static byte[] eventFlags;

    public static int fadeTick = 0;

    public static final Font font = Font.getFont(0, 1, 8);

    public static final int fontHeight = font.getHeight();

    public static int screenWidth;

    public static int screenHeight;

    public static Image frameImage;

    public static String[] dialogText;

    public static String[] dialogLines;

    public static int panelWidth;

    public static int panelHeight;

    public static Image numberImage;

    public String[] creditLines;

    public static Image backgroundImage;

    public static String[] helpLines;

    public static String statusText;

    public static Image backgroundImage2;

    public static Image boxImage;

    public static Image bannerImage;

    public static byte[] itemCounts;

    public static Graphics graphics;

    public static Image armImage;

    public static Image arrowImage;

    public static Image armorIcon;

    public static Image barImage2;

    public static Image cellSheetA;

    public static Image barFillImage;

    public static byte[] bonusBytes;

    public static Image[] mainImages;

    public static Image[] diaRectImages;

    public static Image[] listIcons;

    public static final String[] buyOptions = {"买进", "取消"};

    public static final String[] sellOptions = {"卖出", "取消"};

    public static Image[] backgrounds;

    public Menu mainPanel;

    public Menu itemPanel;

    public Menu armorMenu;

    public Menu skillPanel;

    public Menu manualMenu;

    public Menu dialogPanel;

    public Menu bottomPanel;

    public int menuCursor = 0;

    public int selectedIndex;

    public int charIndex;

    public int levelIndex;

    public boolean dialogDone;

    public int scrollOffset;

    public byte[] byteSlotA = new byte[4];

    public int barValue;

    public byte bottomShakeCount;

    public boolean downHeld;

    public int baseX;

    public int baseY;

    public boolean bottomBarVisible = false;

    public int bottomBarHeight;

    public int messageSpeed = 5;

    public boolean compact;

    public String messageText;

    public int messageX;

    public int messageY;

    public int messageLoops = 0;

    public int messageState;

    private int bottomOffsetY;

    private int bottomOffsetX;

    private int textScrollY;

    public String hintText = "";

    public int progress;

    public int progressMax;

    public int lastViewY;

    public static final String[] levelMessages = {"等级未达到，不可以升级", "可以升级"};

    public static final String[] skillLabels = {"伤害：", "消耗魔法：", "最大等级：", "需要技能点："};

    public static final String[] skillErrorMessages = {"没有足够的技能点", "不可以升级！"};

    public static final String[] resourceLabels = {"血", "内力"};

    public static Effect[] effects = new Effect[200];

    /**
     * Draws one frame for the current gameState2. The Graphics is kept in the static graphics
     * field only while this runs, so the helpers called from here can reach it. It is cleared
     * again at the end, so nothing may draw through it outside paint.
     */
    protected final void paint(Graphics g) {
        if (g == null) {
            return;
        }
        graphics = g;
        graphics.setFont(font);
        // gameState2 alone picks the screen. Several cases also advance animation counters or
        // change state while drawing, so every repaint moves the game forward.
        switch (gameState2) {
            case 1:
                // Intro timing: the logo shows while fadeTick is below 30 and the flash image
                // while it is 30 to 59. From 60 on this case draws nothing. Anchor 3 is
                // HCENTER|VCENTER, and 20, used elsewhere, is TOP|LEFT.
                if (fadeTick >= 30) {
                    if (fadeTick < 60 &&
                            introFlash != null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(introFlash, screenWidth / 2, screenHeight / 2, 3);
                    }
                    break;
                }
                if (introLogo != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(introLogo, screenWidth / 2, screenHeight / 2, 3);
                }

                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                for (int i = 0;
                     i < effectCount; i++) {
                    if (effects[i] != null)
                        effects[i].draw(baseX, baseY);
                }
                // progressMax must be positive, since the bar divides by it. Capping progress at
                // progressMax - 1 keeps the bar just short of full. For example, with a 240-pixel
                // screen the bar is 200 wide, and progress 50 of 100 fills 100 pixels.
                if (progress > progressMax - 1) {
                    progress = progressMax - 1;
                }
                graphics.setColor(65280);
                graphics.fillRect(20, screenHeight - 26, (screenWidth - 40) *
                        progress / progressMax, 6);
                graphics.setColor(16777215);
                graphics.drawRect(20, screenHeight - 26, screenWidth - 40, 6);


                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(mainImages[0], 0, 0, 20);

                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.drawImage(mainImages[3], (screenWidth -
                                mainImages[3].getWidth() / 6) / 2 + 10 -
                                mainImages[3]
                                        .getWidth() / 2,
                        (screenHeight - mainImages[3].getHeight()) / 2 - 40, 20);

                // The prompt blinks: it shows for two frames and hides for two.
                if (frameCounter % 4 < 2) {
                    int textWidth = 0;
                    int textX = 0;
                    textWidth = font.stringWidth("按任意键继续");
                    // The 29 taken off here is added back at the draw call, so the text ends up
                    // centred.
                    textX = (screenWidth - textWidth) / 2 - 24 - 5;
                    int textY = screenHeight - 52;
                    g.setClip(textX + 29, textY + 7, textWidth, 25);
                    drawOutlinedText("按任意键继续", textX + 29, textY + 7, 14034179, 16776960);
                }
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawTextPanel(dialogLines, 0, 0, screenWidth, screenHeight);
                break;
            case 4: {
                graphics.drawImage(mainImages[0], 0, 0, 20);
                String[] arrayPanelTheme = new String[mainMenuItems.length];
                int i;
                for (i = 0; i < mainMenuItems.length; i++) {
                    arrayPanelTheme[i] = mainMenuItems[i];
                }
                // onOffLabels[soundOn] only works if soundOn is 0 or 1. The on/off suffix is left
                // out when levelState is 3.
                if (levelState != 3) {
                    arrayPanelTheme[2] = mainMenuItems[2] + onOffLabels[soundOn];
                }

                // With no saved record, the second menu entry shows noRecordText in place of its
                // label.
                if (!hasRecord)
                    arrayPanelTheme[1] = noRecordText;

                // Only the highlighted entry is measured. Every row below uses this width for its
                // x position and its clip, so rows longer than the selected one are cut to its
                // width.
                i = font.stringWidth(arrayPanelTheme[menuCursor]);
                int k = font.getHeight();
                int j;
                for (j = 0; j < mainMenuItems.length; j++) {
                    if (j == menuCursor) {
                        // The two markers sit beside the selected row and move 1 pixel each frame
                        // in opposite phase, which gives them a jitter.
                        graphics.drawImage(bodyImages[0],
                                (screenWidth - i) / 2 - 16 - 5 + frameCounter % 2,
                                53 + menuCursor * (k + 2), 20);

                        graphics.drawImage(bodyImages[1],
                                (screenWidth - i) / 2 + i + 5 + (frameCounter + 1) % 2,
                                53 + menuCursor * (k + 2),
                                20);
                    }

                }
                for (j = 0; j < mainMenuItems.length; j++) {
                    graphics.setClip((screenWidth - i) / 2, 50 + j * (k + 2), i, k);
                    drawOutlinedText(arrayPanelTheme[j], (screenWidth - i) / 2, 50 + j * (k + 2), 14034179, 16776960);
                }

                arrayPanelTheme = null;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            }


            case 6:
            case 8:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 30:
            case 32:
            case 33:
            case 34:
                // States 16, 17, 20, 23 and 24 redraw the map only while their menu has a nonzero
                // state, so that menu must not be null here. States 18, 19, 21 and 30 never redraw
                // the map in this block, and the previous frame stays beneath their panels.
                if (gameState2 == 6 || gameState2 == 11 || gameState2 == 12 || gameState2 == 8 ||
                        gameState2 == 15 || (gameState2 == 16 && armorMenu.state != 0) ||
                        (gameState2 == 17 && skillPanel.state != 0) ||
                        (gameState2 == 20 && manualMenu.state != 0) ||
                        (gameState2 == 23 && itemPanel.state != 0) ||
                        (gameState2 == 24 && bottomPanel.state != 0) || gameState2 == 34 ||
                        gameState2 == 13 || gameState2 == 33 ||
                        gameState2 == 32) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawMapView();
                    // Flash effect on a three-frame cycle: white, then black, then no fill.
                    if (animRunning || bottomBarVisible) {
                        if (frameCounter % 3 == 0) {
                            graphics.setColor(16777215);
                        } else if (frameCounter % 3 == 1) {
                            graphics.setColor(0);
                        }
                        if (frameCounter % 3 != 2) {
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }
                    updateOutro();
                    updateHitEffect();

                    // collect visible actors and sort them by depth before drawing
                    int[] arrayActor = new int[actorCount];
                    int[] arrayByteMajor = new int[actorCount];
                    int n = 0;
                    for (int k = 0; k < arrayByteMajor.length; k++) {
                        if (isOnScreen(actors[k])) {
                            arrayByteMajor[n] = (actors[k]).posY + (actors[k]).offsetY;
                            arrayActor[n] = k;
                            n++;
                        }
                    }
                    for (int k = 0; k < n; k++) {
                        for (int j = k + 1; j < n; j++) {
                            if (arrayByteMajor[k] > arrayByteMajor[j]) {
                                int t = arrayByteMajor[k];
                                arrayByteMajor[k] = arrayByteMajor[j];
                                arrayByteMajor[j] = t;
                                t = arrayActor[k];
                                arrayActor[k] = arrayActor[j];
                                arrayActor[j] = t;
                            }
                        }
                    }
                    // type 23 actors are only drawn together with the type 20 actor they belong to
                    for (int k = 0; k < n; k++) {
                        // Type 23 actors are never drawn directly. Each one is drawn right after
                        // the type 20 actor whose linkId equals its linkedTo, whether or not the
                        // type 23 actor is itself on screen. Only the first match is drawn. This
                        // scan reads all 200 slots, so every entry of actors must hold an Actor.
                        if ((actors[arrayActor[k]]).type != 23) {
                            (actors[arrayActor[k]]).draw(baseX, baseY);
                            if ((actors[arrayActor[k]]).type == 20) {
                                for (int j = 0; j < 200; j++) {
                                    if ((actors[j]).type == 23 && (actors[arrayActor[k]]).linkId ==
                                            (actors[j]).linkedTo) {
                                        (actors[j]).draw(baseX, baseY);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    for (int k = 0; k < effectCount; k++) {
                        if (effects[k] != null)
                            effects[k].draw(baseX, baseY);
                    }

                    // Overlays are drawn after the actors and effects, so they always sit on top
                    // of the map.
                    drawStatusBars();
                    drawHint();
                    drawMinimap();
                    update();
                    drawShopPanel();
                    drawSkillPanel();
                    drawSpellWarning();
                }


                if (gameState2 == 11) {

                    drawPauseMenu((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);

                } else if (gameState2 == 13 || gameState2 == 33) {

                    // The defeat or mission-complete panel stays up for 20 frames. After that the
                    // progress arrays are replaced with fresh zeroed ones and the state moves to
                    // 31, with frameCounter restarting from 0.
                    if (frameCounter >= 20) {
                        bonusBytes = new byte[4];

                        eventFlags = new byte[36];

                        inventorySlots = new byte[36];

                        itemCounts = new byte[12];
                        gameState2 = 31;
                        frameCounter = 0;

                    } else {
                        drawFrame(backgrounds, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
                        graphics.setColor(14211288);
                        graphics.setClip((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
                        String str = "";
                        if (gameState2 == 13) {

                            str = "战斗失败";

                        } else {
                            str = "任务完成！";
                        }
                        graphics.drawString(str, (screenWidth - panelWidth) / 2 + 9, (screenHeight - panelHeight) / 2 + 10, 20);


                    }
                }


                switch (gameState2) {
                    case 8:
                        // Dialog box entry: a negative bottomOffsetY grows the box by 2 per frame.
                        // Once it reaches 0, a negative bottomOffsetX slides the portrait in by 7
                        // pixels per step. Text only starts once both offsets have reached 0.
                        int boxHeight = 64;
                        if (bottomOffsetY < 0) {
                            bottomOffsetY += 2;
                        } else if (bottomOffsetX < 0) {
                            bottomOffsetX += 2;
                        }
                        drawFrame(diaRectImages, 0,
                                screenHeight - boxHeight - bottomOffsetY * 2, screenWidth, boxHeight + bottomOffsetY * 2);
                        graphics.setClip(0, screenHeight - boxHeight - dialogFrame.getHeight(), screenWidth, dialogFrame
                                .getHeight() + boxHeight);
                        // levelIndex 0 puts the portrait at the left edge; any other value puts it
                        // at the right edge.
                        if (levelIndex == 0) {
                            graphics.drawImage(dialogFrame, 0 + bottomOffsetX * 7,
                                    screenHeight - boxHeight - dialogFrame.getHeight(), 20);
                        } else {
                            graphics.drawImage(dialogFrame, screenWidth - bottomOffsetX * 7 - dialogFrame.getWidth(), screenHeight - boxHeight -
                                    dialogFrame.getHeight(), 20);
                        }
                        if (dialogDone) {
                            // The continue arrow bobs by 1 pixel every two frames. It stays still
                            // when the last line of dialogText is on screen.
                            int n = frameCounter / 2 % 2;
                            if (scrollOffset + selectedIndex >= dialogText.length - 1) {
                                n = 0;
                            }
                            graphics.drawImage(frameImage, screenWidth - frameImage
                                            .getWidth() - 4, screenHeight - frameImage
                                            .getHeight() - 4 +
                                    n, 20);
                        }
                        if (bottomOffsetX < 0)
                            break;
                        graphics.setColor(16777215);

                        // Typewriter text: selectedIndex 0 means the first line is still being
                        // revealed. Index 1 means the first line is complete and the second line
                        // shows charIndex characters.
                        if (selectedIndex == 0) {

                            graphics.drawString(dialogText[scrollOffset].substring(0, charIndex), 4, screenHeight - boxHeight + 4, 20);

                        } else {

                            graphics.drawString(dialogText[scrollOffset], 4, screenHeight - boxHeight + 4, 20);

                            graphics.drawString(dialogText[scrollOffset + 1].substring(0, charIndex), 4, screenHeight - boxHeight + 24, 20);
                        }

                        // One character is revealed per frame. For a three-character line,
                        // charIndex goes from 0 to 3 over four frames before moving on to the next
                        // line.
                        if (charIndex <= (dialogText[scrollOffset + selectedIndex]).length() - 1) {
                            charIndex++;
                            break;
                        }
                        selectedIndex++;
                        // The box moves to its second line only if dialogText has another entry.
                        // Otherwise selectedIndex is restored and dialogDone marks the page as
                        // finished.
                        if (selectedIndex <= 1 && scrollOffset + selectedIndex <= dialogText.length - 1) {
                            charIndex = 0;

                            break;
                        }
                        selectedIndex--;
                        dialogDone = true;

                        break;

                    case 12:
                        // The credits panel opens from the edges inward, with textScrollY
                        // shrinking by 16 per frame. The text is drawn only once textScrollY is 0,
                        // centred vertically.
                        if (textScrollY > 0) {
                            textScrollY -= 16;
                        } else {
                            textScrollY = 0;
                        }
                        drawFrame(diaRectImages, 0, textScrollY, screenWidth,
                                screenHeight - 2 * textScrollY);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(16777215);
                        int i = (screenHeight - fontHeight * creditLines.length) / 2;
                        for (int n = 0; n < creditLines.length && textScrollY == 0; n++) {
                            graphics.drawString(creditLines[n], 4, i + fontHeight * n, 20);
                        }
                        break;

                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 23:
                    case 24:
                    case 30:
                    case 32:
                    case 34:
                        // Every panel that exists is updated each frame, even when it is hidden.
                        // States 18, 19 and 21 hide the skill, item and manual panels and show
                        // dialogLines in their place.
                        if (mainPanel != null) {
                            mainPanel.update();
                            mainPanel.draw();
                        }
                        if (armorMenu != null) {
                            armorMenu.update();
                            armorMenu.draw();
                        }

                        if (skillPanel != null) {
                            skillPanel.update();
                            if (gameState2 != 18) {
                                skillPanel.draw();
                            }
                        }
                        if (manualMenu != null) {
                            manualMenu.update();
                            if (gameState2 != 21) {
                                manualMenu.draw();
                            }
                        }
                        if (itemPanel != null) {
                            itemPanel.update();
                            if (gameState2 != 19) {
                                itemPanel.draw();
                            }
                        }
                        if (bottomPanel != null) {
                            bottomPanel.update();
                            bottomPanel.draw();
                        }


                        if (gameState2 == 19 || gameState2 == 18 || gameState2 == 21) {
                            drawTextPanel(dialogLines, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
                        }

                        if ((gameState2 == 30 || gameState2 == 32) || gameState2 == 34) {
                            int panelX = (screenWidth - panelWidth) / 2;
                            int panelY = (screenHeight - panelHeight) / 2;
                            drawFrame(backgrounds, panelX, panelY, panelWidth, panelHeight);
                            graphics.setColor(14211288);
                            graphics.setClip(panelX + 9, panelY + 10, panelWidth, panelHeight);
                            if (gameState2 == 34) {
                                graphics.drawString(skillErrorMessages[0], panelX + 9, panelY + 10, 20);
                                graphics.drawString(skillErrorMessages[1], panelX + 9, panelY + 10 + fontHeight, 20);
                            } else {
                                if (gameState2 == 30) {
                                    graphics.drawString("等级不够！", panelX + 9, panelY + 10, 20);
                                } else if (gameState2 == 32) {
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    graphics.drawString("正在保存数据...", panelX + 9, panelY + 10, 20);
                                    // Saving happens on frame 1, so the saving text has already
                                    // been shown once. On the next frame the panel images are
                                    // released and play resumes in state 6.
                                    if (frameCounter == 1) {

                                        saveRole();

                                    } else if (frameCounter > 1) {

                                        backgrounds = null;
                                        gameState2 = 6;

                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            case 31:
                drawHealthBar(g);
                break;


        }


        // Letterbox bars grow with introFade. Once they are at least 40 high, the top bar shows
        // four cells of attackImage, a strip 12 cells wide. Each byteSlotA entry picks which cell
        // is shown by shifting the image under the clip.
        if (animRunning) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, introFade);
            graphics.fillRect(0, screenHeight - introFade, screenWidth, introFade);
            if (introFade >= 40) {
                for (int j = 0; j < 4; j++) {
                    graphics.setClip(screenWidth / 2 + (j - 2) * attackImage.getWidth() / 12, fontHeight + 8, attackImage
                            .getWidth() / 12, attackImage.getHeight());
                    graphics.drawImage(attackImage, screenWidth / 2 + (j - 2) * attackImage

                                    .getWidth() / 12 - this.byteSlotA[j] * attackImage.getWidth() / 12, fontHeight + 8,
                            20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                graphics.setColor(16711680);
                // The bar width is 40 - barValue / 2. barValue 0 gives a full 40 pixels and 80
                // gives an empty bar, inside a 42 by 5 outline.
                graphics.fillRect(screenWidth / 2 - 2 * attackImage.getWidth() / 12, fontHeight * 2 + 10, 40 - this.barValue / 2, 4);
                graphics.setColor(16777215);
                graphics.drawRect(screenWidth / 2 - 2 * attackImage.getWidth() / 12 - 1, fontHeight * 2 + 9, 42, 5);
                graphics.setColor(0);
            }

            int i;
            // bottomShakeCount must not exceed 4, the length of byteSlotA.
            for (i = 0; i < this.bottomShakeCount; i++) {
                graphics.setClip(screenWidth / 2 + (i - 2) * attackImage.getWidth() / 12, screenHeight - (fontHeight + 8), attackImage
                        .getWidth() / 12, attackImage.getHeight());
                graphics.drawImage(attackImage, screenWidth / 2 + (i - 2) * attackImage

                                .getWidth() / 12 - this.byteSlotA[i] * attackImage.getWidth() / 12, screenHeight - (fontHeight + 8),
                        20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        // This is the same letterbox and cell display as above, but driven by bottomBarHeight.
        if (bottomBarVisible) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, bottomBarHeight);
            graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
            if (bottomBarHeight >= 40) {
                int k;
                for (k = 0; k < 4; k++) {
                    graphics.setClip(screenWidth / 2 + (k - 2) * attackImage.getWidth() / 12, fontHeight + 8, attackImage
                            .getWidth() / 12, attackImage.getHeight());
                    graphics.drawImage(attackImage, screenWidth / 2 + (k - 2) * attackImage

                                    .getWidth() / 12 - this.byteSlotA[k] * attackImage.getWidth() / 12, fontHeight + 8,
                            20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                graphics.setColor(16711680);
                graphics.fillRect(screenWidth / 2 - 2 * attackImage.getWidth() / 12, fontHeight * 2 + 10, 40 - this.barValue / 2, 4);
                graphics.setColor(16777215);
                graphics.drawRect(screenWidth / 2 - 2 * attackImage.getWidth() / 12 - 1, fontHeight * 2 + 9, 42, 5);
                graphics.setColor(0);
            }
        }
        if (gameState2 == 6) {
            drawMessage();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            try {
                // The banner shows only when specialPower is exactly 100, and blinks two frames
                // on, two off. Any exception thrown here is swallowed, so a missing player never
                // stops the frame.
                if (player.specialPower == 100 && frameCounter % 4 > 1) {
                    graphics.drawString("必杀槽满", 5, screenHeight - font.getHeight() - 5, 20);
                    graphics.drawString("按0发动", 120, screenHeight - font.getHeight() - 5, 20);
                }
            } catch (Exception exception) {
            }


        }
        // needRedraw is set after every completed paint.
        needRedraw = 1;
        graphics = null;
    }


    /**
     * Frees a panel and the images it used once the panel reports closed. This only happens in
     * states 6 and 15. Images such as manImages, boxImage and boxFrameImages are shared by several
     * panels and are cleared by whichever closes first, so they must be loaded again before the
     * next panel uses them.
     */
    public void releasePanels() {

        switch (gameState2) {

            case 6:
                if (mainPanel != null && mainPanel.closed) {
                    mainPanel = null;
                    manImages = null;
                    listIcons = null;
                    cursorImage = null;
                }
                if (dialogPanel != null && dialogPanel.closed) {
                    dialogPanel = null;
                    stateCode = 0;
                    armImage = null;
                    numberImage = null;
                    backgroundImage2 = null;
                    manImages = null;
                    boxImage = null;
                    bannerImage = null;
                }
                break;

            case 15:
                if (armorMenu != null && armorMenu.closed) {
                    armorMenu = null;
                    arrowImage = null;
                    armorIcon = null;
                    numberImage = null;
                    logoImage = null;
                    barImage2 = null;
                    iconImage = null;
                    gemIcon = null;
                    barFillImage = null;
                }
                if (skillPanel != null && skillPanel.closed) {
                    skillImages = null;
                    skillPanel = null;
                    cellSheetA = null;
                    boxImage = null;
                    bannerImage = null;
                    boxFrameImages = null;
                }
                if (manualMenu != null && manualMenu.closed) {
                    manualMenu = null;
                    armImage = null;
                    boxImage = null;
                    boxFrameImages = null;
                }
                if (itemPanel != null && itemPanel.closed) {
                    itemPanel = null;
                }
                if (bottomPanel != null && bottomPanel.closed) {
                    bottomPanel = null;
                }

        }
    }


    /**
     * A null hintText draws nothing, while the empty default draws an empty string. The hint is
     * right-aligned 40 pixels in from the edge, with its clip limited to the top 80 pixels.
     */
    public void drawHint() {
        if (hintText != null) {
            graphics.setClip(0, 0, screenWidth, 80);
            drawOutlinedText(hintText, screenWidth - 40 - font.stringWidth(hintText), 4, 0, 16776960);
        }
    }


    /**
     * The bar starts fully above the screen, one text line plus 6 pixels, and slides down 5 pixels
     * per frame from the next drawMessage call.
     */
    public void showMessage(String message) {
        this.messageY = -(this.fontHeight + 6);
        this.messageSpeed = 5;
        this.messageState = 0;
        this.messageText = message;

        this.messageDirection = 1;
        this.compact = true;
    }


    /**
     * Message state machine. The bar slides down until messageY reaches 0, and then the text
     * scrolls in from the right edge at 3 pixels per frame. After one full pass, messageDirection
     * turns negative and the bar slides back up. Once it is fully hidden, hideMessage stops
     * further drawing.
     */
    public void drawMessage() {
        if (this.compact) {
            drawFrame(diaRectImages, 0, this.messageY, screenWidth, this.fontHeight + 6);

            // messageY is snapped to exactly 0 because steps of 5 can overshoot it.
            if (this.messageDirection > 0 && this.messageState == 0 && this.messageY >= 0) {

                this.messageY = 0;
                this.isGameOver = true;

                this.messageX = screenWidth;
                this.messageState = 1;
                this.messageLoops = 0;
            }
            if ((this.messageDirection > 0 && this.messageY < 0) || (this.messageDirection < 0 && this.messageY > -(this.fontHeight + 6))) {

                this.messageY += this.messageDirection * this.messageSpeed;
            }
            graphics.setClip(0, 0, screenWidth, this.fontHeight + 6);

            graphics.setColor(16776960);

            graphics.drawString("消息：", 4, this.messageY + 3, 20);


            if (this.messageState >= 1) {
                this.messageX -= 3;
                graphics.setClip(font.stringWidth("消息："), 3, screenWidth - font
                        .stringWidth("消息：") - 4, this.fontHeight + 6);
                graphics.setColor(16777215);
                graphics.drawString(this.messageText, this.messageX, this.messageY + 3, 20);
                // The text restarts only after moving left by its own width plus the clip width.
                // For example, with a 240-pixel screen and a 36-pixel label, the clip is 200 wide,
                // so a 100-pixel message wraps when messageX drops below -300.
                if (this.messageX < -font.stringWidth(this.messageText) - (screenWidth - font
                        .stringWidth("消息：") - 4)) {
                    this.messageLoops++;

                    this.messageX = screenWidth;
                    if (this.messageLoops >= 1) {
                        this.messageState = 0;
                        this.messageDirection = -1;
                    }
                }
            }
            if (this.messageDirection < 0 && this.messageY <= -(this.fontHeight + 6)) {
                hideMessage();
            }
        }
    }


    /**
     * Clearing compact stops drawMessage from drawing anything. The gc call is only a request to
     * the VM.
     */
    public void hideMessage() {
        this.compact = false;
        System.gc();
    }

}
