import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
  implements Runnable
{
  public static String statusText;
  public static final String[] equipCategories = { "帽子", "武器", "衣服", "指环", "背包" };
  public static final String[] onOffLabels = { "关", "开" };
  public static byte Difficulty;
  public static byte gameState2;
  public boolean loading;
  /**
   * MIDP constants: system face (0), bold style (1), small size (8).
   */
  public static final Font font = Font.getFont(0, 1, 8);
  public static final int fontHeight = font.getHeight();
  public static ListBox cacheLayer;
  public static int screenWidth;
  public static int screenHeight;
  public static Random random = new Random();
  public static Image[] cellImages;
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
  public static Image cellSheetA;
  public static Image[] boxFrameImages;
  public static Image[] manImages;
  public static Image backgroundImage2;
  public byte[][] attributeLayer;
  public static Actor player;
  public static int actorCount;
  public static Actor[] actors = new Actor[200];
  public static Effect[] effects = new Effect[200];
  public int drawWidth;
  public int mapRows;
  public int frameCount;
  public boolean needsInit = true;
  public static int frameCounter;
  public static String[] dialogLines;
  public int progress;
  public static Graphics graphics;
  /**
   * Entries 0 to 3 form the left column of equipment slots; entries 4 to 6 form the bottom row.
   */
  public int[] slotXs = { 60, 60, 60, 60, 55, 94, 133 };
  public int[] slotYs = { 20, 70, 120, 170, 230, 230, 230 };
  public static byte[] bonusBytes;
  public static byte[] armorData;
  public static byte[] itemLevels;
  public static int equipIndex;
  public static int armorPage;
  public static int cursorBase;
  public static int cursorRow;
  public static int cursorIndex;
  public int minLevel;
  public int depth;
  public boolean compact;
  public int[] xPositions = { 22, 23, 90, 95, 24 };
  public int[] yPositions = { 21, 102, 175, 29, 23 };
  /**
   * There are eight skill cells, paired index by index with cellY; cellX.length drives the
   * skill-screen loops.
   */
  public int[] cellX = { 51, 129, 43, 105, 167, 43, 105, 167 };
  public int[] cellY = { 70, 70, 152, 152, 152, 234, 234, 234 };
  public int currentSlot;
  public int labelWidth;
  public int chapter;
  public int fillCount = 0;
  public int[] skillLevels = new int[8];
  public boolean hasGrid;
  public boolean finished;
  public int savedX;
  public int savedY;
  public boolean exitRequested2;
  public String hintText = "";

  public Actor addUnit(int type, int level, int col, int row, String enabledFlag)
  {
    // frameCount is incremented before use, so the first actor gets 1 and each later one a larger
    // value.
    this.frameCount += 1;
    Actor actor = new Actor(type, this.frameCount);
    actor.setLevel(level);
    actor.col = col;
    actor.row = row;
    // Only the exact string "false" disables the actor; any other text keeps the default. A null
    // flag throws NullPointerException.
    if (enabledFlag.compareTo("false") == 0)
      actor.enabled = false;
    actor.shortXMapPosition = "";
    actor.speed = "";
    // actors holds 200 entries, so actorCount must stay below 200.
    actors[actorCount] = actor;

    actorCount += 1;
    return actor;
  }

  public void startScreen(String text)
  {
    this.loading = true;
    this.finished = false;
    this.hasGrid = false;
    frameCounter = 0;
    progress = 0;
    // The image is loaded only when absent; release() clears it, so the next screen loads it
    // again.
    if (numberImage == null)
      numberImage = loadImage("/number.png");
    hintText = text;
    needsInit = false;
    gameState2 = 9;
  }

  public void release()
  {
    // Entities are spawned before the caches are dropped below.
    if (this.hasGrid)
    {
      // spawn an entity for every grid cell whose value lies above the threshold
      for (int i = 0; i < this.drawWidth; i++)
        for (int j = 0; j < this.mapRows; j++)
          if (this.attributeLayer[i][j] > this.minLevel)
          {
            // A cell one above minLevel gives type 0; with minLevel 3, a cell value of 5 gives
            // type 1.
            int entityType = this.attributeLayer[i][j] - (this.minLevel + 1);
            // The unsigned shift clears the sign bit, so the result is always between 1 and
            // 536870912 inclusive.
            int randomValue = (random.nextInt() >>> 1) / 4 + 1;
            spawnEntity(entityType, randomValue, i, j, null, null);
          }
    }
    needsInit = true;
    numberImage = null;
    cacheLayer = null;
    // The references are cleared first so the collector can reclaim the images.
    System.gc();

    // The saved scroll position is restored once; the flag is then cleared so later releases skip
    // this step.
    if (this.exitRequested2)
    {
      initScroll(this.savedX, this.savedY);
      this.exitRequested2 = false;
    }

    this.loading = false;
    gameState2 = 6;
  }

  public final void drawFrame(Image[] images, int x, int y, int width, int height)
  {
    // The fill is clipped 2 pixels inside the frame, so the outer 2-pixel ring is left for the
    // border drawn below.
    graphics.setClip(x + 2, y + 2, width - 4, height - 4);
    graphics.setColor(4002306);
    graphics.fillRect(x, y, width, height);

    graphics.setClip(0, 0, screenWidth, screenHeight);
    int tileWidth = images[0].getWidth();
    int tileHeight = images[0].getHeight();
    if ((gameState2 == 8) || (this.compact))
    {
      graphics.setColor(14399061);
      graphics.drawLine(x, y, x + width - 1, y);
      graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
      graphics.drawLine(x, y, x, y + height - 1);
      graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);

      graphics.setColor(7162112);
      graphics.drawLine(x, y + 1, x + width - 1, y + 1);
      graphics.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
      graphics.drawLine(x + 1, y, x + 1, y + height - 1);
      graphics.drawLine(x + width - 2, y, x + width - 2, y + height - 1);
    }
    else
    {
      // (width - 2*tileWidth)/tileWidth + 1 edge tiles can run into the right or bottom corner.
      // For example, width 100 and tile width 16 give 5 tiles. The corners are drawn afterwards,
      // so they cover the overrun.
      for (int k = 0; k < (width - 2 * tileWidth) / tileWidth + 1; k++)
      {
        graphics.drawImage(images[1], x + tileWidth + tileWidth * k, y, 20);
        graphics.drawImage(images[6], x + tileWidth + tileWidth * k, y + height - tileHeight, 20);
      }
      for (int k = 0; k < (height - 2 * tileHeight) / tileHeight + 1; k++)
      {
        graphics.drawImage(images[3], x, y + tileHeight + tileHeight * k, 20);
        graphics.drawImage(images[4], x + width - tileWidth, y + tileHeight + tileHeight * k, 20);
      }
    }

    // Tiles 0, 2, 5 and 7 are the top-left, top-right, bottom-left and bottom-right corners.
    // Anchor 20 is TOP|LEFT.
    graphics.drawImage(images[0], x, y, 20);
    graphics.drawImage(images[2], x + width - tileWidth, y, 20);
    graphics.drawImage(images[5], x, y + height - tileHeight, 20);
    graphics.drawImage(images[7], x + width - tileWidth, y + height - tileHeight, 20);
  }

  public void drawPanel(Image[] images, int x, int y, int width, int height)
  {
    // The loops run to count+1 inclusive, so up to two extra background tiles cover any partial
    // remainder at the right and bottom.
    for (int k = 0; k <= height / backgroundImage2.getHeight() + 1; k++)
    {
      for (int i = 0; i <= width / backgroundImage2.getWidth() + 1; i++)
      {
        graphics.drawImage(backgroundImage2, x + i * backgroundImage2.getWidth(), y + k * backgroundImage2.getHeight(), 20);
      }
    }

    // top and bottom edges
    int partWidth = images[1].getWidth();
    int partHeight = images[1].getHeight() / 4;
    for (int k = 0; k < width / partWidth; k++)
    {
      graphics.setClip(x + k * partWidth, y, partWidth, partHeight);
      graphics.drawImage(images[1], x + k * partWidth, y, 20);

      graphics.setClip(x + k * partWidth, y + height - partHeight, partWidth, partHeight);
      // The bottom edge uses the last quarter of the strip: with a 32-pixel-high image, partHeight
      // is 8 and the image is drawn 24 pixels above the clip, so rows 24 to 31 show.
      graphics.drawImage(images[1], x + k * partWidth, y + height - partHeight - 3 * partHeight, 20);
    }

    // left and right edges
    partWidth = images[1].getWidth() / 2;
    partHeight = images[1].getHeight() / 2;
    for (int k = 0; k < height / partHeight; k++)
    {
      graphics.setClip(x, y + k * partHeight, partWidth, partHeight);
      // The side pieces take the middle half of the strip. With a 32-pixel-high image, partHeight
      // is 16 and the image starts 8 pixels above the clip, so rows 8 to 23 show; the right side
      // is shifted left by partWidth so its right half shows.
      graphics.drawImage(images[1], x, y + k * partHeight - partHeight / 2, 20);

      graphics.setClip(x + width - partWidth, y + k * partHeight, partWidth, partHeight);
      graphics.drawImage(images[1], x + width - partWidth - partWidth, y + k * partHeight - partHeight / 2, 20);
    }

    // corners
    partWidth = images[0].getWidth() / 2;
    partHeight = images[0].getHeight() / 2;
    // images[0] holds the four corners as a 2x2 grid; each clip below exposes one quadrant by
    // shifting the image up or left by one half.
    graphics.setClip(x, y, partWidth, partHeight);
    graphics.drawImage(images[0], x, y, 20);

    graphics.setClip(x + width - partWidth, y, partWidth, partHeight);
    graphics.drawImage(images[0], x + width - partWidth - partWidth, y, 20);

    graphics.setClip(x, y + height - partHeight, partWidth, partHeight);
    graphics.drawImage(images[0], x, y + height - partHeight - partHeight, 20);

    graphics.setClip(x + width - partWidth, y + height - partHeight, partWidth, partHeight);
    graphics.drawImage(images[0], x + width - partWidth - partWidth, y + height - partHeight - partHeight, 20);

    // The clip is still the last corner's rectangle here; each drawScreen case resets it before
    // drawing.
    drawScreen(x, y, width, height);
  }

  public void drawScreen(int x, int y, int width, int height)
  {
    int i = 0;
    switch (gameState2)
    {
    case 16:
      graphics.setClip(0, 0, screenWidth, screenHeight);

      graphics.drawImage(logoImage, x + xPositions[0], y + yPositions[0], 20);

      graphics.drawImage(arrowImage, x + xPositions[4], y + yPositions[4], 20);

      graphics.drawImage(gemIcon, x + xPositions[1] + armorIcon.getWidth() / 2 + 5, y + yPositions[1] + 3, 20);

      graphics.drawImage(gemIcon, x + xPositions[1] + armorIcon.getWidth() / 2 + 5, y + yPositions[1] + armorIcon.getHeight() / 4 + 4, 20);

      graphics.drawImage(gemIcon, x + xPositions[1] + armorIcon.getWidth() / 2 + 5, y + yPositions[1] + armorIcon.getHeight() / 2 + 5, 20);

      // HP, MP and experience bars, drawn in 2-pixel segments
      i = 0;
      // The bar is drawn in 2-pixel slices from 0 up to and including hp*47/maxHp, so it is 48
      // slices (96 px) when full and one slice even at 0 hp. With hp 30 of 60, that is 24 slices
      // (48 px). maxHp, maxMp and maxExp must be nonzero, or the division throws
      // ArithmeticException.
      while (i <= player.hp * 47 / player.maxHp)
      {
        graphics.setClip(x + xPositions[1] + armorIcon.getWidth() / 2 + 6 + i * 2, y + yPositions[1] + 4, 2, 12);

        graphics.drawImage(barFillImage, x + xPositions[1] + armorIcon.getWidth() / 2 + 6 + i * 2, y + yPositions[1] + 4, 20);

        i += 1;
      }
      i = 0;
      while (i <= player.mp * 47 / player.maxMp)
      {
        graphics.setClip(x + xPositions[1] + armorIcon.getWidth() / 2 + 6 + i * 2, y + yPositions[1] + armorIcon.getHeight() / 4 + 5, 2, 12);

        graphics.drawImage(barFillImage, x + xPositions[1] + armorIcon.getWidth() / 2 + 4 + i * 2, y + yPositions[1] + armorIcon.getHeight() / 4 + 5, 20);

        i += 1;
      }
      i = 0;
      while (i <= player.exp * 47 / player.maxExp)
      {
        graphics.setClip(x + xPositions[1] + armorIcon.getWidth() / 2 + 6 + i * 2, y + yPositions[1] + armorIcon.getHeight() / 2 + 6, 2, 12);

        graphics.drawImage(barFillImage, x + xPositions[1] + armorIcon.getWidth() / 2 + 2 + i * 2, y + yPositions[1] + armorIcon.getHeight() / 2 + 6, 20);

        i += 1;
      }

      graphics.setClip(x + xPositions[1], y + yPositions[1], armorIcon.getWidth() / 2, armorIcon.getHeight());

      // armorIcon holds two frames side by side; frameCounter / 2 % 2 picks the left or right
      // half, switching every second frame.
      graphics.drawImage(armorIcon, x + xPositions[1] - frameCounter / 2 % 2 * armorIcon.getWidth() / 2, y + yPositions[1], 20);

      graphics.setClip(x + xPositions[2], yPositions[2], barImage2.getWidth() / 2, y + barImage2.getHeight());

      graphics.drawImage(barImage2, x + xPositions[2] - frameCounter / 2 % 2 * barImage2.getWidth() / 2, y + yPositions[2], 20);

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16776960);
      graphics.drawString("" + player.hp + "/" + player.maxHp, screenWidth / 2 - 20, y + yPositions[1] + 2, 20);

      graphics.drawString("" + player.mp + "/" + player.maxMp, screenWidth / 2 - 20, y + yPositions[1] + armorIcon.getHeight() / 4 + 3, 20);

      graphics.drawString("" + player.exp + "/" + player.maxExp, screenWidth / 2 - 20, y + yPositions[1] + armorIcon.getHeight() / 2 + 4, 20);

      graphics.drawImage(iconImage, x + xPositions[3], y + yPositions[3], 20);

      graphics.drawString("" + player.attack, x + xPositions[1] + armorIcon.getWidth() / 2 + 5, y + yPositions[1] + armorIcon.getHeight() * 3 / 4 + 5, 20);

      graphics.drawString("" + player.defense, x + xPositions[2] + barImage2.getWidth() / 2 + 5, y + yPositions[1] + armorIcon.getHeight() * 3 / 4 + 5, 20);

      graphics.drawString("" + player.level, x + xPositions[3] + 5, y + yPositions[3] + 39, 20);
      break;
    case 17:
    case 18:
    case 30:
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int barWidth = 70 + boxFrameImages[2].getWidth();
      int barHeight = boxFrameImages[2].getHeight();
      int barX = (screenWidth - barWidth) / 2;
      int barY = y + slotYs[(slotYs.length - 3)] + boxImage.getHeight() + 5;
      graphics.setColor(9672306);
      graphics.fillRect(barX, barY, barWidth, barHeight);
      graphics.setColor(0);
      graphics.fillRect(barX, barY + 1, barWidth, barHeight - 2);

      graphics.drawImage(boxFrameImages[2], barX + armorPage * 2, barY, 20);

      graphics.drawImage(boxFrameImages[0], barX - boxFrameImages[0].getWidth(), barY - 2, 20);

      graphics.drawImage(boxFrameImages[1], barX + barWidth, barY - 2, 20);

      graphics.drawImage(manImages[1], x + 16, y + 20 + manImages[0].getHeight(), 20);

      graphics.drawImage(manImages[0], x + 16, y + 21 + frameCounter / 2 % 2, 20);

      int cols = cellSheetA.getWidth() / 24;
      int currentItem = 0;
      int drawAmount = 0;
      for (int slot = 0; slot < this.slotXs.length; slot++)
      {
        int slotX = x + this.slotXs[slot];
        int slotY = y + this.slotYs[slot];

        graphics.setClip(slotX, slotY, boxImage.getWidth(), boxImage.getWidth());

        graphics.drawImage(boxImage, slotX, slotY, 20);

        drawAmount = 0;
        // Slots 0 to 3 read bonusBytes and slots 4 to 6 read armorData[slot-4]. A value below 1
        // means the slot is empty.
        if (((slot < 4) && (bonusBytes[slot] >= 1)) || ((slot >= 4) && (armorData[(slot - 4)] >= 1)))
        {
          if ((slot < 4) && (bonusBytes[slot] >= 1))
            currentItem = bonusBytes[slot];
          else
            currentItem = armorData[(slot - 4)];
          int iconX = slotX + (boxImage.getWidth() - 24) / 2;
          int iconY = slotY + (boxImage.getHeight() - 24) / 2;
          graphics.setClip(iconX, iconY, 24, 24);

          // Item ids are 1-based into a grid of 24x24 icons. With 5 columns, id 7 is index 6:
          // column 1, row 1. The sheet is shifted up and left by 24 so only that icon shows
          // through the clip.
          graphics.drawImage(cellSheetA, iconX - 24 * ((currentItem - 1) % cols), iconY - 24 * ((currentItem - 1) / cols), 20);

          graphics.setColor(16776960);
          if ((slot < 4) && (bonusBytes[slot] >= 1))
          {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            // Names are printed only for slots 0 to 3.
            graphics.drawString(itemTable[(currentItem - 1)][1], iconX + boxImage.getWidth() + 2, iconY, 20);
          }
        }
      }

      // selection cursor
      for (int slot = 0; slot < this.slotXs.length; slot++)
      {
        int slotX = x + this.slotXs[slot];
        int slotY = y + this.slotYs[slot];
        if (gameState2 == 17)
        {
          graphics.setClip(slotX + boxImage.getWidth() / 2 + frameCounter / 2 % 2, slotY + boxImage.getHeight() / 2 + frameCounter / 2 % 2, boxImage.getWidth(), boxImage.getHeight());

          if ((equipIndex < 4) && (slot == equipIndex))
          {
            graphics.drawImage(bannerImage, slotX + boxImage.getWidth() / 2 + frameCounter / 2 % 2, slotY + boxImage.getHeight() / 2 + frameCounter / 2 % 2, 20);
          }
          else if ((equipIndex >= 4) && (slot == 4 + (armorPage - cursorBase)))
          {
            graphics.drawImage(bannerImage, slotX + boxImage.getWidth() / 2 + frameCounter / 2 % 2, slotY + boxImage.getHeight() / 2 + frameCounter / 2 % 2, 20);
          }
        }
      }

      graphics.setClip(x + 16, y + manImages[0].getHeight() + manImages[1].getHeight() + 5, 50, 30);

      // An equipIndex past the last category shows the last label.
      drawOutlinedText(equipCategories[(equipIndex > equipCategories.length - 1 ? equipCategories.length - 1 : equipIndex)], x + 16, y + manImages[0].getHeight() + manImages[1].getHeight() + 5, 16711680, 16777215);

      break;
    }
    case 20:
    case 21:
    {
      int cols = armImage.getWidth() / 24;
      graphics.setClip(0, 0, screenWidth, screenHeight);

      int columns = 3;
      int gridX = (screenWidth - boxImage.getWidth() * columns) / 2;

      int offsetX = 0;
      int offsetY = 0;

      // scroll bar beside the grid
      int trackHeight = boxImage.getHeight() * 4 - boxFrameImages[2].getHeight() / 2;
      int trackWidth = boxFrameImages[2].getWidth() - 2;
      int trackX = x + gridX + boxImage.getWidth() * 3 + 5;
      int trackY = y + 80 + boxFrameImages[0].getHeight() / 2;
      graphics.setColor(9672306);
      graphics.fillRect(trackX, trackY, trackWidth, trackHeight);
      graphics.setColor(0);
      graphics.fillRect(trackX + 1, trackY, trackWidth - 2, trackHeight);

      // The thumb moves one step per row of three. For example, cursorIndex 9 places it 3/12 of
      // the way down the track.
      graphics.drawImage(boxFrameImages[2], trackX, trackY + cursorIndex / 3 * (trackHeight - boxFrameImages[1].getHeight() / 2) / 12, 20);

      graphics.drawImage(boxFrameImages[0], trackX - 2, trackY - boxFrameImages[0].getHeight(), 20);

      graphics.drawImage(boxFrameImages[1], trackX - 2, trackY + trackHeight, 20);

      // The grid is 12 cells, 3 columns by 4 rows, so itemLevels needs at least 12 entries. Ids
      // are 1-based into armImage, like the equipment icons.
      for (int cell = 0; cell < 12; cell++)
      {
        int cellLeft = x + gridX + boxImage.getWidth() * (cell % columns);
        int cellTop = y + 80 + boxImage.getHeight() * (cell / columns);
        graphics.setClip(cellLeft, cellTop, boxImage.getWidth(), boxImage.getHeight());

        graphics.drawImage(boxImage, cellLeft, cellTop, 20);

        if (itemLevels[cell] < 1)
          continue;
        int iconX = cellLeft + (boxImage.getWidth() - 24) / 2;
        int iconY = cellTop + (boxImage.getHeight() - 24) / 2;
        graphics.setClip(iconX, iconY, 24, 24);

        graphics.drawImage(armImage, iconX - 24 * ((itemLevels[cell] - 1) % cols), iconY - 24 * ((itemLevels[cell] - 1) / cols), 20);
      }

      for (int cell = 0; cell < 12; cell++)
      {
        int cellLeft = x + gridX + boxImage.getWidth() * (cell % columns);
        int cellTop = y + 80 + boxImage.getHeight() * (cell / columns);
        // The highlighted cell is cursorIndex relative to the first visible row, and it is shown
        // only in state 20.
        if ((gameState2 != 20) || (cursorIndex - cursorRow * 3 != cell))
          continue;
        graphics.setClip(cellLeft + boxImage.getWidth() / 2 + frameCounter / 2 % 2, cellTop + boxImage.getHeight() / 2 + frameCounter / 2 % 2, boxImage.getWidth(), boxImage.getHeight());

        graphics.drawImage(bannerImage, cellLeft + boxImage.getWidth() / 2 + frameCounter / 2 % 2, cellTop + boxImage.getHeight() / 2 + frameCounter / 2 % 2, 20);
      }

      break;
    }
    case 23:
    {
      int cellW = 16;
      int cellH = 16;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16776960);
      graphics.drawString("剩余技能点：" + chapter, x + (screenWidth - font.stringWidth("剩余技能点：" + chapter)) / 2, y + screenHeight - font.getHeight() * 2, 20);

      // links between the skill cells
      graphics.setColor(16777215);
      graphics.drawLine(x + cellX[0] + cellW / 2, y + cellY[0] + cellH / 2, x + cellX[1] + cellW / 2, y + cellY[1] + cellH / 2);

      graphics.drawLine(x + cellX[1] + cellW / 2, y + cellY[1] + cellH / 2, x + cellX[2] + cellW / 2, y + cellY[2] + cellH / 2);

      graphics.drawLine(x + cellX[2] + cellW / 2, y + cellY[2] + cellH / 2, x + cellX[4] + cellW / 2, y + cellY[4] + cellH / 2);

      graphics.drawLine(x + cellX[5] + cellW / 2, y + cellY[5] + cellH / 2, x + cellX[4] + cellW / 2, y + cellY[4] + cellH / 2);

      graphics.drawLine(x + cellX[5] + cellW / 2, y + cellY[5] + cellH / 2, x + cellX[7] + cellW / 2, y + cellY[7] + cellH / 2);

      for (i = 0; i < this.cellX.length; i++)
      {
        graphics.setColor(12820074);
        graphics.drawRect(x + cellX[i] - 2, y + cellY[i] - 2, cellW + 2, cellH + 2);
        graphics.setColor(5392431);
        graphics.fillRect(x + cellX[i] - 1, y + cellY[i] - 1, cellW + 1, cellH + 1);
      }

      for (i = 0; i < this.cellX.length; i++)
      {
        graphics.setClip(x + cellX[i], y + cellY[i], cellW, cellH);
        // cellImages[0] is a vertical strip of 16-pixel icons; cell i uses frame 7-i counted from
        // the top.
        graphics.drawImage(cellImages[0], x + cellX[i], y + cellY[i] - cellH * (this.cellX.length - 1 - i), 20);

        // cells from fillCount on are drawn locked
        if (i < this.fillCount)
          continue;
        graphics.drawImage(cellImages[1], x + cellX[i], y + cellY[i], 20);
      }

      drawAnimatedBorder(x + cellX[currentSlot] - 2, y + cellY[currentSlot] - 2, cellW + 2, cellH + 2);

      graphics.setClip(0, 0, screenWidth, screenHeight);
      String str = spellTable[currentSlot][0] + this.skillLevels[currentSlot] + "级";
      // The label is the text plus 5 pixels of padding on each side. It is centred over the
      // current cell and sits above it.
      this.labelWidth = (font.stringWidth(str) + 10);
      int labelX = x + cellX[currentSlot] + (cellW - this.labelWidth) / 2;
      int labelY = y + cellY[currentSlot] - fontHeight - 8;
      graphics.setColor(16776960);
      graphics.fillRoundRect(labelX, labelY, this.labelWidth, fontHeight + 4, 2, 4);

      graphics.setColor(0);
      graphics.drawString(str, labelX + 5, labelY + 2, 20);

      break;
    }
    case 24:
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(14211288);
      for (i = 0; i < dialogLines.length; i++)
        graphics.drawString(dialogLines[i], x + (screenWidth - 100) / 2, y + (screenHeight - (fontHeight + 5) * dialogLines.length) / 2 + i * (fontHeight + 5), 20);

      break;
    default:
      break;
    }
  }
}
